/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_INITIALIZED;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_PRESENT;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sun.security.pkcs11.wrapper.PKCS11;

public class Module {

    private final String path;
    private PKCS11 pkcs11;
    /** Whether each slot held a card at the last look, for waitForSlotEvent. */
    private final Map<Long, Boolean> lastLook = new HashMap<>();
    /** The sessions opened on each slot, for Token.closeAllSessions. */
    final Map<Long, Set<Long>> sessions = new HashMap<>();

    private Module(String path) {
        this.path = path;
    }

    public static Module getInstance(String path) throws IOException {
        if (!new File(path).isFile()) {
            throw new IOException("Module introuvable : " + path);
        }
        return new Module(path);
    }

    public void initialize(Object initArgs) throws TokenException {
        try {
            // initArgs is ignored here, while IAIK passes them to C_Initialize.
            pkcs11 = PKCS11.getInstance(path, "C_GetFunctionList", null, false);
        } catch (IOException ex) {
            throw new TokenException(ex.getMessage());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
            throw new PKCS11Exception(ex.getMessage());
        }
        for (Slot slot : getSlotList(false)) {
            lastLook.put(slot.getSlotID(), slot.getToken() != null);
        }
    }

    PKCS11 pkcs11() {
        return pkcs11;
    }

    /**
     * With tokenPresent, only the slots that hold an initialised token: a card.
     */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] ids = PKCS11Exception.call(() -> pkcs11.C_GetSlotList(false));
        List<Slot> slots = new ArrayList<>();
        for (long id : ids) {
            Slot slot = new Slot(this, id);
            if (!tokenPresent || slot.getToken() != null) {
                slots.add(slot);
            }
        }
        return slots.toArray(new Slot[0]);
    }

    boolean hasCard(long slotId) throws TokenException {
        if ((PKCS11Exception.call(() -> pkcs11.C_GetSlotInfo(slotId)).flags & CKF_TOKEN_PRESENT) == 0) {
            return false;
        }
        return (PKCS11Exception.call(() -> pkcs11.C_GetTokenInfo(slotId)).flags & CKF_TOKEN_INITIALIZED) != 0;
    }

    /**
     * Reports a slot whose card came or went since the last look. With none, it fails with
     * CKR_NO_EVENT when dontBlock, else looks again every half second until there is one.
     */
    public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
        while (true) {
            for (Slot slot : getSlotList(false)) {
                boolean card = slot.getToken() != null;
                Boolean before = lastLook.put(slot.getSlotID(), card);
                if (before == null || before != card) {
                    return slot;
                }
            }
            if (dontBlock) {
                throw new PKCS11Exception("CKR_NO_EVENT");
            }
            try {
                // Polled every 500 ms here, while IAIK waits in the module's C_WaitForSlotEvent.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new TokenException("interrupted");
            }
        }
    }
}
