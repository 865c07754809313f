/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * An object on the token. Used as a search template, it matches its kind of object and its label
 * where one is set.
 */
public abstract class Object {

    private final CK_ATTRIBUTE[] kind;
    private final CharArrayAttribute label = new CharArrayAttribute();
    private long objectHandle = -1;

    protected Object(CK_ATTRIBUTE... kind) {
        this.kind = kind;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    public CK_ATTRIBUTE[] toTemplate() {
        List<CK_ATTRIBUTE> template = new ArrayList<>(List.of(kind));
        if (label.getCharArrayValue() != null) {
            template.add(new CK_ATTRIBUTE(CKA_LABEL, label.getCharArrayValue()));
        }
        return template.toArray(new CK_ATTRIBUTE[0]);
    }

    /**
     * A new object of this kind: the one with this handle, its attributes read from the token.
     */
    public Object read(PKCS11 pkcs11, long session, long handle) throws TokenException {
        Object object = newObject();
        object.objectHandle = handle;
        object.label.setCharArrayValue((char[]) object.readAttribute(pkcs11, session, CKA_LABEL));
        object.readAttributes(pkcs11, session);
        return object;
    }

    protected abstract Object newObject();

    /**
     * Reads the attributes of this kind beyond the label.
     */
    protected void readAttributes(PKCS11 pkcs11, long session) throws TokenException {
    }

    protected java.lang.Object readAttribute(PKCS11 pkcs11, long session, long type) throws TokenException {
        CK_ATTRIBUTE[] attributes = {new CK_ATTRIBUTE(type)};
        PKCS11Exception.call(() -> {
            pkcs11.C_GetAttributeValue(session, objectHandle, attributes);
            return null;
        });
        return attributes[0].pValue;
    }
}
