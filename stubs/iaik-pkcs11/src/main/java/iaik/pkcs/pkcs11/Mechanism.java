/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_SHA256_RSA_PKCS;

import sun.security.pkcs11.wrapper.CK_MECHANISM;

public class Mechanism {

    public static final Mechanism RSA_PKCS = new Mechanism(CKM_RSA_PKCS);
    public static final Mechanism SHA256_RSA_PKCS = new Mechanism(CKM_SHA256_RSA_PKCS);

    private final long code;

    private Mechanism(long code) {
        this.code = code;
    }

    CK_MECHANISM toCkMechanism() {
        return new CK_MECHANISM(code);
    }
}
