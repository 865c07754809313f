/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.HashSet;

public class Token {

    private final Module module;
    private final long slotId;

    Token(Module module, long slotId) {
        this.module = module;
        this.slotId = slotId;
    }

    public long getTokenID() {
        return slotId;
    }

    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify) throws TokenException {
        long flags = (serialSession ? CKF_SERIAL_SESSION : 0) | (rwSession ? CKF_RW_SESSION : 0);
        long handle = PKCS11Exception.call(() -> module.pkcs11().C_OpenSession(slotId, flags, null, null));
        module.sessions.computeIfAbsent(slotId, id -> new HashSet<>()).add(handle);
        return new Session(module, this, handle);
    }

    /**
     * Closes the sessions opened on this token.
     */
    public void closeAllSessions() throws TokenException {
        // Only the sessions tracked in this Module are closed, while IAIK calls C_CloseAllSessions
        // for the slot.
        for (long handle : new ArrayList<>(module.sessions.getOrDefault(slotId, new HashSet<>()))) {
            closeSession(handle);
        }
    }

    void closeSession(long handle) throws TokenException {
        module.sessions.getOrDefault(slotId, new HashSet<>()).remove(handle);
        PKCS11Exception.call(() -> {
            module.pkcs11().C_CloseSession(handle);
            return null;
        });
    }
}
