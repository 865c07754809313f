package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

/**
 * An exception thrown if no card is available
 */
public class NoCardAvailableException extends CpsException {

    public NoCardAvailableException() {
        // Carries a fixed message with no cause or slot details.
        super("No card available");
    }
}
