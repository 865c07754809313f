/*
 * PIN provider that always answers the fixed PIN 1234 and ignores every error.
 */
package fr.solmedex.cps.providers;

import fr.solmedex.cps.PinProvider;

public class PinProvider1234 implements PinProvider {

    @Override
    public char[] getPin() {
        return "1234".toCharArray();
    }

    @Override
    public void showError(String message) {
    }

}
