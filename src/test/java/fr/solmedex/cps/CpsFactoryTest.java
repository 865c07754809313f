/*
 * Runs the CpsFacade from CpsFactory against the SoftHSM card that CpsCard.module() makes: reader
 * listing, PIN checks, reading the holder and activities, activity choice, signing, object lookup
 * and the PIN providers' error handling. Each test keeps its facade in the cps field so the
 * @AfterEach hook closes it even when an assertion fails. The PIN comes either from the provider
 * given to create or from setPin.
 */
package fr.solmedex.cps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.cps.internal.UninitializedException;
import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;
import fr.solmedex.cps.providers.NoPinProvider;
import fr.solmedex.cps.providers.PinProvider1234;
import fr.solmedex.cps.providers.PinProviderConsole;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The CPS facade from CpsFactory on the card stand-in (SoftHSM).
 */
class CpsFactoryTest {

    /**
     * Stays null in tests that build no facade, and the close hook skips it then.
     */
    private CpsFacade cps;

    @AfterEach
    void close() {
        if (cps != null) {
            cps.close();
        }
    }

    @Test
    void listsTheReaderHoldingTheCard() throws Exception {
        cps = CpsFactory.create(CpsCard.module(), new PinProvider1234());

        List<CardReaderInfo> readers = cps.getAvailableReaders();

        // Passes if any reader both holds a card and has a non-empty name.
        assertTrue(readers.stream().anyMatch(reader -> reader.isCardPresent() && reader.getName().length() > 0));
        assertTrue(cps.isAvailable());
    }

    @Test
    void wrongPinRaisesBadPinAndTheRightOneLogsIn() throws Exception {
        cps = CpsFactory.create(CpsCard.module(), new NoPinProvider());

        // NoPinProvider turns the PIN error into CpsExceptions.BadPin, as the last test shows, and
        // the failed attempt leaves the facade logged out.
        assertThrows(CpsExceptions.BadPin.class, () -> cps.setPin("0000".toCharArray()));
        assertFalse(cps.isLogged());
        cps.setPin("1234".toCharArray());
        assertTrue(cps.isLogged());
    }

    @Test
    void readsTheHolderAndTheActivitiesWithTheirBillingSituation() throws Exception {
        cps = CpsFactory.create(CpsCard.module(), new PinProvider1234());

        CpsCardInfo info = cps.readInfo();

        assertEquals("MARTIN", info.getNamePs().getNomPatronymique());
        assertEquals(List.of("JEAN", "PAUL"), info.getNamePs().getPrenoms());
        assertEquals("31", info.getNamePs().getCodeCivilite());
        assertEquals(List.of("FR", "EN"), info.getLangPs().getCodesLangues());
        assertEquals("10", info.getInfoPs().getCodeProfessionPs());
        assertEquals("810001234567", info.getInfoPs().getIdNatPs());
        assertEquals(2, info.getActivitiesPs().size());
        assertEquals("CLINIQUE DES LILAS", info.getActivitiesPs().get(1).getStructRaisSoc());
        assertEquals("12345672", info.getActivitiesPs().get(1).getFacturationInfo().getIdFacturation());
    }

    /**
     * Also answers the activity choice, always with the last index.
     */
    static class ChoosingProvider extends PinProvider1234 implements PinProvider.WithSelectActivity {
        @Override
        public int selectActivity(List<CpsCardInfo.CpsActivityPs> activities) {
            return activities.size() - 1;
        }
    }

    @Test
    void keepsTheActivityTheProviderChose() throws Exception {
        cps = CpsFactory.create(CpsCard.module(), new ChoosingProvider());

        // The card holds two activities, so selectActivity answers 2 - 1 = 1, and readInfo(true)
        // reports that index as selected.
        assertEquals(1, cps.readInfo(true).getSelectedActivity());
    }

    @Test
    void signsWithBothKeysAndTheCertificatesVerify() throws Exception {
        cps = CpsFactory.create(CpsCard.module(), new PinProvider1234());
        byte[] data = "ordonnance".getBytes(StandardCharsets.UTF_8);

        // For each alias, the certificate must carry its label, be its whole chain on its own, and
        // verify the card's signature with a plain SHA256withRSA verifier, so the card signs in
        // the standard format.
        for (IgcSanteAlias alias : IgcSanteAlias.values()) {
            X509Certificate certificate = cps.getCertificate(alias);
            assertTrue(certificate.getSubjectX500Principal().getName().contains(alias.getLabel()));
            assertArrayEquals(new X509Certificate[]{certificate}, cps.getCertificationChain(alias));

            byte[] signature = cps.sign(alias, data, CpsOperationProviderSpi.SupportedAlgorithm.SHA256WithRSA);

            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(data);
            assertTrue(verifier.verify(signature), alias.name());
        }
    }

    @Test
    void theIaikImplementationVerifiesItsSignatureAndRefusesAnother() throws Exception {
        // Built directly to reach the sign and verify of CpsFacadeImpl, and assigned to cps so the
        // hook still closes it.
        CpsFacadeImpl impl = new CpsFacadeImpl(CpsCard.module(), new PinProvider1234());
        cps = impl;
        byte[] data = "ordonnance".getBytes(StandardCharsets.UTF_8);

        // The algorithm argument is left null for both sign and verify.
        byte[] signature = impl.sign(IgcSanteAlias.SIGNATURE, data, null);

        assertTrue(impl.verify(IgcSanteAlias.SIGNATURE, data, signature, null));
        // the keys read are dropped, their handles ended with the session that verify opened again
        impl.setPin("1234".toCharArray());
        // After logging in again, the same signature over other data gives false rather than an
        // exception.
        assertFalse(impl.verify(IgcSanteAlias.SIGNATURE, "autre ordonnance".getBytes(StandardCharsets.UTF_8), signature, null));
    }

    @Test
    void theConsoleGivesNoPinOnceItsInputEnds() {
        // System.in is swapped for an empty stream so the console read meets end of input at once,
        // and it is restored in finally for later tests.
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            assertNull(new PinProviderConsole().getPin());
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void findsObjectsOnlyInASession() throws Exception {
        cps = CpsFactory.create(CpsCard.module(), new PinProvider1234());

        // Before setPin no session is open, so the lookup throws UninitializedException.
        assertThrows(UninitializedException.class, () -> cps.findObject(CpsObjectNames.CPS_NAME_PS.name()));
        cps.setPin("1234".toCharArray());
        assertTrue(cps.findObject(CpsObjectNames.CPS_NAME_PS.name()).length > 0);
        // A name with no object on the card gives null, not an empty array.
        assertNull(cps.findObject("CPS_ABSENT"));
    }

    @Test
    void noPinProviderTurnsErrorsIntoExceptions() {
        NoPinProvider provider = new NoPinProvider();

        // Each of these four Errors messages maps to its own exception type.
        assertThrows(CpsExceptions.NoPin.class, () -> provider.showError(Errors.NO_PIN_ERROR.getMessage()));
        assertThrows(CpsExceptions.BadPin.class, () -> provider.showError(Errors.PIN_ERROR.getMessage()));
        assertThrows(CpsExceptions.CardNotFound.class, () -> provider.showError(Errors.NO_CARD.getMessage()));
        assertThrows(CpsExceptions.PinLocked.class, () -> provider.showError(Errors.PIN_LOCKED_ERROR.getMessage()));
        // NO_READER is not mapped: showError returns without throwing.
        provider.showError(Errors.NO_READER.getMessage());
    }
}
