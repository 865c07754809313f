package fr.solmedex.cps;

/**
 * Exception remontée lorsque l'on appuie sur l'annulation dans le formulaire de code PIN
 */
public class CancelException extends CpsException {

    /**
     * Carries a fixed message. IaikCpsFacade._login rethrows this type at once instead of counting
     * it as a retry.
     */
    public CancelException() {
        super("Opération abandonnée");
    }
}
