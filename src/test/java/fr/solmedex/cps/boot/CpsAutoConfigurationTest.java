/*
 * Starts a Spring Boot context with auto-configuration, minus the listed vitale and
 * licence-manager classes. It checks that the CpsFacade bean reads the card and that its private
 * key signs through the JCA provider named CPS. pinProvider=none leaves the login to the test's
 * own setPin.
 */
package fr.solmedex.cps.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.cps.CpsCard;
import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.IgcSanteAlias;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The CpsFacade bean and the security provider that CpsAutoConfiguration registers, on the card
 * stand-in.
 */
@SpringBootTest(classes = CpsAutoConfigurationTest.Application.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "devbox-sante.cps.pinProvider=none",
        "spring.autoconfigure.exclude=fr.jalbenex.vitale.boot.VitaleAutoConfiguration,"
                + "fr.solmedex.common.lm.configuration.LicenceManagerConfiguration,fr.solmedex.common.lm.service.LogScheduler,"
                + "fr.solmedex.common.lm.event.LogListener"})
class CpsAutoConfigurationTest {

    // An empty boot configuration, so only auto-configuration contributes beans.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }

    // Runs before the context starts, so the card exists and devbox-sante.cps.module.path names
    // its library by the time the beans are created.
    @DynamicPropertySource
    static void module(DynamicPropertyRegistry registry) throws Exception {
        String module = CpsCard.module();
        registry.add("devbox-sante.cps.module.path", () -> module);
    }

    @Autowired
    CpsFacade cps;

    @Test
    void theBeanReadsTheCardAndTheProviderSignsWithIt() throws Exception {
        try {
            cps.setPin("1234".toCharArray());
            assertEquals("MARTIN", cps.readInfo().getNamePs().getNomPatronymique());

            byte[] data = "ordonnance".getBytes(StandardCharsets.UTF_8);
            // No provider is named, so JCA picks one able to use the card's private key, and the
            // check below proves it was the CPS provider.
            Signature signer = Signature.getInstance("SHA256WithRSA");
            signer.initSign(cps.getPrivateKey(IgcSanteAlias.SIGNATURE));
            signer.update(data);
            byte[] signature = signer.sign();
            assertEquals("CPS", signer.getProvider().getName());

            // Verification uses the public key of the card's SIGNATURE certificate, which the
            // signature made through the card must match.
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(cps.getCertificate(IgcSanteAlias.SIGNATURE).getPublicKey());
            verifier.update(data);
            assertTrue(verifier.verify(signature));
        } finally {
            // Closes the facade even when an assertion fails.
            cps.close();
        }
    }
}
