/*
 * Builds a CpsCardInfo from decoded card objects, given as a map from object name to the tag map
 * that ASN1Decoder.read produces. Five fixed objects are looked up by their CpsObjectNames name,
 * and each field is read from one tag as hex, printable characters or decimal. Billing situations
 * are then indexed by the hex of their logical link. Activity objects numbered from 1 are read
 * next, and each is matched to the situation whose link equals its noLogSit hex.
 */
package fr.solmedex.cps.asn1;

import fr.solmedex.cps.CpsObjectNames;
import fr.solmedex.cps.asn1.ASN1Decoder.ASN1Entry;
import fr.solmedex.cps.model.CpsCardInfo;
import fr.solmedex.cps.model.CpsCardInfo.CpsActivityPs;
import fr.solmedex.cps.model.CpsCardInfo.CpsCardInfoBuilder;
import fr.solmedex.cps.model.CpsCardInfo.CpsIdCard;
import fr.solmedex.cps.model.CpsCardInfo.CpsInfoPs;
import fr.solmedex.cps.model.CpsCardInfo.CpsLangPs;
import fr.solmedex.cps.model.CpsCardInfo.CpsNamePs;
import fr.solmedex.cps.model.CpsCardInfo.CpsSitFacturationPs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASN1toCpsConverter {

    private static final Logger log = LoggerFactory.getLogger(ASN1toCpsConverter.class);

    public static final int ID_CARD_LOG_INDEX = 1;

    public static CpsCardInfo convert(final Map<String, Map<Integer, ASN1Entry>> data) {
        // The ID card, name, language and info objects must be present: a missing one yields a
        // null map, and the helper calls on it throw NullPointerException. A missing billing
        // object is instead caught below.
        Map<Integer, ASN1Entry> rawIdCard = data.get(CpsObjectNames.CPS_ID_CARD.name());
        Map<Integer, ASN1Entry> rawNamePs = data.get(CpsObjectNames.CPS_NAME_PS.name());
        Map<Integer, ASN1Entry> rawLangPs = data.get(CpsObjectNames.CPS_LANG_PS.name());
        Map<Integer, ASN1Entry> rawInfoPs = data.get(CpsObjectNames.CPS_INFO_PS.name());
        Map<Integer, ASN1Entry> rawFactPs = data.get(CpsObjectNames.CPS_SIT_FACT.name());

        // An absent tag gives a null field, except name tag 3 and language tag 0, which are split
        // at once and throw NullPointerException. First names keep empty parts, so JEAN FF PAUL FF
        // gives "JEAN", "PAUL" and "". The language regex cuts after every two characters, so
        // "frenit" gives fr, en, it; blank pairs are trimmed and dropped, and an odd last
        // character stays as a one-letter code. Decimal fields of more than 4 bytes throw
        // NumberFormatException out of convert.
        CpsCardInfoBuilder builder = CpsCardInfo.builder()
            .idCard(CpsIdCard.builder()
                .idEmet(getHex(rawIdCard, 0))
                .idCarteLog(getHex(rawIdCard, ID_CARD_LOG_INDEX))
                .categorieCarte(getHex(rawIdCard, 2))
                .dateDebutVal(getHex(rawIdCard, 3))
                .dateFinVal(getHex(rawIdCard, 4))
                .build())
            .namePs(CpsNamePs.builder()
                .codeCivilite(_getDeci(rawNamePs, 0))
                .nomPatronymique(_getChars(rawNamePs, 1))
                .nomMarital(_getChars(rawNamePs, 2))
                // first names are separated by 0xFF bytes
                .prenoms(ASN1Decoder.split(_getBytes(rawNamePs, 3), (byte) 0xFF).stream()
                    .map(bytes -> ASN1Decoder.bytesToCharsString(bytes))
                    .collect(Collectors.toList()))
                .prenomUsuel(_getChars(rawNamePs, 4))
                .build())
            .langPs(CpsLangPs.builder()
                // language codes are concatenated two characters each
                .codesLangues(Arrays.stream(_getChars(rawLangPs, 0).split("(?<=\\G..)"))
                    .map(String::trim)
                    .filter(str -> !str.isEmpty())
                    .collect(Collectors.toList()))
                .build())
            .infoPs(CpsInfoPs.builder()
                .typeCartePs(_getDeci(rawInfoPs, 0))
                .idNatPs(_getChars(rawInfoPs, 1))
                .codeProfessionPs(_getDeci(rawInfoPs, 2))
                .codeProfessionPf(_getDeci(rawInfoPs, 3))
                .nomExerc(_getChars(rawInfoPs, 4))
                .specOrdRpps(_getChars(rawInfoPs, 5))
                .build());

        // The key is the hex of tag 0 of each situation, the same rendering used for an activity's
        // noLogSit, which lets the two be matched.
        Map<String, CpsSitFacturationPs> facturationInfoMap = new HashMap<>();
        try {
            // Each top-level tag of the billing object is one situation, and the situation's
            // fields sit in its sons.
            for (Entry<Integer, ASN1Entry> entry : rawFactPs.entrySet()) {

                Map<Integer, ASN1Entry> sons = entry.getValue().getSons();
                if (sons != null) {
                    // If two situations share the same link value, the later one in iteration
                    // order replaces the earlier one.
                    String lienLogiqueSituation = getHex(sons, 0);
                    facturationInfoMap.put(lienLogiqueSituation, CpsSitFacturationPs.builder()
                        .lienLogiqueSitPS(lienLogiqueSituation)
                        .idFacturation(getHex(sons, 1))
                        .infosConventionnelles(getHex(sons, 2))
                        .agrements(getHex(sons, 3))
                        .autorisationSignature(getHex(sons, 4))
                        .build());
                }
            }
        }
        catch (RuntimeException ex) {
            // Any runtime failure, including a missing billing object, ends billing parsing;
            // situations already stored stay in the map and are still linked to activities.
            log.warn("Impossible de récupérer les informations de facturation\u00a0: {}",
                ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
        }

        // Objects are read in number order and reading stops at the first missing number, so with
        // objects 1, 2 and 4 present only 1 and 2 are read.
        for (int i = 1; i <= 16; i++) {
            if (!data.containsKey(CpsObjectNames.CPS_ACTIVITY_XY_PS.name(i)))
                break;
            Map<Integer, ASN1Entry> rawActivityPs = data.get(CpsObjectNames.CPS_ACTIVITY_XY_PS.name(i));

            // The j++ calls assign tags 0 to 6 in the order the builder calls are written, so
            // reordering the calls changes which tag each field reads.
            int j = 0;
            CpsActivityPs activity = CpsActivityPs.builder()
                .modeExerc(getHex(rawActivityPs, j++))
                .statutExerc(getHex(rawActivityPs, j++))
                .tablPharm(_getChars(rawActivityPs, j++))
                .noLogSit(getHex(rawActivityPs, j++))
                .structRaisSoc(_getChars(rawActivityPs, j++))
                .structIdNat(_getChars(rawActivityPs, j++))
                .structSecActRpps(_getChars(rawActivityPs, j++))
                .build();

            // The value is null when no situation has a matching link or when billing parsing
            // failed.
            activity.setFacturationInfo(facturationInfoMap.get(activity.getNoLogSit()));

            builder.activityPs(activity);
        }
        return builder.build();
    }

    /**
     * Each helper returns null for an absent tag; a null rawMap throws NullPointerException.
     */
    private static String _getChars(final Map<Integer, ASN1Entry> rawMap, Integer index) {
        return rawMap.get(index) == null ? null : rawMap.get(index).getChars();
    }

    private static byte[] _getBytes(final Map<Integer, ASN1Entry> rawMap, Integer index) {
        return rawMap.get(index) == null ? null : rawMap.get(index).getBytes();
    }

    /**
     * getDeci throws NumberFormatException for values longer than 4 bytes.
     */
    private static String _getDeci(final Map<Integer, ASN1Entry> rawMap, Integer index) {
        return rawMap.get(index) == null ? null : rawMap.get(index).getDeci();
    }

    public static String getHex(final Map<Integer, ASN1Entry> rawMap, Integer index) {
        return rawMap.get(index) == null ? null : rawMap.get(index).getHex();
    }
}
