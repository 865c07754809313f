/*
 * Implements the dialog with modal Swing option panes shown with no parent window; cancelling or
 * closing a pane counts as no answer.
 */
package fr.jalbenex.vitale.providers;

import fr.jalbenex.vitale.DialogProvider;
import fr.jalbenex.vitale.model.CardReaderInfo;
import fr.jalbenex.vitale.model.CardType;
import fr.jalbenex.vitale.model.data.TAsnBeneficiaire;
import fr.jalbenex.vitale.utils.VitaleUtils;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Dialogue par fenêtres Swing.
 */
public class DialogProviderPopup implements DialogProvider {

	@Override
	public char[] getPin(String message) {
		JPasswordField pinField = new JPasswordField(8);
		JPanel panel = new JPanel();
		if (message != null) {
			panel.add(new JLabel(message));
		}
		panel.add(new JLabel("Code PIN"));
		panel.add(pinField);
		// Cancel or closing the window gives null, as for a user who gives no PIN.
		int choice = JOptionPane.showConfirmDialog(null, panel, "Carte CPS", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return choice == JOptionPane.OK_OPTION ? pinField.getPassword() : null;
	}

	@Override
	public void showError(String message, CardType cardType) {
		JOptionPane.showMessageDialog(null, message, "Carte " + cardType, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public boolean waitUserAction(String message, CardType cardType) {
		return JOptionPane.showConfirmDialog(null, message, "Carte " + cardType, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	@Override
	public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
		String[] choices = listeBenef.stream()
				.map(b -> b.getIdent().getNom() + " " + b.getIdent().getPrenom() + " (" + VitaleUtils.getDateNaissance(b.getIdent()) + ")")
				.toArray(String[]::new);
		Object choice = JOptionPane.showInputDialog(null, "Bénéficiaire", "Carte VITALE", JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
		// The chosen label is mapped back to its index, and a cancel gives 0; two beneficiaries
		// with the same name and birth date share a label, so indexOf gives the first.
		return choice == null ? 0 : List.of(choices).indexOf(choice);
	}

	@Override
	public void setReaders(List<CardReaderInfo> readers) {
	}
}
