/*
 * Exception raised when a CPS session is used before it is initialized.
 */
package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;

@SuppressWarnings("serial")
public class UninitializedException extends CpsException {

	public UninitializedException() {
		super("CPS\u00a0session not initialized");
	}

}
