/*
 * Drives a smart card through a PKCS#11 module with the IAIK wrapper. It loads the module, picks a
 * reader slot, opens one read-only session and logs in with a PIN, then reads certificates, RSA
 * keys and labelled data objects and signs or verifies with the card's keys. The selected slot,
 * the single open session, the stored PIN and an inserted flag are shared by all methods; slot
 * events flip the flag and notify listeners of insertion, removal or login. Callers select a
 * reader, or let the first slot holding a token be taken, then give a PIN through init or setPin.
 * Every card access goes through getSession, which fails until a session exists, and each sign or
 * verify ends by replacing the session with a freshly logged-in one.
 */
package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;
import fr.solmedex.cps.CpsExceptions;
import fr.solmedex.cps.CpsListener;
import fr.solmedex.cps.CpsObjectNames;
import fr.solmedex.cps.CpsOperationProviderSpi;
import fr.solmedex.cps.IgcSanteAlias;
import fr.solmedex.cps.PinProvider;
import fr.solmedex.cps.asn1.ASN1Decoder;
import fr.solmedex.cps.asn1.ASN1Encoder;
import fr.solmedex.cps.model.CardReaderInfo;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one module, at most one selected slot and at most one session at a time. Only the slot
 * list and the event poll are synchronized on this instance, so other methods called from several
 * threads share the fields without locking.
 */
public abstract class IaikCpsWrapper {

    private static final Logger log = LoggerFactory.getLogger(IaikCpsWrapper.class);

    /**
     * Built once in the constructor and reused to parse the DER bytes of every certificate read
     * from the card.
     */
    private CertificateFactory x509CertificateFactory;
    /**
     * A set, so registering the same listener twice still notifies it once per event; the
     * notification order is not defined.
     */
    private Set<CpsListener> listeners = new HashSet<>();
    private iaik.pkcs.pkcs11.Module pkcs11Module;
    private Session session;
    private Slot selectedSlot;
    /**
     * Believed card state of the selected slot: _initSession sets it, and every slot event seen
     * for that slot flips it, so it only tracks the card if no event is lost.
     */
    private boolean inserted = false;
    private PinProvider pinProvider;
    /**
     * Last PIN given to _init, kept so that a rebuilt session can log in again without asking the
     * provider.
     */
    private char[] pin;

    public IaikCpsWrapper(String module) {
        try {
            log.debug("Load module : " + module);
            pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(module);
            // If the module is already initialized in this process, the failure message is exactly
            // CKR_CRYPTOKI_ALREADY_INITIALIZED and construction goes on; any other IO or token
            // failure ends it with moduleNotFound.
            pkcs11Module.initialize(null);
        } catch (IOException | TokenException ex) {
            if (!ex.getMessage().equals("CKR_CRYPTOKI_ALREADY_INITIALIZED")) {
                throw CpsExceptions.moduleNotFound(module, ex);
            }
            log.info("Module already initialized");
        }

        try {
            this.x509CertificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException ex) {
            throw new CpsException("Erreur lors de l'initiatialisation des certificats X509.", ex);
        }
    }

    /**
     * Blocks until a slot event arrives, looping past events on slots other than the selected one.
     * Returns false if the wait throws. When the wait yields null, the loop also ends: the
     * inserted flag is still flipped and listeners told, and false is returned.
     */
    public boolean waitForSlotEvent() {
        Slot slot;
        do {
            try {
                slot = pkcs11Module.waitForSlotEvent(false, null);
            } catch (TokenException e) {
                return false;
            }
        } while (slot != null && !slot.equals(selectedSlot));
        _fireEvent();

        return slot != null;
    }

