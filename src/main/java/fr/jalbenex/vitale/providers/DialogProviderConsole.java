/*
 * Implements the dialog over standard output and input: each question is printed, then one line is
 * read. The PIN is read without echo when a console is attached. End of input or a read error
 * counts as no answer, giving a null PIN, a declined action or the first beneficiary.
 */
package fr.jalbenex.vitale.providers;

import fr.jalbenex.vitale.DialogProvider;
import fr.jalbenex.vitale.model.CardReaderInfo;
import fr.jalbenex.vitale.model.CardType;
import fr.jalbenex.vitale.model.data.TAsnBeneficiaire;
import fr.jalbenex.vitale.utils.VitaleUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Dialogue en mode texte, sur la console ou l'entrée standard.
 */
public class DialogProviderConsole implements DialogProvider {

	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * A line of standard input, or null at its end.
	 */
	private String readLine(String prompt) {
		System.out.println(prompt);
		try {
			return in.readLine();
		} catch (IOException ex) {
			return null;
		}
	}

	@Override
	public char[] getPin(String message) {
		String prompt = (message != null ? message + "\n" : "") + "Entrer le code pin de la carte CPS :";
		// System.console() is null when input or output is redirected, so the PIN then falls back
		// to a plain, echoed line.
		if (System.console() != null) {
			return System.console().readPassword(prompt);
		}
		String line = readLine(prompt);
		return line == null ? null : line.toCharArray();
	}

	@Override
	public void showError(String message, CardType cardType) {
		System.out.println(cardType + " : " + message);
	}

	@Override
	public boolean waitUserAction(String message, CardType cardType) {
		String line = readLine(message + "\nEntrée pour continuer, n pour abandonner :");
		// Only "n" (any case, trimmed) or end of input declines; an empty line or other text
		// continues.
		return line != null && !line.trim().equalsIgnoreCase("n");
	}

	@Override
	public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
		for (int i = 0; i < listeBenef.size(); i++) {
			System.out.println(i + " : " + listeBenef.get(i).getIdent().getNom() + " " + listeBenef.get(i).getIdent().getPrenom()
					+ " (" + VitaleUtils.getDateNaissance(listeBenef.get(i).getIdent()) + ")");
		}
		String line = readLine("Numéro du bénéficiaire :");
		try {
			// Text such as "x" gives 0; a number such as 7 with two beneficiaries is returned as
			// it is.
			return line == null ? 0 : Integer.valueOf(line.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	@Override
	public void setReaders(List<CardReaderInfo> readers) {
	}
}
