/*
 * Checks VitaleUtils.getDateNaissance on identifications built by dateNaissance, which fills only
 * the birth date and its card form.
 */
package fr.jalbenex.vitale.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.jalbenex.vitale.model.data.TAsnIdentification;

import org.junit.jupiter.api.Test;

class VitaleUtilsTest {

    private static String dateNaissance(String date, String dateEnCarte) {
        TAsnIdentification identification = new TAsnIdentification();
        identification.setNaissance(new TAsnIdentification.Naissance());
        identification.getNaissance().setDate(date);
        identification.getNaissance().setDateEnCarte(dateEnCarte);
        return VitaleUtils.getDateNaissance(identification);
    }

    @Test
    void formatsEightAndSixCharacterDatesAndKeepsOthers() {
        // 25121980 is read day first and gives 25/12/1980. With a null date, the card form 801225
        // is read year first and gives 25/12/80. Other lengths are returned unchanged, an empty
        // date falls back to the card form, and an identification with no birth data gives an
        // empty string.
        assertEquals("25/12/1980", dateNaissance("25121980", "801225"));
        assertEquals("25/12/80", dateNaissance(null, "801225"));
        assertEquals("1980", dateNaissance("1980", "8012"));
        assertEquals("8012", dateNaissance("", "8012"));
        assertEquals("", VitaleUtils.getDateNaissance(new TAsnIdentification()));
    }
}