    public List<CardReaderInfo> getAvailableReaders() {
        log.debug("getAvailableReaders()");

        try {
            // false asks for every slot, with or without a card, so readers without a card are
            // listed too.
            Slot[] slots = _getSlotList(false);
            List<CardReaderInfo> toReturn = new ArrayList<>();
            for (Slot slot : slots) {
                CardReaderInfo readerInfo = new CardReaderInfo();
                readerInfo.setId(slot.getSlotID());
                // PKCS#11 slot descriptions are blank-padded fixed-length text, hence the trim.
                readerInfo.setName(slot.getSlotInfo().getSlotDescription().trim());
                // A card counts as present when the slot returns a token object.
                readerInfo.setCardPresent(slot.getToken() != null);
                toReturn.add(readerInfo);
            }

            log.debug("{} readers found", toReturn.size());
            return toReturn;
        } catch (TokenException ex) {
            throw new CpsException("Erreur lors du chargement des différents lecteurs de carte.", ex);
        }
    }

    /**
     * A null id keeps the current selection, and an unknown id throws readerNotFound without
     * changing it. Selecting only records the slot; the session is opened later, at login.
     */
    public void selectReader(Long id) {
        log.debug("selectReader({})", id);
        if (id == null) {
            return;
        }
        Slot[] slots = _getSlotList(false);
        selectedSlot = Stream.of(slots).filter(slot -> id != null && id.longValue() == slot.getSlotID())
                .findFirst().orElseThrow(CpsExceptions::readerNotFound);
    }

    public Long getSelectedReader() {
        Long toReturn = selectedSlot == null ? null : selectedSlot.getSlotID();
        log.debug("getSelectedReader() : {}", toReturn);
        return toReturn;
    }

    public void addListener(CpsListener listener) {
        listeners.add(listener);
    }

    public void setPinProvider(PinProvider pinProvider) {
        this.pinProvider = pinProvider;
    }

    /**
     * Stores the provider and fails with readerNotFound when the module reports no slot at all. A
     * null or empty PIN defers login to a later setPin; any other PIN logs in at once.
     */
    public void init(PinProvider pinProvider) {
        log.debug("init with pinProvider : {}", pinProvider.getClass().getName());
        this.pinProvider = pinProvider;
        if (getAvailableReaders().isEmpty()) {
            throw CpsExceptions.readerNotFound();
        }

        char[] pin = pinProvider.getPin();
        if (pin == null || pin.length == 0) {
            // Wait for login.
        } else {
            _init(pin);
        }
    }

    /**
     * Same login path as init, but without the reader check or the provider.
     */
    public void setPin(char[] pin) {
        log.debug("setPin(****)");
        _init(pin);
    }

    /**
     * Accepts only SHA256WithRSA, or null, which is treated the same way.
     */
    public byte[] sign(IgcSanteAlias alias, byte[] data, CpsOperationProviderSpi.SupportedAlgorithm algorithm) {
        if (algorithm != null && !CpsOperationProviderSpi.SupportedAlgorithm.SHA256WithRSA.equals(algorithm)) {
            throw new CpsException(algorithm + " not supported");
        }

        try {
            RSAPrivateKey key = getKey(alias);

            byte[] toSign = data;
            Mechanism mechanism = null;
            // For AUTHENTIFICATION the data is hashed here with SHA-256, the 32-byte digest is
            // passed through ASN1Encoder.derEncode, and the token only applies raw RSA PKCS#1
            // padding. For SIGNATURE the whole data goes to the token, which hashes it itself with
            // SHA256_RSA_PKCS.
            switch (alias) {
                case AUTHENTIFICATION:
                    byte[] sha256Digest = MessageDigest.getInstance("SHA-256").digest(data);
                    toSign = ASN1Encoder.derEncode(sha256Digest);
                    mechanism = Mechanism.RSA_PKCS;
                    break;
                case SIGNATURE:
                    mechanism = Mechanism.SHA256_RSA_PKCS;
                    break;
                default:
                    break;
            }
            // Init, update and final must run in this order on one session. Any failure, including
            // a null key or mechanism, is rethrown as signError with its message.
            getSession().signInit(mechanism, key);
            getSession().signUpdate(toSign);
            return getSession().signFinal();
        } catch (Exception ex) {
            throw CpsExceptions.signError(ex.getMessage(), ex);
        } finally {
            // Runs after success as well as failure, so every signature leaves a newly opened and
            // logged-in session behind.
            _restoreTheInMessSession();
        }
    }

