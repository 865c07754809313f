package fr.jalbenex.vitale;

import fr.jalbenex.vitale.model.CardReaderInfo;
import fr.jalbenex.vitale.model.CardType;
import fr.jalbenex.vitale.model.data.TAsnBeneficiaire;

import java.util.List;

/**
 * Dialogue avec l'utilisateur pendant une lecture : code PIN, erreurs, insertion des cartes et
 * choix du bénéficiaire.
 */
public interface DialogProvider {

	/**
	 * @return the PIN, or null when the user gives none
	 */
	char[] getPin(String message);

	/**
	 * Called with the type of card the message concerns, for example when registering the facade
	 * fails.
	 */
	void showError(String message, CardType cardType);

	/**
	 * @return true once the user has done what the message asks, false when he declines
	 */
	boolean waitUserAction(String message, CardType cardType);

	/**
	 * @return the index of the chosen beneficiary
	 */
	Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef);

	/**
	 * Receives the reader list after each successful detection, and an empty list when no reader
	 * is found.
	 */
	void setReaders(List<CardReaderInfo> readers);

	/**
	 * Called by the facade that uses this provider; a provider that doesn't need the facade
	 * ignores it.
	 */
	default void registerFacade(VitaleFacade facade) {
	}
}
