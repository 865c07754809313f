package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

/**
 * An exception thrown when module isn't found
 */
public class ModuleNotFoundException extends CpsException {

    /**
     *
     * @param path the module path
     * @param cause the cause
     */
    public ModuleNotFoundException(String path, Throwable cause) {
        // The path goes into the message and the underlying load error is kept as the cause.
        super(String.format("Erreur lors du chargement du module %s.", path), cause);
    }
}
