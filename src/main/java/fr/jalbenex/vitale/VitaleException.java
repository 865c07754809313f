/*
 * Carries the readers' library return code with the message; a constructor given only a code or a
 * CodeErreur takes the label as message, and an unlisted code becomes ERR_INCONNUE.
 */
package fr.jalbenex.vitale;

import fr.jalbenex.vitale.model.CodeErreur;

/**
 * Erreur de lecture Vitale, avec le code retour de la librairie des lecteurs.
 */
public class VitaleException extends RuntimeException {

	private final int codeRetour;

	public VitaleException(String message, CodeErreur codeErreur) {
		this(message, codeErreur.getCode());
	}

	public VitaleException(String message, int codeRetour) {
		super(message);
		this.codeRetour = codeRetour;
	}

	public VitaleException(CodeErreur codeErreur) {
		this(codeErreur.getLabel(), codeErreur);
	}

	public VitaleException(int codeRetour) {
		this(CodeErreur.getError(codeRetour));
	}

	/**
	 * A wrapped Java failure has no library code, so it reports ERR_LOGICIEL (98).
	 */
	public VitaleException(String message, Throwable cause) {
		super(message, cause);
		this.codeRetour = CodeErreur.ERR_LOGICIEL.getCode();
	}

	public int getCodeRetour() {
		return codeRetour;
	}
}
