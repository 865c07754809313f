/*
 * Maps each numeric return code of the readers' library to a constant with a French label;
 * VitaleException takes its code and message from here.
 */
package fr.jalbenex.vitale.model;

import java.util.stream.Stream;

/**
 * Codes retour de la librairie des lecteurs : de 1 à 99 des erreurs, au-delà de 100 des
 * avertissements.
 */
public enum CodeErreur {
	ERR_TIMEOUT(1, "Carte non insérée dans le délai"),
	ERR_CARTE_ABSENTE(2, "Carte absente"),
	ERR_CARTE_MUETTE(3, "Carte muette"),
	ERR_CARTE_INCONNUE(4, "Carte inconnue"),
	ERR_CARTE_INCORRECTE(5, "Carte incorrecte"),
	ERR_PINCODE_INACTIF(6, "Code PIN incorrect"),
	ERR_SESSION_INCONNUE(7, "Session inconnue"),
	ERR_SESSION_OUVERTE(8, "Session déjà ouverte"),
	ERR_INIT_FICHIER(9, "Fichier de configuration introuvable"),
	ERR_INIT_HAB(10, "Table des habilitations introuvable"),
	ERR_INIT_TABLE(11, "Table des lecteurs introuvable"),
	ERR_VERSION_LIB(12, "Version de la librairie non supportée"),
	ERR_CARTE_NON_CONCORDANTE(13, "La carte a changé pendant la lecture"),
	/**
	 * Used by VitaleException for Java failures that carry no library code.
	 */
	ERR_LOGICIEL(98, "Erreur logicielle"),
	ERR_INCONNUE(99, "Erreur inconnue");

	private final int code;
	private final String label;

	CodeErreur(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public int getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Any code that isn't listed gives ERR_INCONNUE.
	 */
	public static CodeErreur getError(int code) {
		// A linear scan of the constants: getError(5) gives ERR_CARTE_INCORRECTE, while
		// getError(50) or a warning code such as 101 gives ERR_INCONNUE (99), so the number itself
		// is not kept.
		return Stream.of(values()).filter(error -> error.code == code).findFirst().orElse(ERR_INCONNUE);
	}
}
