package fr.solmedex.cps;

/**
 * Erreur de la carte CPS ou de son module PKCS#11.
 */
public class CpsException extends RuntimeException {

    public CpsException(String message) {
        super(message);
    }

    /**
     * Keeps the cause. _doReadInfo reports the cause's message when there is one.
     */
    public CpsException(String message, Throwable cause) {
        super(message, cause);
    }
}
