/*
 * Adapts a card wrapper to the CpsFacade interface: reader listing, card data, certificates and
 * signatures all go through the wrapper. Reading card data, fetching a certificate and signing
 * recover from a CpsException by asking the PinProvider for a new PIN, reopening the session on
 * the stored reader and retrying once. The reader chosen in selectReader is only applied when
 * setPin or a re-login runs, so it must be selected first. Most methods are synchronized because
 * they share the wrapper session and the retry counter.
 */
package fr.solmedex.cps;

import fr.solmedex.cps.asn1.ASN1toCpsConverter;
import fr.solmedex.cps.internal.IaikCpsWrapper;
import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;
import fr.solmedex.cps.security.CpsPrivateKey;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IaikCpsFacade implements CpsFacade {

    private static final Logger log = LoggerFactory.getLogger(IaikCpsFacade.class);

    private final IaikCpsWrapper cpsWrapper;
    private final PinProvider pinProvider;

    /**
     * Stays null until selectReader is called, and is passed to the wrapper unchanged on setPin
     * and on every re-login.
     */
    private Long readerSelected;

    /**
     * Counts consecutive failed attempts within one _login recursion, and is reset to 0 on success
     * or once the limit is hit.
     */
    private int nbRetry = 0;

    /**
     * The check runs before the increment, so failures at counts 0 to 9 retry and a failure at
     * count 10 is thrown, which allows up to 11 PIN prompts in one recovery.
     */
    private static final int NB_MAX_RETRY = 10;

    public IaikCpsFacade(final String module, final PinProvider pinProvider) {
        cpsWrapper = new IaikCpsWrapper(module) {
        };
        this.pinProvider = pinProvider;
    }

    public synchronized void close() {
        cpsWrapper.close();
    }

    @Override
    public List<CardReaderInfo> getAvailableReaders() {
        return cpsWrapper.getAvailableReaders();
    }

    @Override
    public void selectReader(final Long cardReaderId) {
        this.readerSelected = cardReaderId;
    }

    @Override
    public synchronized boolean isAvailable() {
        // Returns true when any listed reader holds a card, whichever reader is selected.
        return cpsWrapper.getAvailableReaders().stream().anyMatch(CardReaderInfo::isCardPresent);
    }

    public synchronized boolean isLogged() {
        return cpsWrapper.isLogged();
    }

    public synchronized X509Certificate[] getCertificationChain(final IgcSanteAlias alias) {
        // The chain holds only the end certificate, fetched with getCertificate's single retry
        // after re-login.
        return new X509Certificate[]{getCertificate(alias)};
    }

    public synchronized PrivateKey getPrivateKey(final IgcSanteAlias alias) {
        // Only the alias is stored here, so the card is not accessed.
        return new CpsPrivateKey(alias);
    }

    public synchronized byte[] findObject(final String cpsObjectName) {
        return cpsWrapper.findObject(cpsObjectName);
    }

    public synchronized CpsCardInfo readInfo(final boolean withActivitySelected) {
        final CpsCardInfo cardInfo = readInfo();
        // readInfo() may already have prompted for a PIN to get this data.
        final int nbActivities = cardInfo.getActivitiesPs().size();

        // Without a prompt, a single activity gets index 0, and zero or several activities get -1.
        if (withActivitySelected && nbActivities > 1 && pinProvider instanceof PinProvider.WithSelectActivity) {
            final int selectedActivity = ((PinProvider.WithSelectActivity) pinProvider).selectActivity(cardInfo.getActivitiesPs());
            // The session can end while the prompt is open, so a selection is never attached once
            // the wrapper reports it is not logged in.
            if (!cpsWrapper.isLogged()) {
                throw CpsExceptions.sessionClosed();
            }
            cardInfo.setSelectedActivity(selectedActivity);
        } else {
            cardInfo.setSelectedActivity(nbActivities == 1 ? 0 : -1);
        }

        return cardInfo;
    }

    @Override
    public void addListener(CpsListener listener) {

    }

    public PinProvider getPinProvider() {
        return pinProvider;
    }

    public synchronized void setPin(final char[] pin) {
        // Applies the stored reader just before the PIN, the same order _login uses.
        cpsWrapper.selectReader(readerSelected);
        cpsWrapper.setPin(pin);
    }

    public synchronized X509Certificate getCertificate(final IgcSanteAlias alias) {
        try {
            return cpsWrapper.getCertificate(alias);
        } catch (CpsException exception) {
            // After a re-login the call is retried once; a second CpsException propagates to the
            // caller.
            _login(exception);
            return cpsWrapper.getCertificate(alias);
        }
    }

    public synchronized byte[] sign(final IgcSanteAlias alias, final byte[] data, final CpsOperationProviderSpi.SupportedAlgorithm algorithm) {
        try {
            return cpsWrapper.sign(alias, data, algorithm);
        } catch (CpsException exception) {
            // As in getCertificate, the retry after re-login is a single direct call; a second
            // CpsException propagates to the caller.
            _login(exception);
            return cpsWrapper.sign(alias, data, algorithm);
        }
    }

    public synchronized CpsCardInfo readInfo() {
        try {
            return ASN1toCpsConverter.convert(cpsWrapper.readData());
        } catch (CpsException exception) {
            _login(exception);
            return ASN1toCpsConverter.convert(cpsWrapper.readData());
        }
    }

    /**
     * Permet de refaire une demande d'authentification suite une erreur
     *
     * @param exception
     */
    private void _login(final CpsException exception) {
        try {
            // The provider receives this facade before it prompts.
            pinProvider.registerCps(this);
            pinProvider.showError(exception != null ? exception.getMessage() : "");
            final char[] pin = pinProvider.getPin();

            // Closes the old session before the reader is reselected and the new PIN is submitted.
            cpsWrapper.close();
            cpsWrapper.selectReader(readerSelected);
            cpsWrapper.setPin(pin);
            log.debug("_login succes");
            nbRetry = 0;
        } catch (CpsException ex) {
            // A cancellation propagates at once and does not count as a retry.
            if (ex instanceof CancelException) {
                throw ex;
            } else {
                if (nbRetry >= NB_MAX_RETRY) {
                    log.info("nbMaxRetry {} exceeded.", NB_MAX_RETRY);
                    nbRetry = 0;
                    throw ex;
                }

                log.debug("nb retry  :{}", nbRetry);
                nbRetry++;
                // Passes the new failure along, so its message appears in the next prompt.
                _login(ex);
            }

        }
    }
}