    /**
     * Only the SIGNATURE public key can be used. Asking for AUTHENTIFICATION throws an
     * UnsupportedOperationException, which the catch below turns into signError.
     */
    public boolean verify(IgcSanteAlias alias, byte[] data, byte[] signature,
            CpsOperationProviderSpi.SupportedAlgorithm algorithm) {
        if (algorithm != null && !CpsOperationProviderSpi.SupportedAlgorithm.SHA256WithRSA.equals(algorithm)) {
            throw new CpsException(algorithm + " not supported");
        }

        try {
            RSAPublicKey key = getPublicKey(alias);

            Mechanism mechanism = null;
            switch (alias) {
                case AUTHENTIFICATION:
                    throw new UnsupportedOperationException("Not supported yet");
                case SIGNATURE:
                    mechanism = Mechanism.SHA256_RSA_PKCS;
                    break;
                default:
                    break;
            }
            getSession().verifyInit(mechanism, key);
            // A mismatch throws instead of returning, so reaching the next line means the
            // signature matched.
            getSession().verify(data, signature);
            return true;
        } catch (Exception ex) {
            // A signature that doesn't match the data (CKR_SIGNATURE_INVALID or
            // CKR_SIGNATURE_LEN_RANGE) gives false.
            if (ex instanceof PKCS11Exception && ex.getMessage().contains("CKR_SIGNATURE_")) {
                return false;
            }
            throw CpsExceptions.signError(ex.getMessage(), ex);
        } finally {
            // As in sign, the session is replaced whatever the outcome.
            _restoreTheInMessSession();
        }
    }

    /**
     * Closes the current session, opens a new serial read-only one on the selected slot's token
     * and logs in with the stored PIN. A failure whose message contains CKR_SESSION throws
     * sessionClosed. Any other token failure closes all sessions through close() and returns
     * normally, so the caller carries on with a session that is not logged in.
     */
    private void _restoreTheInMessSession() {
        try {
            // 1 - Close the hanged session
            getSession().closeSession();
            // 2 - reopen the session and login
            session = selectedSlot.getToken().openSession(true, false, null, null);
            // 3 - login
            getSession().login(true, pin);
        } catch (TokenException e) {
            log.error("Impossible de restaurer la session : {}", e.getMessage());
            if (e.getMessage().contains("CKR_SESSION")) {
                throw CpsExceptions.sessionClosed();
            } else {
                close();
            }
        }
    }

    /**
     * Logs out, then closes every session on the token. Token errors are only logged, so close
     * never throws them.
     */
    public void close() {
        log.debug("close");
        try {
            if (session != null) {
                getSession().logout();
                getSession().getToken().closeAllSessions();
            }
        } catch (TokenException ex) {
            // NOP
            log.warn("Error while logging out the session.");
        }
    }

    /**
     * True when at least one slot holds a card. The call also polls once for a pending event on
     * the selected slot, which may notify listeners.
     */
    public boolean isAvailable() {
        boolean toReturn = _getSlotList(true).length > 0;
        _checkForSlotEvent();
        return toReturn;
    }

    /**
     * _hasSession polls for a slot event first, so this call can also fire insert or removal
     * notifications.
     */
    public boolean isLogged() {
        return _hasSession() && _isLogged();
    }

    // Todo throw PinLocked if needeed
    public X509Certificate getCertificate(IgcSanteAlias alias) {
        // Reads every certificate from the card on each call; the result is null when no
        // certificate label matched the alias.
        Map<IgcSanteAlias, X509Certificate> certificates = _readCertificates();
        return certificates.get(alias);
    }

    public X509Certificate[] getCertificationChain(IgcSanteAlias alias) {
        // TODO faire la chaîne de certificats correctement
        return new X509Certificate[]{getCertificate(alias)};
    }

    /**
     * Searches the token on every call; the result is null when no private key label matched the
     * alias.
     */
    public RSAPrivateKey getKey(IgcSanteAlias alias) {
        Map<IgcSanteAlias, RSAPrivateKey> privateKeys = _readPrivateKeys();
        return privateKeys.get(alias);
    }

