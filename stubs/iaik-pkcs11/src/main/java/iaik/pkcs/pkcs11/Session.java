/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_USER;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;

public class Session {

    private final Module module;
    private final Token token;
    private final long handle;
    private iaik.pkcs.pkcs11.objects.Object searchTemplate;
    /** What signUpdate was given, signed at once by signFinal (single-part mechanisms included). */
    private final ByteArrayOutputStream toSign = new ByteArrayOutputStream();

    Session(Module module, Token token, long handle) {
        this.module = module;
        this.token = token;
        this.handle = handle;
    }

    public Token getToken() {
        return token;
    }

    public void closeSession() throws TokenException {
        token.closeSession(handle);
    }

    /**
     * userType true logs the user in (CKU_USER).
     */
    public void login(boolean userType, char[] pin) throws TokenException {
        // userType is ignored here and every login is as CKU_USER, whereas IAIK's Session passes
        // the chosen user type on to C_Login.
        PKCS11Exception.call(() -> {
            module.pkcs11().C_Login(handle, CKU_USER, pin);
            return null;
        });
    }

    public void logout() throws TokenException {
        PKCS11Exception.call(() -> {
            module.pkcs11().C_Logout(handle);
            return null;
        });
    }

    public SessionInfo getSessionInfo() throws TokenException {
        return new SessionInfo(new State(PKCS11Exception.call(() -> module.pkcs11().C_GetSessionInfo(handle)).state));
    }

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        searchTemplate = template;
        PKCS11Exception.call(() -> {
            module.pkcs11().C_FindObjectsInit(handle, template.toTemplate());
            return null;
        });
    }

    /**
     * The next objects found, of the template's kind, with their attributes read.
     */
    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        long[] found = PKCS11Exception.call(() -> module.pkcs11().C_FindObjects(handle, maxObjectCount));
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[found.length];
        for (int i = 0; i < found.length; i++) {
            objects[i] = searchTemplate.read(module.pkcs11(), handle, found[i]);
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        PKCS11Exception.call(() -> {
            module.pkcs11().C_FindObjectsFinal(handle);
            return null;
        });
    }

    public void signInit(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object key) throws TokenException {
        toSign.reset();
        PKCS11Exception.call(() -> {
            module.pkcs11().C_SignInit(handle, mechanism.toCkMechanism(), key.getObjectHandle());
            return null;
        });
    }

    public void signUpdate(byte[] part) {
        toSign.writeBytes(part);
    }

    public byte[] signFinal() throws TokenException {
        return PKCS11Exception.call(() -> module.pkcs11().C_Sign(handle, toSign.toByteArray()));
    }

    public void verifyInit(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object key) throws TokenException {
        PKCS11Exception.call(() -> {
            module.pkcs11().C_VerifyInit(handle, mechanism.toCkMechanism(), key.getObjectHandle());
            return null;
        });
    }

    public void verify(byte[] data, byte[] signature) throws TokenException {
        PKCS11Exception.call(() -> {
            module.pkcs11().C_Verify(handle, data, signature);
            return null;
        });
    }
}
