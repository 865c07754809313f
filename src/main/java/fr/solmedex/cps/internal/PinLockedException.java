package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

/**
 * Une exception témoignant d'un blocage de la carte CPS pour un nombre trop important d'erreur sur la saisie de la carte PIN.
 */
public class PinLockedException extends CpsException {

    public PinLockedException() {
        // Carries a fixed message only, with no count of remaining attempts.
        super("CPS card is pin locked");
    }
}