    private RSAPublicKey getPublicKey(IgcSanteAlias alias) {
        Map<IgcSanteAlias, RSAPublicKey> publicKeys = _readPublicKeys();
        return publicKeys.get(alias);
    }

    /**
     * The five fixed objects are read unconditionally, and any read error aborts the whole call.
     * The numbered activity objects are read afterwards in order.
     */
    public Map<String, Map<Integer, ASN1Decoder.ASN1Entry>> readData() {
        HashMap<String, Map<Integer, ASN1Decoder.ASN1Entry>> toReturn = new HashMap<>();
        // Card Owner Id
        toReturn.put(CpsObjectNames.CPS_ID_CARD.name(), ASN1Decoder.read(findObject(CpsObjectNames.CPS_ID_CARD.name())));

        // Card Owner Information
        // - Name
        toReturn.put(CpsObjectNames.CPS_NAME_PS.name(), ASN1Decoder.read(findObject(CpsObjectNames.CPS_NAME_PS.name())));
        // - Language
        toReturn.put(CpsObjectNames.CPS_LANG_PS.name(), ASN1Decoder.read(findObject(CpsObjectNames.CPS_LANG_PS.name())));
        // - Info
        toReturn.put(CpsObjectNames.CPS_INFO_PS.name(), ASN1Decoder.read(findObject(CpsObjectNames.CPS_INFO_PS.name())));
        // - Situation
        toReturn.put(CpsObjectNames.CPS_SIT_FACT.name(), ASN1Decoder.read(findObject(CpsObjectNames.CPS_SIT_FACT.name())));

        // Stops at the first missing or unreadable activity. For example, with activities 1 and 2
        // on the card and 3 absent, two activity entries are added and the loop ends at i = 3, so
        // any later numbers are never read.
        for (int i = 1; i <= 16; ++i) {
            try {
                String name = CpsObjectNames.CPS_ACTIVITY_XY_PS.name(i);
                byte[] found = findObject(name);
                if (found != null) {
                    toReturn.put(name, ASN1Decoder.read(found));
                } else {
                    break;
                }
            } catch (CpsException e) {
                break;
            }
        }

        return toReturn;
    }

    public byte[] findObject(CpsObjectNames name) {
        return findObject(name.name());
    }

    /**
     * Shares this instance's monitor with _checkForSlotEvent, so listing slots and polling events
     * never overlap.
     */
    private synchronized Slot[] _getSlotList(boolean tokenPresent) {
        try {
            return pkcs11Module.getSlotList(tokenPresent);
        } catch (TokenException ex) {
            throw new CpsException("module can't acces to the slot list", ex);
        }
    }

    private boolean _selectedHasCard() {
        try {
            // A token error while asking for the token is treated the same as having no card.
            boolean toReturn = selectedSlot != null && selectedSlot.getToken() != null;
            log.debug("hasCard() : {}", toReturn);
            log.debug("selectedSlot : {}", selectedSlot);
            return toReturn;
        } catch (TokenException ex) {
            log.debug("hasCard() : {}", false);
            log.debug("no token found");
            return false;
        }
    }

    private boolean _isLogged() {
        try {
            // Logged in means the session is in the read-only user state, which is the only user
            // state a session opened here can reach.
            boolean toReturn = session != null && session.getSessionInfo().getState().equals(State.RO_USER_FUNCTIONS);
            log.debug("_isLogged() : {}", toReturn);
            return toReturn;
        } catch (TokenException ex) {
            return false;
        }
    }

    /**
     * Accepts both read-only states, public or user. It polls for a slot event before checking,
     * which may flip inserted and notify listeners.
     */
    private boolean _hasSession() {
        _checkForSlotEvent();
        try {
            boolean toReturn = session != null
                    && (session.getSessionInfo().getState().equals(State.RO_PUBLIC_SESSION)
                    || session.getSessionInfo().getState().equals(State.RO_USER_FUNCTIONS));
            log.debug("_hasSession() : {}", toReturn);
            return toReturn;
        } catch (TokenException ex) {
            log.debug("_hasSession() : {}", false);
            return false;
        }
    }

