/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/**
 * An error the module returned; its message is the PKCS#11 name of the error, e.g. CKR_PIN_INCORRECT.
 */
public class PKCS11Exception extends TokenException {

    public PKCS11Exception(String message) {
        super(message);
    }

    public interface Call<T> {
        T call() throws sun.security.pkcs11.wrapper.PKCS11Exception;
    }

    /**
     * Runs a call of the JDK's wrapper, its error turned into this one.
     */
    public static <T> T call(Call<T> call) throws PKCS11Exception {
        try {
            return call.call();
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
            // The numeric error code is dropped here; IAIK's exception keeps it.
            throw new PKCS11Exception(ex.getMessage());
        }
    }
}
