/*
 * Exposes a smart-card session built on a lazily created IAIK-based session object, with the
 * public card operations synchronized on this facade. Operations that need a login first run the
 * session check, which resets the PIN dialog's cancel flag and, when not logged in, initializes
 * the session with the wrapped PIN provider. A CpsException during that check closes and discards
 * the session, so the next call builds a fresh one. Card details are read as named card objects,
 * decoded into ASN.1 maps keyed by position, and copied into builders, with billing situations
 * linked to activities by their logical situation number.
 */
package fr.solmedex.cps;

import fr.solmedex.cps.asn1.ASN1Decoder;
import fr.solmedex.cps.asn1.ASN1toCpsConverter;
import fr.solmedex.cps.internal.IAIKCpsFacadeImpl;
import fr.solmedex.cps.internal.UninitializedException;
import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;
import fr.solmedex.cps.providers.PinProviderFrame;
import fr.solmedex.cps.security.CpsPrivateKey;

import java.awt.Frame;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Façade CPS qui pilote l'implémentation IAIK.
 */
public class CpsFacadeImpl implements CpsFacade {
	private static final Logger log = LoggerFactory.getLogger(CpsFacadeImpl.class);

	/**
	 * Null until first use and reset to null after a failed session check, so it is always reached
	 * through getIaikCps, which recreates it.
	 */
	private IAIKCpsFacadeImpl iaikCps;

	/**
	 * Wraps the caller's provider to remember the last PIN entered and to answer activity
	 * selection even when the caller's provider cannot.
	 */
	private final WrappedPinProvider pinProvider;
	private final String modulePath;
	/**
	 * Kept here so they outlive a discarded session: getIaikCps registers each one again on every
	 * new session object.
	 */
	private final List<CpsListener> listeners = new ArrayList<>();

	private int selectedActivity = 0;

	public CpsFacadeImpl(String module, PinProvider pinProvider) {
		this.modulePath = module;
		this.pinProvider = new WrappedPinProvider(pinProvider);
		// Registers this facade with the caller's own provider, not the wrapper.
		pinProvider.registerCps(this);
	}

	@Override
	public synchronized List<CardReaderInfo> getAvailableReaders() {
		return getIaikCps().getAvailableReaders();
	}

	@Override
	public void selectReader(Long cardReaderId) {
		getIaikCps().selectReader(cardReaderId);
	}

	public void setPin(char[] pin) {
		getIaikCps().setPinProvider(pinProvider);
		getIaikCps().setPin(pin);
	}

	@Override
	public void addListener(CpsListener listener) {
		this.listeners.add(listener);
		// With no session yet, the listener is only stored; getIaikCps attaches it when it creates
		// the session, so it is never added twice.
		if (iaikCps != null) {
			iaikCps.addListener(listener);
		}
	}

	@Override
	public synchronized boolean isAvailable() {
		return getIaikCps().isAvailable();
	}

	public synchronized boolean isLogged() {
		return getIaikCps().isLogged();
	}

	/**
	 * Closes the session but keeps the reference, then disposes the PIN window when the caller's
	 * provider is a Frame.
	 */
	public synchronized void close() {
		getIaikCps().close();
		// On force la fermeture de la boite dialogue si besoin
		if (pinProvider.getWrapped() instanceof Frame) {
			((Frame) pinProvider.getWrapped()).dispose();
		}
	}

	public synchronized X509Certificate getCertificate(IgcSanteAlias alias) {
		_checkSessionOpened();
		return getIaikCps().getCertificate(alias);
	}

	public synchronized X509Certificate[] getCertificationChain(IgcSanteAlias alias) {
		_checkSessionOpened();
		return getIaikCps().getCertificationChain(alias);
	}

	/**
	 * No session check: the key only carries the alias, and card access happens later through
	 * sign.
	 */
	public synchronized PrivateKey getPrivateKey(IgcSanteAlias alias) {
		return new CpsPrivateKey(alias);
	}

	public synchronized byte[] sign(IgcSanteAlias alias, byte[] data, CpsOperationProviderSpi.SupportedAlgorithm algorithm) {
		_checkSessionOpened();
		return getIaikCps().sign(alias, data, algorithm);
	}

	public synchronized boolean verify(IgcSanteAlias alias, byte[] data, byte[] signature, CpsOperationProviderSpi.SupportedAlgorithm algorithm) {
		_checkSessionOpened();
		return getIaikCps().verify(alias, data, signature, algorithm);
	}

	/**
	 * Neither synchronized nor preceded by a session check; a missing object becomes a
	 * CpsException naming it, which _doReadInfo uses to stop its activity scan.
	 */
	public byte[] findObject(String name) {
		// pas besoin de logon à priori
		return getIaikCps().findObject(name).orElseThrow(() -> new CpsException("Objet non trouvé : " + name));
	}

	public synchronized CpsCardInfo readInfo() {
		return _doReadInfo();
	}

