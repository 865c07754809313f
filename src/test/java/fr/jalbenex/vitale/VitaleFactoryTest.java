/*
 * Checks VitaleFacadeImpl as built by VitaleFactory.createWithContext, loaded on the library that
 * ApiLec builds from stubs/api_lec. Each test copies the module folder into its own temporary
 * folder. create stores the facade in a field so that close() releases it after the test.
 * AnsweringProvider scripts the user's side: PINs, the beneficiary choice and recorded messages.
 * answer() wraps the facade's private jnaApiLec in a dynamic proxy so that chosen library calls
 * return a forced code. Together they cover init, reader listing, reads with and without CPS, PIN
 * retry, lost sessions and how return codes are split into errors and warnings.
 */
package fr.jalbenex.vitale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalbenex.vitale.internal.IApiLec;
import fr.jalbenex.vitale.model.Acknowledge;
import fr.jalbenex.vitale.model.CardReaderInfo;
import fr.jalbenex.vitale.model.CardType;
import fr.jalbenex.vitale.model.CodeErreur;
import fr.jalbenex.vitale.model.ReaderType;
import fr.jalbenex.vitale.model.data.Dictionnaire;
import fr.jalbenex.vitale.model.data.TAsnBeneficiaire;
import fr.jalbenex.vitale.providers.NoDialogProvider;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The Vitale facade from VitaleFactory on the readers' library stand-in.
 */
class VitaleFactoryTest {

    /**
     * JUnit gives each test a fresh empty folder, so edits to api_lec.ini or vitale.xml made by
     * one test never reach another.
     */
    @TempDir
    Path dir;
    /**
     * Set by create, so close() reaches only the last facade created. A test that creates two
     * facades must close the first one itself.
     */
    private VitaleFacadeImpl vitale;

    /**
     * Answers with each PIN it is given once, in turn, then with none, keeps the messages it is
     * shown and the readers it is given, and chooses the last beneficiary.
     */
    static class AnsweringProvider implements DialogProvider {
        /**
         * PIN answers, taken from the front; once the list is empty, getPin returns null.
         */
        final LinkedList<String> pins = new LinkedList<>();
        /**
         * Every message passed to getPin or showError, in call order, including null messages.
         */
        final List<String> messages = new ArrayList<>();
        /**
         * The last list passed to setReaders; it stays null until the facade calls it.
         */
        List<CardReaderInfo> readers;

        AnsweringProvider(String... pins) {
            this.pins.addAll(List.of(pins));
        }

        @Override
        public char[] getPin(String message) {
            messages.add(message);
            // poll returns null on an empty list instead of throwing. For example,
            // AnsweringProvider("0000", "1234") answers 0000, then 1234, then null for every later
            // call.
            String pin = pins.poll();
            return pin == null ? null : pin.toCharArray();
        }

        @Override
        public void showError(String message, CardType cardType) {
            messages.add(message);
        }

        @Override
        public boolean waitUserAction(String message, CardType cardType) {
            return false;
        }

        @Override
        public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
            // Always the last index: with the module's two beneficiaries this is 1, the value the
            // wrong-PIN test expects from getBeneficiaireSelected.
            return listeBenef.size() - 1;
        }

