/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_DATA;

import iaik.pkcs.pkcs11.TokenException;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

public class Data extends Object {

    private final ByteArrayAttribute value = new ByteArrayAttribute();

    public Data() {
        super(new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA));
    }

    public ByteArrayAttribute getValue() {
        return value;
    }

    @Override
    protected Object newObject() {
        return new Data();
    }

    @Override
    protected void readAttributes(PKCS11 pkcs11, long session) throws TokenException {
        value.setByteArrayValue((byte[]) readAttribute(pkcs11, session, CKA_VALUE));
    }
}
