/*
 * Stand-in for the IAIK PKCS#11 wrapper, which no registry serves: only the members that this
 * project calls, handing the work on to a real PKCS#11 module through the JDK's own wrapper
 * (sun.security.pkcs11.wrapper, run with --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.Objects;

public class Slot {

    private final Module module;
    private final long slotId;

    Slot(Module module, long slotId) {
        this.module = module;
        this.slotId = slotId;
    }

    public long getSlotID() {
        return slotId;
    }

    public SlotInfo getSlotInfo() throws TokenException {
        return new SlotInfo(new String(PKCS11Exception.call(() -> module.pkcs11().C_GetSlotInfo(slotId)).slotDescription));
    }

    /**
     * The card in this slot, or null: a slot whose token isn't initialised holds no card.
     */
    public Token getToken() throws TokenException {
        return module.hasCard(slotId) ? new Token(module, slotId) : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Slot slot && slot.module == module && slot.slotId == slotId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, slotId);
    }

    @Override
    public String toString() {
        return "Slot " + slotId;
    }
}
