/*
 * Starts a Spring Boot context with no web server and checks that the auto-configured
 * VitaleFacadeFactory creates a facade that reads cards through the library built from
 * stubs/api_lec. The dialog provider is set to none, and the CPS and licence-manager
 * configurations are excluded, so only the Vitale beans are created. paths runs before the context
 * starts: it builds the library, copies the module into a temporary folder, registers both paths
 * and points spring.config.location at an empty temporary folder. clearConfigLocation removes that
 * system property after all tests, so later contexts in the same JVM don't inherit it.
 */
package fr.jalbenex.vitale.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.jalbenex.vitale.ApiLec;
import fr.jalbenex.vitale.VitaleFacade;
import fr.jalbenex.vitale.VitaleFacadeFactory;
import fr.jalbenex.vitale.model.Acknowledge;
import fr.jalbenex.vitale.model.CodeErreur;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The VitaleFacadeFactory bean of VitaleAutoConfiguration, with NoDialogProvider, on the readers'
 * library stand-in, the JVM started with a folder as spring.config.location.
 */
@SpringBootTest(classes = VitaleAutoConfigurationTest.Application.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "devbox-sante.vitale.dialogProvider=none",
        "spring.autoconfigure.exclude=fr.solmedex.cps.boot.CpsAutoConfiguration,"
                + "fr.solmedex.common.lm.configuration.LicenceManagerConfiguration,fr.solmedex.common.lm.service.LogScheduler,"
                + "fr.solmedex.common.lm.event.LogListener"})
class VitaleAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }

    @DynamicPropertySource
    static void paths(DynamicPropertyRegistry registry) throws Exception {
        // Set as a system property rather than as a registry entry so that the context picks it up
        // when it loads its configuration files. The trailing slash makes Spring treat the
        // location as a folder.
        System.setProperty("spring.config.location", Files.createTempDirectory("config") + "/");
        Path module = ApiLec.module(Files.createTempDirectory("api_lec"));
        // Computed once here, so make runs before the context starts and the supplier only returns
        // the string.
        String lib = ApiLec.lib();
        registry.add("devbox-sante.vitale.libFilePath", () -> lib);
        registry.add("devbox-sante.vitale.iniFilePath", () -> ApiLec.ini(module));
    }

    @AfterAll
    static void clearConfigLocation() {
        System.clearProperty("spring.config.location");
    }

    @Autowired
    VitaleFacadeFactory vitaleFacadeFactory;

    @Test
    void theFactoryGivesAFacadeThatReadsWithoutCpsAndRefusesWithoutPin() throws Exception {
        // try-with-resources closes the facade even when an assertion fails.
        try (VitaleFacade vitale = vitaleFacadeFactory.create()) {
            Acknowledge withoutCps = vitale.readVitaleWithoutCps();
            assertEquals(Acknowledge.Status.OK, withoutCps.getStatus(), String.valueOf(withoutCps.getError()));
            assertEquals(2, withoutCps.getCardVitale().getData().getListeBenef().size());

            // The same facade, this time with CPS: under the none dialog provider the read ends KO
            // with ERR_PINCODE_INACTIF.
            Acknowledge withCps = vitale.readVitale(false);
            assertEquals(Acknowledge.Status.KO, withCps.getStatus());
            assertEquals(CodeErreur.ERR_PINCODE_INACTIF, withCps.getError().getCodeErreur());
        }
    }
}
