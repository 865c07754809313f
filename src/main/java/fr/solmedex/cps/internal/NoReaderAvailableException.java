package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

/**
 * Exception si aucun lecteur n'a été detecté
 */
public class NoReaderAvailableException extends CpsException {

    public NoReaderAvailableException() {
        // Carries a fixed message only, with no cause attached.
        super("No reader available");
    }
}
