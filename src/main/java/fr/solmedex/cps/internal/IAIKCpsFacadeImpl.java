package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;
import fr.solmedex.cps.CpsListener;
import fr.solmedex.cps.CpsObjectNames;
import fr.solmedex.cps.CpsOperationProviderSpi;
import fr.solmedex.cps.Errors;
import fr.solmedex.cps.IgcSanteAlias;
import fr.solmedex.cps.PinProvider;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class use to bridge IAIK Provider
 */
public abstract class IAIKCpsFacadeImpl {

    private static final Logger log = LoggerFactory.getLogger(IAIKCpsFacadeImpl.class);
    // Fields
    /**
     * The x509 certificate Factory
     */
    private CertificateFactory x509CertificateFactory;
    /**
     * The listeners
     */
    private Set<CpsListener> listeners = new HashSet<>();
    /**
     * The pkcs11 Module
     */
    private iaik.pkcs.pkcs11.Module pkcs11Module;
    /**
     * The session
     */
    private Session session;
    /**
     * The current slot selected
     */
    private Slot selectedSlot;
    /**
     * Has card inserted
     */
    private boolean inserted = false;
    /**
     * The pin provider
     */
    private PinProvider pinProvider;
    /**
     * The current pin obtained from the pinProvider
     */
    private char[] pin;
    /**
     * The map of certificates by alias
     */
    private Map<IgcSanteAlias, X509Certificate> certificates = new EnumMap<>(IgcSanteAlias.class);
    /**
     * The map of private keys by alias
     */
    private Map<IgcSanteAlias, RSAPrivateKey> privateKeys = new EnumMap<>(IgcSanteAlias.class);
    /**
     * The map of public keys by alias
     */
    private Map<IgcSanteAlias, RSAPublicKey> publicKeys = new EnumMap<>(IgcSanteAlias.class);

    /**
     * 
     * Constructeur
     * 
     * @param module
     *            le fichier du module du driver de la carte.
     */
    public IAIKCpsFacadeImpl(String module) {
        try {
            log.debug("Load module : " + module);
            // Loading and initializing share one handler, so a failed load and an
            // already-initialized module both land in the catch below.
            pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(module);
            pkcs11Module.initialize(null);
        } catch (IOException | TokenException ex) {
            // Only the exact message string is tolerated; any other failure, or a null message,
            // aborts construction of the facade.
            if (!ex.getMessage().equals("CKR_CRYPTOKI_ALREADY_INITIALIZED"))
                throw new ModuleNotFoundException(module, ex);
            else
                // Do nothing because already initialized
                log.info("Module already initialized");
        }

        try {
            // Built once here and reused by every certificate read; failing here makes the
            // instance unusable.
            x509CertificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException ex) {
            throw new CpsException("Erreur lors de l'initiatialisation des certificats X509.", ex);
        }
    }

    /**
     * Listen for slot events (insert or dislodge)
     * 
     * @return true if event is on the selected slot
     */
    public boolean waitForSlotEvent() {
        Slot slot;
        // Events on slots other than the selected one are skipped; the loop ends on an event for
        // the selected slot or a null slot.
        do {
            try {
                slot = pkcs11Module.waitForSlotEvent(false, null);
            } catch (TokenException e) {
                // A failed wait reports false and fires no listener event.
                return false;
            }
        } while (slot != null && !slot.equals(selectedSlot));
        // Fired on every exit through this line, including a null slot, and it toggles the
        // inserted flag rather than reading the card state.
        this._fireEvent();
        return slot != null;
    }