	public synchronized CpsCardInfo readInfo(boolean withActivitySelected) {
		CpsCardInfo cardInfo = _doReadInfo();
		int nbActivities = cardInfo.getActivitiesPs().size();
		// With zero activities the index is -1 and with one it is 0, whatever the flag.
		if (!withActivitySelected || nbActivities <= 1) {
			cardInfo.setSelectedActivity(nbActivities == 1 ? 0 : -1);
		} else {
			// With several activities the provider chooses; the wrapper returns -1 when the
			// caller's provider cannot select.
			int selectedActivity = pinProvider.selectActivity(cardInfo.getActivitiesPs());
			// The session must still be logged in once the selection returns, otherwise
			// UninitializedException is thrown.
			if (!isLogged()) {
				throw new UninitializedException();
			}
			cardInfo.setSelectedActivity(selectedActivity);
		}

		return cardInfo;
	}


	/**
	 * The identity, name, language and info objects are required: a missing one throws a
	 * CpsException to the caller after the session check.
	 */
	private CpsCardInfo _doReadInfo() {
		_checkSessionOpened();

		Map<Integer, ASN1Decoder.ASN1Entry> rawIdCard = ASN1Decoder.read(findObject(CpsObjectNames.CPS_ID_CARD.name()));
		Map<Integer, ASN1Decoder.ASN1Entry> rawNamePs = ASN1Decoder.read(findObject(CpsObjectNames.CPS_NAME_PS.name()));
		Map<Integer, ASN1Decoder.ASN1Entry> rawLangPs = ASN1Decoder.read(findObject(CpsObjectNames.CPS_LANG_PS.name()));
		Map<Integer, ASN1Decoder.ASN1Entry> rawInfoPs = ASN1Decoder.read(findObject(CpsObjectNames.CPS_INFO_PS.name()));
		// First names are split on 0xFF separator bytes; language codes are cut into two-character
		// chunks by the \G lookbehind, trimmed, and blanks dropped, so "FREN  " gives FR and EN.
		CpsCardInfo.CpsCardInfoBuilder builder = CpsCardInfo.builder()
			.idCard(CpsCardInfo.CpsIdCard.builder()
				.idEmet(_getHex(rawIdCard, 0))
				.idCarteLog(_getHex(rawIdCard, ASN1toCpsConverter.ID_CARD_LOG_INDEX))
				.categorieCarte(_getHex(rawIdCard, 2))
				.dateDebutVal(_getHex(rawIdCard, 3))
				.dateFinVal(_getHex(rawIdCard, 4))
				.build())
			.namePs(CpsCardInfo.CpsNamePs.builder()
				.codeCivilite(_getDeci(rawNamePs, 0))
				.nomPatronymique(_getChars(rawNamePs, 1))
				.nomMarital(_getChars(rawNamePs, 2))
				.prenoms(ASN1Decoder.split(_getBytes(rawNamePs, 3), (byte) 0xFF).stream().map(ASN1Decoder::bytesToCharsString).collect(Collectors.toList()))
				.prenomUsuel(_getChars(rawNamePs, 4))
				.build())
			.langPs(CpsCardInfo.CpsLangPs.builder().codesLangues(Arrays.stream(_getChars(rawLangPs, 0).split("(?<=\\G..)")).map(String::trim).filter(code -> !code.isEmpty()).collect(Collectors.toList())).build())
			.infoPs(CpsCardInfo.CpsInfoPs.builder()
				.typeCartePs(_getDeci(rawInfoPs, 0))
				.idNatPs(_getChars(rawInfoPs, 1))
				.codeProfessionPs(_getDeci(rawInfoPs, 2))
				.codeProfessionPf(_getDeci(rawInfoPs, 3))
				.nomExerc(_getChars(rawInfoPs, 4))
				.specOrdRpps(_getChars(rawInfoPs, 5))
				.build());

		Map<String, CpsCardInfo.CpsSitFacturationPs> facturationInfoMap = new HashMap<>();
		// Billing data is optional: any RuntimeException while reading it is logged and the map
		// stays empty, so activities get no billing info.
		try {
			Map<Integer, ASN1Decoder.ASN1Entry> rawFactPs = ASN1Decoder.read(findObject(CpsObjectNames.CPS_SIT_FACT.name()));
			for (Map.Entry<Integer, ASN1Decoder.ASN1Entry> entry : rawFactPs.entrySet()) {
				Map<Integer, ASN1Decoder.ASN1Entry> sons = entry.getValue().getSons();
				// Entries without children are skipped.
				if (sons != null) {
					// Keyed by the hex logical situation link; a repeated link overwrites the
					// earlier entry.
					String lienLogiqueSituation = _getHex(sons, 0);
					facturationInfoMap.put(
						lienLogiqueSituation,
						CpsCardInfo.CpsSitFacturationPs.builder()
							.lienLogiqueSitPS(lienLogiqueSituation)
							.idFacturation(_getHex(sons, 1))
							.infosConventionnelles(_getHex(sons, 2))
							.agrements(_getHex(sons, 3))
							.autorisationSignature(_getHex(sons, 4))
							.build());
				}
			}
		} catch (RuntimeException ex) {
			// Logs the cause's message when there is one, otherwise the exception's own.
			log.warn("Impossible de récupérer les informations de facturation\u00a0: {}", ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
		}

		// Activities 1 to 16 are read in order until the first missing object, so if 1 and 2 exist
		// and 3 is missing, 4 is never read.
		for (int i = 1; i <= 16; i++) {
			try {
				byte[] findObject = findObject(CpsObjectNames.CPS_ACTIVITY_XY_PS.name(i));
				Map<Integer, ASN1Decoder.ASN1Entry> rawActivityPs = ASN1Decoder.read(findObject);
				// The counter assigns positions 0 to 6 in builder-call order, so reordering these
				// calls changes which field reads which position.
				int j = 0;
				CpsCardInfo.CpsActivityPs activity = CpsCardInfo.CpsActivityPs.builder()
					.modeExerc(_getHex(rawActivityPs, j++))
					.statutExerc(_getHex(rawActivityPs, j++))
					.tablPharm(_getChars(rawActivityPs, j++))
					.noLogSit(_getHex(rawActivityPs, j++))
					.structRaisSoc(_getChars(rawActivityPs, j++))
					.structIdNat(_getChars(rawActivityPs, j++))
					.structSecActRpps(_getChars(rawActivityPs, j++))
					.build();
				// Matches the activity's hex situation number against the billing map; no match
				// leaves the billing info null.
				activity.setFacturationInfo(facturationInfoMap.get(activity.getNoLogSit()));
				builder.activityPs(activity);
			} catch (CpsException ex) {
				break;
			}
		}
		return builder.build();
	}

	/**
	 * Each helper returns null when the position is absent from the decoded map.
	 */
	private static String _getChars(final Map<Integer, ASN1Decoder.ASN1Entry> rawMap, Integer index) {
		return rawMap.get(index) == null ? null : rawMap.get(index).getChars();
	}

	private static byte[] _getBytes(final Map<Integer, ASN1Decoder.ASN1Entry> rawMap, Integer index) {
		return rawMap.get(index) == null ? null : rawMap.get(index).getBytes();
	}

	private static String _getDeci(final Map<Integer, ASN1Decoder.ASN1Entry> rawMap, Integer index) {
		return rawMap.get(index) == null ? null : rawMap.get(index).getDeci();
	}

	private static String _getHex(final Map<Integer, ASN1Decoder.ASN1Entry> rawMap, Integer index) {
		return rawMap.get(index) == null ? null : rawMap.get(index).getHex();
	}

	private static class WrappedPinProvider implements PinProvider.WithSelectActivity {
		private PinProvider wrapped;
		private char[] lastPin;

		public WrappedPinProvider(PinProvider wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public char[] getPin() {
			// Stored on every prompt so getLastPin returns the most recently entered PIN.
			lastPin = wrapped.getPin();
			return lastPin;
		}

		@Override
		public void showError(String message) {
			wrapped.showError(message);
		}

		public char[] getLastPin() {
			return lastPin;
		}

		public PinProvider getWrapped() {
			return wrapped;
		}

		@Override
		public int selectActivity(List<CpsCardInfo.CpsActivityPs> activities) {
			if (wrapped instanceof PinProvider.WithSelectActivity) {
				return ((PinProvider.WithSelectActivity) wrapped).selectActivity(activities);
			} else {
				// Fallback when the caller's provider cannot select: index 0 for a single
				// activity, -1 otherwise.
				return activities.size() == 1 ? 0 : -1;
			}
		}

		/**
		 * Called at the start of each session check so a cancel flag left by an earlier PIN window
		 * is cleared.
		 */
		public void reinit() {
			if (wrapped instanceof PinProviderFrame) {
				((PinProviderFrame) wrapped).cancelInProgress = false;
			}
		}
	}

	public PinProvider getPinProvider() {
		return pinProvider.getWrapped();
	}

	private void _init() {
		getIaikCps().init(pinProvider);
		if (getIaikCps().isLogged()) {
		}
	}

	/**
	 * Runs before each card read, sign and verify.
	 */
	private void _checkSessionOpened() {
		log.trace("_checkSessionOpened()");
		pinProvider.reinit();

		try {
			if (!isLogged()) {
				_init();
			}
		} catch (CpsException ex) {
			// Discards the failed session before rethrowing so the next check starts with a new
			// session object.
			_clearSessions();
			throw ex;
		}
	}

	/**
	 * Any Throwable from close is only logged at debug level, and the reference is cleared either
	 * way.
	 */
	private void _clearSessions() {
		if (iaikCps != null) {
			try {
				iaikCps.close();
			} catch (Throwable t) {
				log.debug("not able to close iaik session");
			}
		}
		iaikCps = null;
	}


	/**
	 * Synchronized so two threads cannot create two session objects; each new one gets every
	 * stored listener.
	 */
	protected synchronized IAIKCpsFacadeImpl getIaikCps() {
		if (iaikCps == null) {
			iaikCps = new IAIKCpsFacadeImpl(modulePath) {
			};
			listeners.forEach(iaikCps::addListener);
		}
		return iaikCps;
	}
}
