/*
 * Carries the data read from a CPS card as plain Lombok data classes: the card's identity, the
 * holder's names, languages and professional information, and a list of practice activities that
 * each carry their billing details. Lombok generates getters, setters, equals, hashCode, toString,
 * a no-argument constructor, an all-arguments constructor and a builder for the outer class and
 * for each nested class. The outer object points at one chosen activity by its index in the list,
 * so the list and selectedActivity must be changed together.
 */
package fr.solmedex.cps.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * What the CPS card holds about its holder.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CpsCardInfo {

    private CpsIdCard idCard;
    private CpsNamePs namePs;
    private CpsLangPs langPs;
    private CpsInfoPs infoPs;
    @Singular("activityPs")
    private List<CpsActivityPs> activitiesPs;
    /**
     * Index in activitiesPs, -1 when none is selected.
     */
    private int selectedActivity;

    /**
     * Each nested class below is also a Lombok data class with its own builder and both
     * constructors.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpsIdCard {
        private String idEmet;
        private String idCarteLog;
        private String categorieCarte;
        private String dateDebutVal;
        private String dateFinVal;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpsNamePs {
        private String codeCivilite;
        private String nomPatronymique;
        private String nomMarital;
        private List<String> prenoms;
        private String prenomUsuel;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpsLangPs {
        private List<String> codesLangues;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpsInfoPs {
        private String typeCartePs;
        private String idNatPs;
        private String codeProfessionPs;
        private String codeProfessionPf;
        private String nomExerc;
        private String specOrdRpps;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpsActivityPs {
        private String modeExerc;
        private String statutExerc;
        private String tablPharm;
        private String noLogSit;
        private String structRaisSoc;
        private String structIdNat;
        private String structSecActRpps;
        /**
         * The billing details of this one activity, held as a nested object rather than as flat
         * fields.
         */
        private CpsSitFacturationPs facturationInfo;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpsSitFacturationPs {
        private String lienLogiqueSitPS;
        private String idFacturation;
        private String infosConventionnelles;
        private String agrements;
        private String autorisationSignature;
    }
}
