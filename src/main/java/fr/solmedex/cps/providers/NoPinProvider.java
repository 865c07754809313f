/*
 * PIN provider that never supplies a PIN: getPin always returns null. showError turns error
 * messages into exceptions by searching each message for the name of an Errors constant. A message
 * that matches none of the four names returns without throwing.
 */
package fr.solmedex.cps.providers;

import fr.solmedex.cps.CpsExceptions;
import fr.solmedex.cps.Errors;
import fr.solmedex.cps.PinProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PinProvider vide.<br/>
 *
 * Log les erreurs renvoyées par la lib CPS et les transforme en exceptions.
 */
public class NoPinProvider implements PinProvider {

	private static final Logger log = LoggerFactory.getLogger(NoPinProvider.class);

	public NoPinProvider() {
		log.debug("noPinProvider");
	}
    
    @Override
    public char[] getPin() {
        log.debug("getPin() : null");
        return null;
    }

    @Override
    public void showError(String message) {
        log.debug("showError() : {}", message);
        // Order matters: "NO_PIN_ERROR" contains "PIN_ERROR", so testing PIN_ERROR first would
        // report a missing PIN as a bad one.
        if (message.contains(Errors.NO_PIN_ERROR.name())) {
            throw CpsExceptions.noPin();
        }
        if (message.contains(Errors.PIN_ERROR.name())) {
            throw CpsExceptions.badPin();
        }
        if (message.contains(Errors.NO_CARD.name())) {
            throw CpsExceptions.cardNotFound();
        }
        if (message.contains(Errors.PIN_LOCKED_ERROR.name())) {
            throw CpsExceptions.pinLocked(null);
        }
    }

}
