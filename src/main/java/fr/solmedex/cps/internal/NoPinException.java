package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

/**
 * An exception thrown when there is no pin
 */
public class NoPinException extends CpsException {

    public NoPinException() {
        // Carries a fixed message only, with no reader or card details.
        super("No pin provided");
    }
}
