/*
 * Reads Vitale cards through the readers: choose and list readers, read a card with or without a
 * CPS or only its identification data, and look up dictionary labels; being AutoCloseable, it is
 * closed after use.
 */
package fr.jalbenex.vitale;

import fr.jalbenex.vitale.model.Acknowledge;
import fr.jalbenex.vitale.model.InformationAPI;

/**
 * Lecture des cartes Vitale au travers des lecteurs.
 */
public interface VitaleFacade extends AutoCloseable {

	void selectReader(String cardReaderName);

	Acknowledge getAvailableReaders();

	Acknowledge readVitale(boolean selectBeneficiaire);

	Acknowledge readVitaleWithoutCps(boolean selectBeneficiaire);

	Acknowledge readVitaleWithoutCps();

	Acknowledge readVitaleDonneesIdentification(boolean selectBeneficiaire);

	InformationAPI getInformationsAPI();

	String getDictionnaireLibelle(int tableCode, String code, int position);

	DialogProvider getDialogProvider();

	void setPin(char[] pin);
}
