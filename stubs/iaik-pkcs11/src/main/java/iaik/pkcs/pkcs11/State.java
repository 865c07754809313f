/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKS_RO_PUBLIC_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKS_RO_USER_FUNCTIONS;

public class State {

    public static final State RO_PUBLIC_SESSION = new State(CKS_RO_PUBLIC_SESSION);
    public static final State RO_USER_FUNCTIONS = new State(CKS_RO_USER_FUNCTIONS);

    private final long code;

    State(long code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof State state && state.code == code;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(code);
    }
}