    /**
     * Return the available readers
     *
     * @return The list of available readers
     */
    public List<CardReaderInfo> getAvailableReaders() {
        log.debug("getAvailableReaders()");
        try {
            final Slot[] result = this._getSlotList(false);
            List<CardReaderInfo> toReturn = new ArrayList<>();
            for (Slot slot : result) {
                CardReaderInfo readerInfo = new CardReaderInfo();
                readerInfo.setId(slot.getSlotID());
                // Slot descriptions are fixed-width and space padded, hence the trim.
                readerInfo.setName(slot.getSlotInfo().getSlotDescription().trim());
                // Presence is judged by whether the slot returns a token, so one call per reader
                // may touch the card.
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
     * Select the reader by its id
     * 
     * @param id
     *            the reader's id
     */
    public void selectReader(final Long id) {
        log.debug("selectReader({})", id);
        final Slot[] slots = this._getSlotList(false);
        // Select given reader
        selectedSlot = Stream
                .of(slots)
                .filter((Slot slot) -> id == slot.getSlotID())
                .findFirst()
                .orElseThrow(ReaderNotFoundException::new);
    }

    /**
     * Return the selected reader id
     *
     * @return the selected reader id or null if isn't any card reader selected
     */
    public Long getSelectedReader() {
        Long toReturn = this.selectedSlot == null ? null : this.selectedSlot.getSlotID();
        log.debug("getSelectedReader() : {}", toReturn);
        return toReturn;
    }

    /**
     * Add a cpsListener on the current facade instance
     * 
     * @param listener
     *            the listener
     */
    public void addListener(CpsListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Set the pinProvider
     *
     * @param pinProvider
     *            the pin provider
     */
    public void setPinProvider(PinProvider pinProvider) {
        this.pinProvider = pinProvider;
    }

    /**
     * Initialisation of the session
     *
     * @param pinProvider
     *            the CPS proxyPinProvider
     * @throws CpsException
     *             Une exception si un problème à lieu
     */
    public void init(PinProvider pinProvider) {
        // A null provider fails on this line, before any reader is looked up.
        log.debug("init with pinProvider : {}", pinProvider.getClass().getName());
        this.pinProvider = pinProvider;
        if (getAvailableReaders().isEmpty()) {
            this.pinProvider.showError(Errors.NO_READER.getMessage());
        } else {
            final char[] pin = this.pinProvider.getPin();

            // A null or empty pin leaves the session unopened and reports nothing to the provider.
            if (pin != null && pin.length != 0)
                this._init(pin);
        }
    }

    /**
     * Set the pin and initialise the session
     * 
     * @param pin
     *            The account pin
     */
    public void setPin(char[] pin) {
        log.debug("setPin(****)");
        // Delegates directly to _init, so every stored key and certificate is cleared even when
        // login then fails.
        this._init(pin);
    }

    /**
     * Sign a message
     * 
     * @param alias
     *            the alias of the desired certificate
     * @param data
     *            the data to sign
     * @param algorithm
     * @return the signed message
     */
    public byte[] sign(IgcSanteAlias alias, byte[] data, final CpsOperationProviderSpi.SupportedAlgorithm algorithm) {

        // A null algorithm is accepted and treated like SHA256WithRSA.
        if (algorithm != null && !CpsOperationProviderSpi.SupportedAlgorithm.SHA256WithRSA.equals(algorithm)) {
            throw new CpsException(algorithm + " not supported");
        }
        try {
            RSAPrivateKey key = this.getKey(alias);
            byte[] toSign = data;
            Mechanism mechanism = null;

            switch (alias) {
                // cas de l'authentification
                case AUTHENTIFICATION: {

                    // Hachage du message à envoyer suivi de l'encodage de la représentation ASN.1 du résultat.
                    final byte[] sha256Digest = MessageDigest.getInstance("SHA-256").digest(data);
                    toSign = ASN1Encoder.derEncode(sha256Digest);
                    mechanism = Mechanism.RSA_PKCS;
                    break;
                }
                // cas de la signature des documents
                case SIGNATURE: {
                    mechanism = Mechanism.SHA256_RSA_PKCS;
                    break;
                }
                // Any other alias leaves the mechanism null, and the failure then comes from
                // signInit.
                default:
                    break;
            }
            // All three calls must go to the same session; a session replaced in between would
            // break the sign sequence.
            this.getSession().signInit(mechanism, key);
            this.getSession().signUpdate(toSign);
            return this.getSession().signFinal();
        } catch (final Exception ex) {
            throw new CpsException(ex.getMessage(), ex);
        } finally {
            // Runs on success and failure alike, so every signature costs a close, a reopen and a
            // login with the stored pin.
            this._restoreTheInMessSession();
        }
    }

    /**
     * Verify a message signature
     * 
     * @param alias
     *            the alias of the desired certificate
     * @param data
     *            the data
     * @param signature
     *            the signature
     * @param algorithm
     *            the algorithm used to sign the message
     * @return true if ok false else
     */
    public boolean verify(IgcSanteAlias alias, byte[] data, byte[] signature,
            final CpsOperationProviderSpi.SupportedAlgorithm algorithm) {
        // As in sign, a null algorithm is accepted as the default.
        if (algorithm != null && !CpsOperationProviderSpi.SupportedAlgorithm.SHA256WithRSA.equals(algorithm)) {
            throw new CpsException(algorithm + " not supported");
        }
        try {
            RSAPublicKey key = this.getPublicKey(alias);
            Mechanism mechanism = null;
            switch (alias) {
                // cas de l'authentification
                case AUTHENTIFICATION: {

                    throw new UnsupportedOperationException("Not supported yet");
                }
                // cas de la signature des documents
                case SIGNATURE: {
                    mechanism = Mechanism.SHA256_RSA_PKCS;
                    break;
                }
                default:
                    break;
            }
            this.getSession().verifyInit(mechanism, key);
            this.getSession().verify(data, signature);
            return true;
        } catch (final Exception ex) {
            // A signature that doesn't match the data (CKR_SIGNATURE_INVALID or
            // CKR_SIGNATURE_LEN_RANGE) gives false.
            if (ex instanceof PKCS11Exception && ex.getMessage().contains("CKR_SIGNATURE_")) {
                return false;
            }
            throw new CpsException(ex.getMessage(), ex);
        } finally {
            this._restoreTheInMessSession();
        }

    }

    /**
     * Closes the session, then opens a new one and logs in again with the current pin
     */
    private void _restoreTheInMessSession() {
        try {
            // Order matters: close, reopen on the selected slot, then log in with the pin kept by
            // _init. A null selected slot or pin fails here outside the TokenException catch.
            this.getSession().closeSession();
            this.session = this.selectedSlot.getToken().openSession(true, false, null, null);
            this.getSession().login(true, this.pin);
        } catch (TokenException e) {
            // Failure is only logged, so the next call may meet a closed or logged-out session.
            log.error("Impossible de restaurer la session :\u00a0{}", e.getMessage());
        }
    }

    /**
     * Logout the session
     * 
     */
    public void close() {
        log.debug("close");
        try {
            // Only logs out; the session object stays set and is not closed.
            if (session != null)
                getSession().logout();
        } catch (TokenException ex) {
            log.warn("Error while logging out the session.");
        }
    }

    /**
     * Is there any card availables
     *
     * @return true is a card is present, false else
     */
    public boolean isAvailable() {
        final boolean toReturn = this._getSlotList(true).length > 0;
        // Consumes any pending slot event as a side effect, so it can fire insert or dislodge
        // listeners.
        this._checkForSlotEvent();
        return toReturn;
    }

    /**
     * Return true is the session is opened with a cardPin
     *
     * @return true is the session is opened with a cardPin
     */
    public boolean isLogged() {
        // _hasSession runs first and may fire slot events before the login state is read.
        return this._hasSession() && this._isLogged();
    }

    /**
     * Get the certificat by its alias
     *
     * @param alias
     *            the alias
     * @return a certificate or null if isn't any certificate for
     *         the given alias
     */
    public X509Certificate getCertificate(IgcSanteAlias alias) {
        // Caches lazily; a missing alias triggers a full reread of the card on every call.
        if (this.certificates.get(alias) == null) {
            this._readCertificates();
        }

        return this.certificates.get(alias);
    }

    public X509Certificate[] getCertificationChain(IgcSanteAlias alias) {
        // The chain holds only the end certificate, and the single element is null when the alias
        // is absent.
        return new X509Certificate[] { getCertificate(alias) };
    }

    public RSAPrivateKey getKey(IgcSanteAlias alias) {
        // Same lazy reread rule as certificates; entries only go away through clearCpsDatas.
        if (this.privateKeys.get(alias) == null) {
            this._readPrivateKeys();
        }

        return this.privateKeys.get(alias);
    }

    /**
     * Clear all cps datas
     **/
    public void clearCpsDatas() {
        this.privateKeys.clear();
        this.publicKeys.clear();
        this.certificates.clear();
    }

    private RSAPublicKey getPublicKey(IgcSanteAlias alias) {
        if (this.publicKeys.get(alias) == null) {
            this._readPublicKeys();
        }

        return this.publicKeys.get(alias);
    }

    /**
     * 
     * @param name
     *            object name
     * @return object content if found
     */
    public Optional<byte[]> findObject(CpsObjectNames name) {
        return this.findObject(name.name());
    }

    /**
     * Return the slots
     *
     * @param tokenPresent
     *            true to list only the slots with a token present, false to list all slots
     * @return array of slots
     */
    private synchronized Slot[] _getSlotList(boolean tokenPresent) {
        try {
            // Synchronized so concurrent callers do not query the module slot list at the same
            // time.
            return pkcs11Module.getSlotList(tokenPresent);
        } catch (TokenException ex) {
            throw new CpsException("module can't acces to the slot list", ex);
        }
    }

    /**
     * True when a card is selected and inserted
     *
     * @return true when a card is selected and inserted
     */
    private boolean _selectedHasCard() {
        try {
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

    /**
     * Return true if the session is logged with a user authenticated by its
     * cardPin
     *
     * @return true if the session is logged with a user authenticated by its
     *         cardPin
     */
    private boolean _isLogged() {
        try {
            // Only a read-only user session counts as logged in; a read-write session would report
            // false.
            final boolean toReturn = this.session != null
                    && this.session.getSessionInfo().getState().equals(State.RO_USER_FUNCTIONS);

            log.debug("_isLogged() : {}", toReturn);
            return toReturn;
        } catch (TokenException ex) {
            return false;
        }
    }

    /**
     * Return true if a session is opened. In that case this session is either
     * logged or not.
     *
     * @return true if a session is opened
     */
    private boolean _hasSession() {
        this._checkForSlotEvent();
        try {
            final boolean toReturn = this.session != null
                    && (this.session.getSessionInfo().getState().equals(State.RO_PUBLIC_SESSION)
                            || this.session.getSessionInfo().getState().equals(State.RO_USER_FUNCTIONS));

            log.debug("_hasSession() : {}", toReturn);
            return toReturn;
        } catch (TokenException ex) {
            log.debug("_hasSession() : {}", false);
            return false;
        }
    }

    /**
     * Initialisation of the session and the certificates if needed
     * 
     * @param cardPin
     *            The account cardPin
     * @throws CpsException
     *             Une exception si un problème à lieu
     */
    private void _init(char[] cardPin) throws CpsException {
        // The pin is stored before login succeeds, so later session restores reuse it even when it
        // was wrong.
        this.pin = cardPin;
        log.debug("_init(****)");
        // Cached keys and certificates are dropped up front so a new card or pin never sees data
        // read before.
        this.clearCpsDatas();
        try {
            // creation d'une session si une carte est present
            if (!_isLogged()) {
                if (!_hasSession()) {
                    this._initSession();
                }
                try {
                    log.debug("session.login(****)");
                    this.getSession().login(true, cardPin);
                } catch (PKCS11Exception ex) {
                    // Matching uses substrings of the wrapper message, so the error code names
                    // must stay in the text.
                    if (ex.getMessage().contains("PIN_INCORRECT")) {
                        this.pinProvider.showError(Errors.PIN_ERROR.getMessage());
                        return;
                    }

                    if (ex.getMessage().contains("CKR_PIN_LOCKED")) {
                        this.pinProvider.showError(Errors.PIN_LOCKED_ERROR.getMessage());
                        return;
                    }

                    if (ex.getMessage().contains("CKR_USER_ALREADY_LOGGED_IN")) {
                        // probably a common error, only logged
                        log.warn(ex.getMessage(), ex);
                        // Returns before the logged-in event, so listeners are not notified in
                        // this case.
                        return;
                    }

                    this.pinProvider.showError(ex.getMessage());
                    log.debug(ex.getMessage(), ex);
                    return;
                }
            }
        } catch (TokenException ex) {
            throw new CpsException(
                    String.format("Error while initialize the IAIK Wrapper session : %s", ex.getMessage()), ex);
        }

        // Rechecked because the handlers above return silently and the session may be absent when
        // no card was found.
        if (this._isLogged()) {
            this._fireLoggedInEvent();
        }
    }

    /**
     * Get available readers and open a session if a card is found
     * 
     * @throws TokenException
     *             if a problem append during the token manipulation
     */
    private void _initSession() throws TokenException {
        log.debug("_initSession()");
        // get token
        if (this.selectedSlot == null) {
            log.debug("no reader has been selected");
            // The result is discarded; the loop below scans every slot for a token.
            this._getSlotList(true);
            log.debug("select the first available");
            for (Slot slot : this._getSlotList(false))
                if (slot.getToken() != null) {
                    this.selectedSlot = slot;
                    break;
                }

        }

        if (!this._selectedHasCard()) {
            this.inserted = false;
            this.pinProvider.showError(Errors.NO_CARD.getMessage());
            return;
        }

        // open session
        Token token = selectedSlot.getToken();
        log.debug("openSession on token {}", token == null ? null : token.getTokenID());
        // Opened read-only and serial, matching the RO states checked by _isLogged and
        // _hasSession.
        this.session = token.openSession(true, false, null, null);

        this.inserted = true;
    }

    /**
     * Read private keys in the already opened session
     */
    private void _readPrivateKeys() {
        try {
            // prépare l'objet clé pour la recherche
            this.getSession().findObjectsInit(new RSAPrivateKey());
            // Reads at most 1024 keys; on several matches the last key with a matching label wins
            // for each alias.
            Object[] privateKeyObjectList = this.getSession().findObjects(1024);

            for (Object privateKeyObject : privateKeyObjectList) {
                RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyObject;
                // Labels are matched in lower case by substring, e.g. "CPS_PRIV_AUT" contains
                // "aut", so the short entries also match longer labels.
                String labelStr = privateKey.getLabel().toString(false);
                log.debug("Label de la clé privé CPS : {}", labelStr);
                // on test le label de la clé
                if (_hasLabelIn(labelStr, PRIVATE_AUTH_POSSIBLE_LABELS)) {
                    // pour l'authentification
                    privateKeys.put(IgcSanteAlias.AUTHENTIFICATION, privateKey);
                    log.debug("CPS clé privé d’authentification trouvé avec le label {}.", labelStr);
                } else if (_hasLabelIn(labelStr, PRIVATE_SIGN_POSSIBLE_LABELS)) {
                    // pour la signature
                    privateKeys.put(IgcSanteAlias.SIGNATURE, privateKey);
                    log.debug("CPS clé privé de signature trouvé avec le label {}.", labelStr);
                }
            }

            this.getSession().findObjectsFinal();
        } catch (TokenException ex) {
            throw new CpsException(String.format("Error while reading keys in session : %s", ex.getMessage()), ex);
        }
    }

    /**
     * Read public keys in the already opened session
     */
    private void _readPublicKeys() {
        try {
            // prépare l'objet clé pour la recherche
            this.getSession().findObjectsInit(new RSAPublicKey());
            Object[] publicKeyObjectList = this.getSession().findObjects(1024);

            for (Object publicKeyObject : publicKeyObjectList) {
                RSAPublicKey publicKey = (RSAPublicKey) publicKeyObject;
                String label = publicKey.getLabel().toString(false);
                log.debug("Label de la clé publique CPS : {}", label);
                // on test le label de la clé
                if (_hasLabelIn(label, PUBLIC_AUTH_POSSIBLE_LABELS)) {
                    // pour l'authentification
                    publicKeys.put(IgcSanteAlias.AUTHENTIFICATION, publicKey);
                    log.debug("CPS clé public d'authentification trouvé avec le label {}.", label);
                } else if (_hasLabelIn(label, PUBLIC_SIGN_POSSIBLE_LABELS)) {
                    // pour la signature
                    publicKeys.put(IgcSanteAlias.SIGNATURE, publicKey);
                    log.debug("CPS clé public de signature trouvé avec le label {}.", label);
                }
            }

            this.getSession().findObjectsFinal();
        } catch (TokenException ex) {
            throw new CpsException(String.format("Error while reading keys in session : %s", ex.getMessage()), ex);
        }
    }

    /**
     * Récupération ou mise à jour des certificats de la carte.
     *
     * @throws CpsException
     *             Une exception si un problème à lieu
     */
    private void _readCertificates() throws CpsException {
        log.debug("_readCertificates()");
        // Récupère les certificats sur la carte et les déchiffre
        try {
            final X509PublicKeyCertificate template = new X509PublicKeyCertificate();
            this.getSession().findObjectsInit(template);
            // Only the first two certificates are read; a card holding more leaves the rest
            // unseen.
            Object[] certs = getSession().findObjects(2);
            if (certs == null) {
                throw new CpsException("La carte ne contient pas de certificats.");
            }
            Arrays.stream(certs).forEach(object -> {
                if (object instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate certificate = (X509PublicKeyCertificate) object;
                    try {
                        byte[] encodedCertificate = certificate.getValue().getByteArrayValue();
                        Certificate generatedCertificate = x509CertificateFactory
                                .generateCertificate(new ByteArrayInputStream(encodedCertificate));
                        // Unlike the key readers this uses plain toString, so the matched text can
                        // differ in form from the key labels.
                        String label = certificate.getLabel().toString();
                        log.debug("Label du certificat CPS : {}", label);
                        // on test le label du certificat
                        if (_hasLabelIn(label, CERT_AUTH_POSSIBLE_LABELS)) {
                            // pour l'authentification
                            certificates.put(IgcSanteAlias.AUTHENTIFICATION, (X509Certificate) generatedCertificate);
                            log.debug("CPS certificat d'Authentification trouvé.");
                        } else if (_hasLabelIn(label, CERT_SIGN_POSSIBLE_LABELS)) {
                            // et pour la signature
                            certificates.put(IgcSanteAlias.SIGNATURE, (X509Certificate) generatedCertificate);
                            log.debug("CPS certificat de signature trouvé.");
                        }
                    } catch (CertificateException ex) {
                        throw new CpsException("Erreur lors de la récupération des certificats.", ex);
                    }
                }
            });
        } catch (TokenException ex) {
            throw new CpsException("Erreur lors de la récupération des certificats", ex);
        } finally {
            // The search is ended whatever happened, so that the next one can start.
            try {
                getSession().findObjectsFinal();
            } catch (TokenException e) {
                // Do nothin'
            }
        }
    }

    private static final String[] PRIVATE_AUTH_POSSIBLE_LABELS = new String[] { "CPS_PRIV_AUT", "AUT" };
    private static final String[] PRIVATE_SIGN_POSSIBLE_LABELS = new String[] { "CPS_PRIV_SIG", "SIG" };
    private static final String[] CERT_AUTH_POSSIBLE_LABELS = new String[] { "Authentification", "Authentication",
            "Auth" };
    private static final String[] CERT_SIGN_POSSIBLE_LABELS = new String[] { "Signature", "Sig" };
    private static final String[] PUBLIC_AUTH_POSSIBLE_LABELS = new String[] { "Authentification", "Authentication",
            "Auth" };
    private static final String[] PUBLIC_SIGN_POSSIBLE_LABELS = new String[] { "Signature", "Sig" };

    private static boolean _hasLabelIn(String labelStr, String[] possibleLabels) {
        return Stream.of(possibleLabels)
                // verifie si correspond à un des labels possibles
                .anyMatch(possible -> labelStr.toLowerCase().contains(possible.toLowerCase()));
    }

    /**
     * Find an object by Label
     * 
     * @param label
     *            the object label
     * @return the object content
     */
    public synchronized Optional<byte[]> findObject(final String label) throws CpsException {
        try {
            Data template = new Data();
            template.getLabel().setCharArrayValue(label.toCharArray());
            getSession().findObjectsInit(template);
            final Object[] objects = getSession().findObjects(1);
            // Only the first matching Data object is returned, even if several share the label.
            return objects.length == 0
                    ? Optional.empty()
                    : Optional.of(((Data) objects[0]).getValue().getByteArrayValue());
        } catch (TokenException ex) {
            // Si la session est morte il faut la restaurer
            if (ex instanceof PKCS11Exception)
                _restoreTheInMessSession();

            throw new CpsException("Erreur lors de la lecture des informations sur la carte CPx", ex);
        } finally {
            try {
                // Runs even after the restore above, so it may end a search that was never
                // started; that error is ignored.
                getSession().findObjectsFinal();
            } catch (TokenException e) {
                // Do nothin'
            }
        }
    }

    /**
     * Check for slot event and fire the event if we need to
     */
    private synchronized void _checkForSlotEvent() {
        try {
            // Non-blocking poll; a null result would throw NullPointerException, which the
            // TokenException catch does not cover.
            final Slot slotEvent = this.pkcs11Module.waitForSlotEvent(true, null);
            if (slotEvent.equals(selectedSlot))
                this._fireEvent();
        } catch (TokenException ex) {
            // Asserts only run with assertions enabled; otherwise any token error is ignored
            // silently.
            assert ex.getMessage().equals("CKR_NO_EVENT");
        }
    }

    /**
     * call java events when user is logged in
     */
    private void _fireLoggedInEvent() {
        log.debug("_fireLoggedInEvent()");
        this.listeners.forEach(CpsListener::onLoggedIn);
    }

    /**
     * Fire an event
     */
    private void _fireEvent() {
        // Insertion state is toggled rather than read from the slot, so one missed event inverts
        // every later notification.
        this.inserted = !this.inserted;

        if (this.inserted)
            this.listeners.forEach(CpsListener::onInsert);
        else
            this.listeners.forEach(CpsListener::onDislodge);
    }

    private Session getSession() {
        // Every card operation passes through here and fails fast until _initSession has opened a
        // session.
        if (session == null)
            throw new UninitializedException();
        return session;
    }

}