        @Override
        public void setReaders(List<CardReaderInfo> readers) {
            this.readers = readers;
        }
    }

    private VitaleFacadeImpl create(Path module, DialogProvider provider) throws Exception {
        // ApiLec.lib runs make only on its first call in the JVM; later calls return the built
        // path.
        VitaleFactory.VitaleRunningContext context = VitaleFactory.createWithContext(ApiLec.lib(), ApiLec.ini(module), null, provider);
        // The cast gives access to members used below, such as handleCodeRetour and the private
        // jnaApiLec field.
        vitale = (VitaleFacadeImpl) context.getVitaleFacade();
        return vitale;
    }

    /**
     * The facade's library answers the call named with the code given, after making the call, the
     * first times times.
     */
    private void answer(String call, int code, int times) {
        // Takes whatever object the facade holds now. A second answer call therefore wraps the
        // first proxy, and each proxy checks only its own call name.
        IApiLec library = (IApiLec) ReflectionTestUtils.getField(vitale, "jnaApiLec");
        // Counts only the calls of the named method over this proxy's whole life.
        AtomicInteger calls = new AtomicInteger();
        ReflectionTestUtils.setField(vitale, "jnaApiLec", Proxy.newProxyInstance(IApiLec.class.getClassLoader(), new Class<?>[]{IApiLec.class},
                (proxy, method, args) -> {
                    // The real call is always made first, so the library's state moves on as
                    // usual; only the value handed back is replaced.
                    Object result = method.invoke(library, args);
                    // The && stops before incrementing for other methods. With times 1, the first
                    // matching call returns code and the second returns the library's own result.
                    return method.getName().equals(call) && calls.incrementAndGet() <= times ? (Object) code : result;
                }));
    }

    @AfterEach
    void close() throws Exception {
        // Null when create threw before storing a facade, as in the init-refusal test.
        if (vitale != null) {
            vitale.close();
        }
    }

    @Test
    void initGivesTheLibraryInformation() throws Exception {
        // Init asks nothing of the user, so NoDialogProvider is enough here. Both the API
        // information and its running-infos map report the library version as 6.10.
        VitaleFactory.VitaleRunningContext context = VitaleFactory.createWithContext(ApiLec.lib(), ApiLec.ini(ApiLec.module(dir)), null, new NoDialogProvider());
        vitale = (VitaleFacadeImpl) context.getVitaleFacade();

        assertEquals("6.10", context.getInformationAPI().getApiLecVitale().getVersion());
        assertEquals("6.10", context.getInformationAPI().getRunningInfos().get("Version lib"));
        assertTrue(context.isNeedUpdateConfig());
    }

    @Test
    void initRefusesAMissingIniFileAndAnOldVersion() throws Exception {
        Path module = ApiLec.module(dir);
        // A version line of 5.20 must fail with ERR_VERSION_LIB. Deleting the file afterwards
        // checks ERR_INIT_FICHIER on the same folder.
        Files.writeString(module.resolve("api_lec.ini"), "version=5.20\nlecteur=Lecteur;0\n");
        // create throws before it assigns the field, so no facade is left for close().
        VitaleException old = assertThrows(VitaleException.class, () -> create(module, new NoDialogProvider()));
        assertEquals(CodeErreur.ERR_VERSION_LIB.getCode(), old.getCodeRetour());

        Files.delete(module.resolve("api_lec.ini"));
        VitaleException missing = assertThrows(VitaleException.class, () -> create(module, new NoDialogProvider()));
        assertEquals(CodeErreur.ERR_INIT_FICHIER.getCode(), missing.getCodeRetour());
    }

    @Test
    void listsTwoTypedReadersThenNoneOnceUnplugged() throws Exception {
        Path module = ApiLec.module(dir);
        // An AnsweringProvider with no PINs, used here only to record what setReaders receives.
        AnsweringProvider provider = new AnsweringProvider();
        Acknowledge ack = create(module, provider).getAvailableReaders();

        // Compared with equals, in the order the library lists its readers.
        assertEquals(List.of(new CardReaderInfo("Lecteur Vitale", ReaderType.TYPE_VITALE), new CardReaderInfo("Lecteur CPS", ReaderType.TYPE_CPS)),
                ack.getCardReaders());

        // Rewriting api_lec.ini with no lecteur line removes every reader. The second listing is
        // checked through the list handed to setReaders, not through its return value.
        Files.writeString(module.resolve("api_lec.ini"), "version=6.10\n");
        vitale.getAvailableReaders();
        assertEquals(List.of(), provider.readers);
    }

    @Test
    void readsWithASingleReaderForBothCards() throws Exception {
        Path module = ApiLec.module(dir);
        // oneReader leaves a single reader of unknown type, so both the Vitale and the CPS card
        // are read through it.
        ApiLec.oneReader(module);
        create(module, new AnsweringProvider("1234"));

        assertEquals(List.of(new CardReaderInfo("Lecteur bi-fente", ReaderType.TYPE_INCONNU)), vitale.getAvailableReaders().getCardReaders());
        Acknowledge ack = vitale.readVitale(false);

        assertEquals(Acknowledge.Status.OK, ack.getStatus(), String.valueOf(ack.getError()));
        assertEquals(2, ack.getCardVitale().getData().getListeBenef().size());
        assertEquals("Docteur", ack.getCardCps().getLibelleCivilite());
    }

    @Test
    void readsWithTheCpsAfterAWrongPinAndKeepsTheChosenBeneficiary() throws Exception {
        // The first PIN, 0000, is refused and the facade asks again; the second answer, 1234,
        // matches the module's card.
        AnsweringProvider provider = new AnsweringProvider("0000", "1234");

        Acknowledge ack = create(ApiLec.module(dir), provider).readVitale(true);

        assertEquals(Acknowledge.Status.OK, ack.getStatus(), String.valueOf(ack.getError()));
        // The first getPin call gets a null message. The second gets the library's message saying
        // 2 tries are left after the refused 0000.
        assertEquals(Arrays.asList(null, "Code pin invalide, il vous reste 2 essai(s)"), provider.messages);
        assertEquals("MARTIN", ack.getCardCps().getNomPatronymique());
        assertEquals("Docteur", ack.getCardCps().getLibelleCivilite());
        // The wrong-code counter reads 0 after the accepted PIN.
        assertEquals(0, ack.getCardCps().getNbCodeIncorrect());
        // Index 1 is the last of the two beneficiaries, the one AnsweringProvider picks.
        assertEquals(1, ack.getBeneficiaireSelected());
        TAsnBeneficiaire lucas = ack.getCardVitale().getData().getListeBenef().get(1);
        assertEquals("LUCAS", lucas.getIdent().getPrenom());
        assertEquals("Enfant", lucas.getIdent().getLibelleQualite());
        assertEquals("Droits complémentaires 01/01/2025-31/12/2025", lucas.getDroits().get(1).getLibelle());
    }

    @Test
    void aCpsErrorEndsInKoAndCpsWarningsAreKept() throws Exception {
        Path module = ApiLec.module(dir);
        create(module, new AnsweringProvider("1234"));
        // Up to 10 calls of Lec_IntroductionMstCPS answer ERR_CARTE_ABSENTE, which leaves room for
        // repeated calls. The read must end KO with that code.
        answer("Lec_IntroductionMstCPS", CodeErreur.ERR_CARTE_ABSENTE.getCode(), 10);
        Acknowledge error = vitale.readVitale(false);

        assertEquals(Acknowledge.Status.KO, error.getStatus());
        assertEquals(CodeErreur.ERR_CARTE_ABSENTE, error.getError().getCodeErreur());

        // Closed by hand, because create overwrites the field and the after-test close() would
        // only reach the second facade.
        vitale.close();
        create(module, new AnsweringProvider("1234"));
        // 150 is above 100, so handleCodeRetour records it as the warning ERR_INCONNUE instead of
        // throwing. Both CPS calls return it, and the read still ends OK.
        answer("Lec_IntroductionMstCPS", 150, 10);
        answer("Lec_ControleCPS", 150, 10);
        Acknowledge warned = vitale.readVitale(false);

        assertEquals(Acknowledge.Status.OK, warned.getStatus(), String.valueOf(warned.getError()));
        assertTrue(warned.getCodeWarnings().contains(CodeErreur.ERR_INCONNUE));
    }

    @Test
    void aLostVitaleSessionIsOpenedAgain() throws Exception {
        create(ApiLec.module(dir), new NoDialogProvider());
        // Only the first Lec_IntroductionMstVitale call answers ERR_SESSION_INCONNUE and later
        // calls get the real result. The read ends OK only if the facade opens the session again
        // and repeats the call.
        answer("Lec_IntroductionMstVitale", CodeErreur.ERR_SESSION_INCONNUE.getCode(), 1);

        Acknowledge ack = vitale.readVitaleWithoutCps();
        assertEquals(Acknowledge.Status.OK, ack.getStatus(), String.valueOf(ack.getError()));
    }

    @Test
    void declinedInsertionEndsInKo() throws Exception {
        Path module = ApiLec.module(dir);
        // With vitale.xml removed from the module, the Vitale read ends KO with ERR_CARTE_ABSENTE.
        Files.delete(module.resolve("vitale.xml"));

        Acknowledge ack = create(module, new NoDialogProvider()).readVitaleWithoutCps();

        assertEquals(Acknowledge.Status.KO, ack.getStatus());
        assertEquals(CodeErreur.ERR_CARTE_ABSENTE, ack.getError().getCodeErreur());
    }

    @Test
    void noPinEndsInKo() throws Exception {
        // With NoDialogProvider the CPS part of the read ends KO with ERR_PINCODE_INACTIF.
        Acknowledge ack = create(ApiLec.module(dir), new NoDialogProvider()).readVitale(false);

        assertEquals(Acknowledge.Status.KO, ack.getStatus());
        assertEquals(CodeErreur.ERR_PINCODE_INACTIF, ack.getError().getCodeErreur());
    }

    @Test
    void readsWithoutCpsAndTheIdentificationAlone() throws Exception {
        create(ApiLec.module(dir), new NoDialogProvider());

        // Without CPS the result has no CPS data, beneficiary 0 is selected, and the first
        // beneficiary has one right.
        Acknowledge ack = vitale.readVitaleWithoutCps();
        assertEquals(Acknowledge.Status.OK, ack.getStatus(), String.valueOf(ack.getError()));
        assertNull(ack.getCardCps());
        assertEquals(0, ack.getBeneficiaireSelected());
        assertEquals("1234567890", ack.getCardVitale().getData().getTech().getNumSerie());
        assertEquals(1, ack.getCardVitale().getData().getListeBenef().get(0).getDroits().size());

        // The identification-only read returns the same identity but leaves droits null, whereas
        // the full read above gives one entry.
        Acknowledge identification = vitale.readVitaleDonneesIdentification(false);
        assertEquals(Acknowledge.Status.OK, identification.getStatus(), String.valueOf(identification.getError()));
        assertEquals("DUPONT", identification.getCardVitale().getData().getListeBenef().get(0).getIdent().getNom());
        assertNull(identification.getCardVitale().getData().getListeBenef().get(0).getDroits());
    }

    @Test
    void dictionaryLabels() throws Exception {
        create(ApiLec.module(dir), new NoDialogProvider());

        // The third argument picks the form of the label: for TABLE_DROIT code 2024, 0 gives the
        // base label and 3 the complementary one. An unknown code such as 99 gives null.
        assertEquals("Monsieur", vitale.getDictionnaireLibelle(Dictionnaire.Table.TABLE_CIVILITE.getCode(), "21", 0));
        assertEquals("Droits de base 2024", vitale.getDictionnaireLibelle(Dictionnaire.Table.TABLE_DROIT.getCode(), "2024", 0));
        assertEquals("Droits complémentaires 2024", vitale.getDictionnaireLibelle(Dictionnaire.Table.TABLE_DROIT.getCode(), "2024", 3));
        assertNull(vitale.getDictionnaireLibelle(Dictionnaire.Table.TABLE_CIVILITE.getCode(), "99", 0));
    }

    @Test
    void codesUpToNinetyNineAreErrorsAndAboveAHundredWarnings() throws Exception {
        create(ApiLec.module(dir), new NoDialogProvider());
        // An empty Acknowledge that collects any warnings handleCodeRetour adds.
        Acknowledge ack = Acknowledge.builder().build();

        // Code 5 is at most 99, so it throws with ERR_CARTE_INCORRECTE's code. Then 0 and 100 add
        // nothing, and 150 adds ERR_INCONNUE as the only warning.
        VitaleException error = assertThrows(VitaleException.class, () -> vitale.handleCodeRetour(5, ack));
        assertEquals(CodeErreur.ERR_CARTE_INCORRECTE.getCode(), error.getCodeRetour());
        vitale.handleCodeRetour(0, ack);
        vitale.handleCodeRetour(100, ack);
        vitale.handleCodeRetour(150, ack);
        assertEquals(List.of(CodeErreur.ERR_INCONNUE), ack.getCodeWarnings());
    }
}