    private void _init(char[] pin) throws CpsException {
        // Stored before the login attempt, so even a rejected PIN becomes the one used later by
        // _restoreTheInMessSession.
        this.pin = pin;
        log.debug("_init(****)");
        try {
            if (!_isLogged()) {
                if (!_hasSession()) {
                    // If no card is found, no session is opened, and getSession below fails
                    // instead of logging in.
                    _initSession();
                }
                try {
                    log.debug("session.login(****)");
                    getSession().login(true, pin);
                } catch (PKCS11Exception ex) {
                    log.debug("Erreur login : {}", ex.getMessage(), ex);
                    try {
                        // Every session on the token is closed after a failed login, so the next
                        // attempt opens a fresh session through _initSession.
                        session.getToken().closeAllSessions();
                    } catch (NullPointerException | TokenException e) {
                        log.trace("Erreur close token");
                    }
                    // The error is classified by message text: a message containing PIN_INCORRECT
                    // gives badPin, one containing CKR_PIN_LOCKED gives pinLocked, and anything
                    // else gives readError.
                    if (ex.getMessage().contains("PIN_INCORRECT")) {
                        throw CpsExceptions.badPin(ex);
                    } else if (ex.getMessage().contains("CKR_PIN_LOCKED")) {
                        throw CpsExceptions.pinLocked(ex);
                    } else {
                        log.debug(ex.getMessage(), ex);
                        throw CpsExceptions.readError(ex.getMessage(), ex);
                    }
                }
            }
        } catch (TokenException ex) {
            throw new CpsException(String.format("Error while initialize the IAIK Wrapper session : %s", ex.getMessage()), ex);
        }

        // Listeners hear of the login only when the session state confirms it.
        if (_isLogged()) {
            _fireLoggedInEvent();
        } else {
            // still not logged
        }
    }

    /**
     * Without a selection, the first slot in list order that holds a token is taken. The result of
     * the first list call is discarded.
     */
    private void _initSession() throws TokenException {
        log.debug("_initSession()");
        if (selectedSlot == null) {
            log.debug("no reader has been selected");
            _getSlotList(true); // clean the event fifo
            log.debug("select the first available");
            for (Slot slot : _getSlotList(false)) {
                if (slot.getToken() != null) {
                    selectedSlot = slot;
                    break;
                }
            }
        }

        // No card: the flag is cleared and no session is opened, so session keeps its previous
        // value.
        if (!_selectedHasCard()) {
            inserted = false;
            return;
        }

        Token token = selectedSlot.getToken();
        log.debug("openSession on token {}", token == null ? null : token.getTokenID());
        // Serial, read-only session with no application object or notify callback.
        session = token.openSession(true, false, null, null);
        inserted = true;
    }

    /**
     * An empty RSAPrivateKey template matches every RSA private key, and up to 1024 are fetched in
     * one call. Each label is tested for authentication first, then for signature. A later key
     * that matches the same alias replaces an earlier one, and keys that match neither are
     * ignored.
     */
    private Map<IgcSanteAlias, RSAPrivateKey> _readPrivateKeys() {
        Map<IgcSanteAlias, RSAPrivateKey> privateKeys = new EnumMap<>(IgcSanteAlias.class);
        try {
            getSession().findObjectsInit(new RSAPrivateKey());
            iaik.pkcs.pkcs11.objects.Object[] privateKeyObjectList = getSession().findObjects(1024);
            for (iaik.pkcs.pkcs11.objects.Object privateKeyObject : privateKeyObjectList) {
                RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyObject;
                String labelStr = privateKey.getLabel().toString(false);
                log.debug("Label de la clé privé CPS : {}", labelStr);
                // With the case-insensitive substring rule, CPS_PRIV_SIG contains neither
                // cps_priv_aut nor aut, so it falls through to the signature test and matches sig.
                if (_hasLabelIn(labelStr, PRIVATE_AUTH_POSSIBLE_LABELS)) {
                    privateKeys.put(IgcSanteAlias.AUTHENTIFICATION, privateKey);
                    log.debug("CPS clé privé d’authentification trouvé avec le label {}.", labelStr);
                } else if (_hasLabelIn(labelStr, PRIVATE_SIGN_POSSIBLE_LABELS)) {
                    privateKeys.put(IgcSanteAlias.SIGNATURE, privateKey);
                    log.debug("CPS clé privé de signature trouvé avec le label {}.", labelStr);
                }
            }

            getSession().findObjectsFinal();
            return privateKeys;
        } catch (TokenException ex) {
            throw new CpsException(String.format("Error while reading keys in session : %s", ex.getMessage()), ex);
        }
    }

