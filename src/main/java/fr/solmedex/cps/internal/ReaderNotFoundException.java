package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

/**
 * Une exception quand le lecteur n'a pas été trouvé
 */
public class ReaderNotFoundException extends CpsException {

    public ReaderNotFoundException() {
        // Thrown by selectReader when no slot has the given id.
        super("Reader not Found");
    }
}
