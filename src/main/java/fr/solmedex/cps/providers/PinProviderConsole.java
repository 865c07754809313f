/*
 * Reads the card PIN from the terminal. It uses the system console, which hides typed characters,
 * and falls back to one plain line of standard input when no console is attached. Errors are
 * printed to whichever of the two is available. A null result means no PIN could be read.
 */
package fr.solmedex.cps.providers;

import fr.solmedex.cps.PinProvider;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

public class PinProviderConsole implements PinProvider {

    @Override
    public char[] getPin() {
        return readConsole();
    }

    private static char[] readConsole() {
        Console console = System.console();
        // The console is null when the JVM has no interactive terminal, for example when input is
        // redirected.
        if (console == null) {
            System.out.println("Console inaccessible, donner le code pin de la carte CPS:");
            try {
                // The reader is not closed, so System.in stays open for later reads; in this
                // branch the typed PIN is echoed.
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                String line = br.readLine();
                // readLine returns null at end of stream: no PIN is given.
                return line == null ? null : line.toCharArray();
            } catch (IOException ioex) {
                System.out.println("Couldn't get System.in");
                // A read failure is treated like end of stream: no PIN.
                return null;
            }
        }
        // readPassword turns off echo while the PIN is typed.
        return console.readPassword("\"Entrer le code pin de la carte CPS: ");
    }

    @Override
    public void showError(String message) {
        Console console = System.console();
        if (console == null) {
            System.out.println(message);
        } else {
            // The message is passed as an argument, so a "%" in it is not read as a format
            // directive.
            console.printf("%s", message);
        }
    }

}