    /**
     * Same search and label rules as the private keys, with the public-key label lists.
     */
    private Map<IgcSanteAlias, RSAPublicKey> _readPublicKeys() {
        Map<IgcSanteAlias, RSAPublicKey> publicKeys = new EnumMap<>(IgcSanteAlias.class);
        try {
            getSession().findObjectsInit(new RSAPublicKey());
            iaik.pkcs.pkcs11.objects.Object[] publicKeyObjectList = getSession().findObjects(1024);
            for (iaik.pkcs.pkcs11.objects.Object publicKeyObject : publicKeyObjectList) {
                RSAPublicKey publicKey = (RSAPublicKey) publicKeyObject;
                String label = publicKey.getLabel().toString(false);
                log.debug("Label de la clé publique CPS : {}", label);
                if (_hasLabelIn(label, PUBLIC_AUTH_POSSIBLE_LABELS)) {
                    publicKeys.put(IgcSanteAlias.AUTHENTIFICATION, publicKey);
                    log.debug("CPS clé public d'authentification trouvé avec le label {}.", label);
                } else if (_hasLabelIn(label, PUBLIC_SIGN_POSSIBLE_LABELS)) {
                    publicKeys.put(IgcSanteAlias.SIGNATURE, publicKey);
                    log.debug("CPS clé public de signature trouvé avec le label {}.", label);
                }
            }
            getSession().findObjectsFinal();
            return publicKeys;
        } catch (TokenException ex) {
            throw new CpsException(String.format("Error while reading keys in session : %s", ex.getMessage()), ex);
        }
    }

    private Map<IgcSanteAlias, X509Certificate> _readCertificates() throws CpsException {
        log.debug("_readCertificates()");
        Map<IgcSanteAlias, X509Certificate> certificates = new EnumMap<>(IgcSanteAlias.class);
        try {
            X509PublicKeyCertificate template = new X509PublicKeyCertificate();
            getSession().findObjectsInit(template);
            // Fetches at most two certificate objects, so any further certificates on the card are
            // never examined.
            Object[] certs = getSession().findObjects(2);
            if (certs == null) {
                throw CpsExceptions.readError("La carte ne contient pas de certificats.");
            }

            // Objects of other classes are skipped. Each certificate is parsed from its DER value
            // before its label is checked, so an unparsable certificate fails the whole read even
            // if its label matches nothing.
            Arrays.stream(certs).forEach(object -> {
                if (object instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate certificate = (X509PublicKeyCertificate) object;
                    try {
                        byte[] encodedCertificate = certificate.getValue().getByteArrayValue();
                        Certificate generatedCertificate = this.x509CertificateFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));
                        String label = certificate.getLabel().toString();
                        log.debug("Label du certificat CPS : {}", label);

                        // For example, a label CPS Signature lowercases to cps signature, which
                        // contains none of the authentication words but does contain signature, so
                        // it maps to SIGNATURE.
                        if (_hasLabelIn(label, CERT_AUTH_POSSIBLE_LABELS)) {
                            certificates.put(IgcSanteAlias.AUTHENTIFICATION, (X509Certificate) generatedCertificate);
                            log.debug("CPS certificat d'Authentification trouvé.");
                        } else if (_hasLabelIn(label, CERT_SIGN_POSSIBLE_LABELS)) {
                            certificates.put(IgcSanteAlias.SIGNATURE, (X509Certificate) generatedCertificate);
                            log.debug("CPS certificat de signature trouvé.");
                        }
                    } catch (CertificateException ex) {
                        throw CpsExceptions.readError("Erreur lors de la récupération des certificats.", ex);
                    }
                }
            });

