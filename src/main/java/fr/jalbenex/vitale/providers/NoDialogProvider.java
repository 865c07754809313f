package fr.jalbenex.vitale.providers;

import fr.jalbenex.vitale.DialogProvider;
import fr.jalbenex.vitale.model.CardReaderInfo;
import fr.jalbenex.vitale.model.CardType;
import fr.jalbenex.vitale.model.data.TAsnBeneficiaire;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DialogProvider vide.<br/>
 *
 * Ne demande rien à l'utilisateur : pas de code PIN, aucune carte insérée sur demande, le premier
 * bénéficiaire. Les erreurs sont seulement tracées.
 */
public class NoDialogProvider implements DialogProvider {

	private static final Logger log = LoggerFactory.getLogger(NoDialogProvider.class);

	@Override
	public char[] getPin(String message) {
		log.debug("getPin({}) : null", message);
		// A null PIN, the same as cancelling the popup.
		return null;
	}

	@Override
	public void showError(String message, CardType cardType) {
		log.debug("showError({}, {})", message, cardType);
	}

	@Override
	public boolean waitUserAction(String message, CardType cardType) {
		log.debug("waitUserAction({}, {}) : false", message, cardType);
		// Always false, so every wait for a card is abandoned.
		return false;
	}

	@Override
	public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
		// Always the first beneficiary, whatever the list holds, even an empty one.
		return 0;
	}

	@Override
	public void setReaders(List<CardReaderInfo> readers) {
	}
}
