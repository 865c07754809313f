package fr.solmedex.cps.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A card reader (a PKCS#11 slot) and whether a card is in it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CardReaderInfo {

    private Long id;
    private String name;
    /**
     * Defaults to false when built through the no-argument constructor.
     */
    private boolean cardPresent;

    /**
     * The reader's name, as the reader list of PinProviderFrame shows it.
     */
    @Override
    public String toString() {
        return name;
    }
}