            return certificates;
        } catch (TokenException ex) {
            throw CpsExceptions.readError("Erreur lors de la récupération des certificats", ex);
        } finally {
            // The search is ended whatever happened, so that the next one can start.
            try {
                getSession().findObjectsFinal();
            } catch (TokenException e) {
                // NOP
            }
        }
    }

    /**
     * Label fragments matched case-insensitively as substrings; because the authentication lists
     * are tried first, a label containing both an authentication fragment and a signature fragment
     * maps to authentication.
     */
    private static final String[] PRIVATE_AUTH_POSSIBLE_LABELS = {"CPS_PRIV_AUT", "AUT"};
    private static final String[] PRIVATE_SIGN_POSSIBLE_LABELS = {"CPS_PRIV_SIG", "SIG"};
    private static final String[] CERT_AUTH_POSSIBLE_LABELS = {"Authentification", "Authentication", "Auth"};
    private static final String[] CERT_SIGN_POSSIBLE_LABELS = {"Signature", "Sig"};
    private static final String[] PUBLIC_AUTH_POSSIBLE_LABELS = {"Authentification", "Authentication", "Auth"};
    private static final String[] PUBLIC_SIGN_POSSIBLE_LABELS = {"Signature", "Sig"};

    /**
     * For example, CPS_PRIV_AUT against PRIVATE_AUTH_POSSIBLE_LABELS lowercases to cps_priv_aut,
     * which contains cps_priv_aut, so the result is true; order within the list does not matter.
     */
    private static boolean _hasLabelIn(String labelStr, String[] possibleLabels) {
        return Stream.of(possibleLabels).anyMatch(possible -> labelStr.toLowerCase().contains(possible.toLowerCase()));
    }

    /**
     * Looks up data objects whose label equals the given text, fetches at most one and returns its
     * value, or null if there is none. On a PKCS#11 failure the session is rebuilt before
     * readError is thrown. The finally block then ends the search on whichever session is current,
     * ignoring errors.
     */
    public byte[] findObject(final String label) throws CpsException {
        try {
            Data template = new Data();
            template.getLabel().setCharArrayValue(label.toCharArray());
            getSession().findObjectsInit(template);
            Object[] objects = getSession().findObjects(1);

            return objects.length == 0 ? null : ((Data) objects[0]).getValue().getByteArrayValue();
        } catch (TokenException ex) {
            if (ex instanceof PKCS11Exception) {
                _restoreTheInMessSession();
            }

            throw CpsExceptions.readError(ex);
        } finally {
            try {
                getSession().findObjectsFinal();
            } catch (TokenException e) {
                // NOP
            }
        }
    }

    /**
     * This blocks without waiting, so a call that finds no event throws and is swallowed. An
     * event on the selected slot toggles inserted and notifies listeners.
     */
    private synchronized void _checkForSlotEvent() {
        try {
            Slot slotEvent = pkcs11Module.waitForSlotEvent(true, null);
            // An event on any other slot is consumed here and dropped without notification, so
            // waitForSlotEvent will not see it later.
            if (slotEvent.equals(selectedSlot)) {
                _fireEvent();
            }
        } catch (TokenException ex) {
            assert ex.getMessage().equals("CKR_NO_EVENT");
        }
    }

    /**
     * Called only from _init, once the session state confirms the login.
     */
    private void _fireLoggedInEvent() {
        log.debug("_fireLoggedInEvent()");
        listeners.forEach(CpsListener::onLoggedIn);
    }

    /**
     * Each call alternates the notification: with inserted false, an event makes it true and sends
     * onInsert, and the next event sends onDislodge.
     */
    private void _fireEvent() {
        inserted = !inserted;
        if (inserted) {
            listeners.forEach(CpsListener::onInsert);
        } else {
            listeners.forEach(CpsListener::onDislodge);
        }
    }

    /**
     * The single access point to the session, which fails with UninitializedException until
     * _initSession or a restore has opened one.
     */
    private Session getSession() {
        if (session == null) {
            throw new UninitializedException();
        }
        return session;
    }
}
