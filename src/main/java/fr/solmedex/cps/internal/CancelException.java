package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

/**
 * Exception de cancelation de l'opération
 */
public class CancelException extends CpsException {

    /**
     * Carries a fixed message with no cause, so nothing about the cancelled step is kept.
     */
    public CancelException() {
        super("Opération annulée");
    }
}
