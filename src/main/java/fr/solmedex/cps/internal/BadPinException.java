package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

/**
 * An exception thrown when bad pin is provided
 */
public class BadPinException extends CpsException {

    /**
     * Carries a fixed message only, so callers cannot tell which pin or attempt count failed.
     */
    public BadPinException() {
        super("Incorrect pin provided");
    }
}
