/*
 * Checks how License derives its forbidden and logged URL paths from its components, and how
 * LicenseException builds its message from a label and a parameter.
 */
package fr.solmedex.common.lm.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.common.lm.exception.LicenseException;
import fr.solmedex.common.lm.model.Component.ComponentName;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void forbidsAbsentInactiveAndExpiredComponentsAndTheirOwnForbiddenPaths() {
        // INSI and DMP have no restriction. CPS is inactive, CARTE_VITALE ended a day ago and APCV
        // starts in a day.
        License license = License.builder().components(List.of(
                Component.builder().name(ComponentName.INSI).forbiddenPaths(List.of("/insi/admin")).build(),
                Component.builder().name(ComponentName.DMP).build(),
                Component.builder().name(ComponentName.CPS).active(false).build(),
                Component.builder().name(ComponentName.CARTE_VITALE).licenseEndDate(Instant.now().minus(1, ChronoUnit.DAYS)).build(),
                Component.builder().name(ComponentName.APCV).licenseStartDate(Instant.now().plus(1, ChronoUnit.DAYS)).build()
        )).build();

        List<String> forbidden = license.getForbiddenUrlPaths();

        // Forbidden paths include those of the unusable components, /mssante for a component
        // absent from the list, and INSI's own /insi/admin. They exclude the roots of the usable
        // INSI and DMP.
        assertTrue(forbidden.containsAll(List.of("/cps", "/vitale", "/apcv", "/mssante", "/insi/admin")));
        assertFalse(forbidden.contains("/insi"));
        assertFalse(forbidden.contains("/dmp"));
        // Log paths are compared in this exact order and come only from the usable INSI and DMP.
        assertEquals(List.of("/insi/", "/dmp/td21SubmitDocuments", "/dmp/td32RetrieveContent"), license.getLogPaths());
    }

    @Test
    void licenseExceptionFormatsItsLabelWithItsParameters() {
        // FUNCTIONAL's label is formatted with the parameter, giving x, and stays %s when there is
        // none. TECHNICAL's label comes back unchanged and the parameter is ignored. A message
        // with no code gets TECHNICAL.
        assertEquals("x", new LicenseException(ErrorCodes.FUNCTIONAL, "x").getMessage());
        assertEquals("%s", new LicenseException(ErrorCodes.FUNCTIONAL).getMessage());
        assertEquals(ErrorCodes.TECHNICAL.getLabel(), new LicenseException(ErrorCodes.TECHNICAL, "ignored").getMessage());
        assertEquals(ErrorCodes.TECHNICAL, new LicenseException("plain").getCode());
    }
}
