/*
 * Drives a native card-reader library through JNA to list readers, open CPS and Vitale sessions,
 * check the CPS card and its PIN, read the Vitale card's XML data, and report everything in an
 * Acknowledge. The public read methods each set a mode, refresh the reader list, pick readers and
 * open sessions, then read the card. Errors are caught and recorded in the Acknowledge as KO
 * instead of being thrown. The session ids live in IntByReference objects shared with State, which
 * a Cleaner runs to close the sessions on close() or once the facade is unreachable. The
 * constructor runs first, then init, then the read calls.
 */
package fr.jalbenex.vitale;

import static fr.jalbenex.vitale.model.CodeErreur.ERR_CARTE_ABSENTE;
import static fr.jalbenex.vitale.model.CodeErreur.ERR_CARTE_INCONNUE;
import static fr.jalbenex.vitale.model.CodeErreur.ERR_CARTE_INCORRECTE;
import static fr.jalbenex.vitale.model.CodeErreur.ERR_CARTE_MUETTE;
import static fr.jalbenex.vitale.model.CodeErreur.ERR_PINCODE_INACTIF;
import static fr.jalbenex.vitale.model.CodeErreur.ERR_SESSION_INCONNUE;
import static fr.jalbenex.vitale.model.CodeErreur.ERR_SESSION_OUVERTE;
import static fr.jalbenex.vitale.model.CodeErreur.ERR_TIMEOUT;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.jna.ptr.IntByReference;

import fr.jalbenex.vitale.internal.FabriqueAccesApiLec;
import fr.jalbenex.vitale.internal.IApiLec;
import fr.jalbenex.vitale.internal.SystemUtils;
import fr.jalbenex.vitale.internal.VitaleXmlMapper;
import fr.jalbenex.vitale.internal.output.ByteArray;
import fr.jalbenex.vitale.internal.output.VitalePopulator;
import fr.jalbenex.vitale.internal.structures.InfosLecteur;
import fr.jalbenex.vitale.model.Acknowledge;
import fr.jalbenex.vitale.model.Acknowledge.Status;
import fr.jalbenex.vitale.model.CardCpsInfo;
import fr.jalbenex.vitale.model.CardReaderInfo;
import fr.jalbenex.vitale.model.CardType;
import fr.jalbenex.vitale.model.CardVitaleInfo;
import fr.jalbenex.vitale.model.CodeErreur;
import fr.jalbenex.vitale.model.InformationAPI;
import fr.jalbenex.vitale.model.ReaderType;
import fr.jalbenex.vitale.model.data.Dictionnaire;
import fr.jalbenex.vitale.model.data.TAsnBeneficiaire;
import fr.jalbenex.vitale.model.data.TAsnDonneesVitale;
import fr.jalbenex.vitale.model.data.TAsnInfosTechniques;
import fr.solmedex.cps.Errors;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitaleFacadeImpl implements VitaleFacade, AutoCloseable {
	
	private static final Logger log = LoggerFactory.getLogger(VitaleFacadeImpl.class);
	
	/**
	 * Native API access, taken once from the factory; every reader, session and card call goes
	 * through it.
	 */
	private final IApiLec jnaApiLec;
	
	/**
	 * Wraps the caller's provider so the last PIN typed is kept; all prompts during a read go
	 * through this wrapper.
	 */
	private WrappedPinProvider dialogProvider;
	
	/**
	 * Directory holding api_lec.ini and the table files; it is passed to native calls and has file
	 * names appended directly, so it must end with a separator.
	 */
	private String modulePath;
	/**
	 * Latest reader list from _getAvailableReaders; it is empty when no reader was found and null
	 * before the first listing.
	 */
	private List<CardReaderInfo> listeLecteur;
	/**
	 * True when exactly one reader is present; then both cards use that reader, and the CPS card
	 * and session can be reused.
	 */
	private boolean modeFlipFlop;
	/**
	 * Readers chosen for each card; null means initLecteurs must choose again, which happens after
	 * the matching session is closed.
	 */
	private CardReaderInfo lecteurVitale;
	private CardReaderInfo lecteurCps;
	
	/**
	 * A value of 0 means no open session; these same objects are given to State, so the cleaner
	 * always sees the current ids.
	 */
	private IntByReference sessionCpsId;
	private IntByReference sessionVitaleId;
	
	/**
	 * Result of the last successful CPS check; in single-reader mode it is returned without
	 * checking the card again, and it is cleared when the CPS session closes.
	 */
	private CardCpsInfo cardCps;
	
	/**
	 * 1 for readVitale, 2 for readVitaleWithoutCps, 3 for readVitaleDonneesIdentification; only
	 * mode 1 opens a CPS session, and mode 3 selects the identification-only read.
	 */
	private int mode;
	
	private VitalePopulator vitalePopulator = new VitalePopulator();
	
	private Map<String, String> runningInfos; 
	
	/**
	 * Caller name sent when each session is opened; the six random digits differ per instance.
	 */
	private String appliAppelante = "Vitale "+RandomStringUtils.randomNumeric(6);
	
	/**
	 * Remaining PIN attempts, keyed by the holder's surname and kept across calls so the next
	 * prompt can show the count; the entry is dropped once a check returns any other code.
	 */
	private Map<String, Integer> codesFaux = new HashMap<>();
	
	/**
	 * A single cleaner thread is shared by all instances.
	 */
	private static final Cleaner cleaner = Cleaner.create();
	
	/**
	 * Holds only the API and session ids, never the facade, so the cleaner can still run once the
	 * facade is unreachable.
	 */
	private final State state;
	
	private final Cleaner.Cleanable cleanable;
	
	/**
	 * The session ids are created before State so both share them; if the provider rejects
	 * registration, an error is shown and the exception is passed on.
	 */
	VitaleFacadeImpl(DialogProvider dialogProvider) {
		this.jnaApiLec = FabriqueAccesApiLec.getAccesApiLec(1);
		this.sessionCpsId = new IntByReference(0);
		this.sessionVitaleId = new IntByReference(0);
		this.state = new State(jnaApiLec, sessionCpsId, sessionVitaleId);
		cleanable = cleaner.register(this, this.state);
		// modulePath is still null here, so the OS default is always set; init may replace it
		// later.
		if( modulePath == null ) {
			modulePath = getModulePath();
		}
		this.dialogProvider = new WrappedPinProvider(dialogProvider);
		try {
			dialogProvider.registerFacade(this);
		}
		catch(VitaleException e) {
			dialogProvider.showError(Errors.INIT_ERROR.getMessage(), CardType.VITALE);
			throw e;
		}
	}
	
	/**
	 * Applies the optional config paths, requires api_lec.ini, tablebin.hab and tablebin.lec in
	 * modulePath, each with its own error code, then asks the library for its version.
	 */
	InformationAPI init(VitaleFactory.VitaleRunningContext config) throws VitaleException {
		if( config != null ) {
			if( StringUtils.isNotEmpty(config.getLibFilePath()) ) {
				SystemUtils.setPath(config.getLibFilePath());
			}
			if( StringUtils.isNotEmpty(config.getCryptoFilePath()) ) {
				try {
					// A crypto library that fails to load is only logged, and init goes on.
					System.load(config.getCryptoFilePath());

				}
				catch(Throwable ex) {
					log.warn("Crypto lib non trouvé: "+config.getCryptoFilePath(), ex);
				}
			}
			if( StringUtils.isNotEmpty(config.getIniFilePath()) ) {
				if( config.getIniFilePath().contains(".") ) {
					// A path containing a dot is treated as a file and cut after its last
					// separator, so "/opt/x/api_lec.ini" gives "/opt/x/"; a name with no separator
					// gives an empty path, that is, the working directory.
					modulePath = config.getIniFilePath().substring(0, config.getIniFilePath().lastIndexOf(File.separator)+1);
				}
				else {
					modulePath = config.getIniFilePath();
				}
			}
		}
		// Rebuilt on each init; getInformationsAPI attaches it to every result.
		runningInfos = new HashMap<>();
		runningInfos.put("OS", SystemUtils.name());
		runningInfos.put("X86 architecture", String.valueOf(SystemUtils.isX86Architecture()));
		runningInfos.put("Librairie", SystemUtils.getLibPath());
		SystemUtils.declarationInstance();
		
		runningInfos.put(".ini", modulePath+"api_lec.ini");
		File file = new File(modulePath+"api_lec.ini");
		if( !file.exists() ) {
			throw new VitaleException(CodeErreur.ERR_INIT_FICHIER.getLabel()+" - "+modulePath+"api_lec.ini", CodeErreur.ERR_INIT_FICHIER);
		}
		file = new File(modulePath+"tablebin.hab");
		if( !file.exists() ) {
			throw new VitaleException(CodeErreur.ERR_INIT_HAB.getLabel()+" - "+modulePath+"tablebin.hab", CodeErreur.ERR_INIT_HAB);
		}
		file = new File(modulePath+"tablebin.lec");
		if( !file.exists() ) {
			throw new VitaleException(CodeErreur.ERR_INIT_TABLE.getLabel()+" - "+modulePath+"tablebin.lec", CodeErreur.ERR_INIT_TABLE);
		}
		
		InformationAPI info = getInformationsAPI();
        // The version text is parsed as a float, so "5.70" gives 5.7 and is rejected; non-numeric
        // text throws NumberFormatException from here.
        if( Float.parseFloat(info.getApiLecVitale().getVersion()) < 6F ) {
        	throw new VitaleException("La version supportée doit être supérieur à 6.0", CodeErreur.ERR_VERSION_LIB);
        }
		runningInfos.put("Version lib", info.getApiLecVitale().getVersion());
		info.setRunningInfos(runningInfos);
		return info;
	}
	
	@Override
	public void close() throws Exception {
		// Runs State.run, which closes both sessions; a Cleanable runs its action at most once, so
		// later calls and the cleaner do nothing more.
		cleanable.clean();
	}
	
	/**
	 * Default configuration directory, chosen by OS and, on Windows, by architecture; any other OS
	 * throws.
	 */
	private String getModulePath() {
		if( SystemUtils.isWindows() ) {
			if( SystemUtils.isX86Architecture() ) {
				return System.getenv("ALLUSERSPROFILE")+"\\santesocial\\api_lec\\";
			}
			else {
				return System.getenv("ALLUSERSPROFILE")+"\\santesocial\\api_lec64\\";
			}
		}
		else if( SystemUtils.isMac() || SystemUtils.isMacOSX() ) {
			return "/Library/Application Support/santesocial/apilec/";
		}
		else if( SystemUtils.isUnix() ){
			return "/etc/opt/santesocial/api_lec/";
		}
		else {
			throw new VitaleException(CodeErreur.ERR_INIT_FICHIER.getCode());
		}
	}
	@Override
	public void selectReader(String cardReaderName) {
	}

	
	/**
	 * Retourne la liste des lecteurs disponibles
	 * */
	public Acknowledge getAvailableReaders() {
		Acknowledge ack = Acknowledge.builder().status(Status.OK).build();
		_getAvailableReaders(ack);
		return ack;
	}
	
	/**
	 * Lists readers in two passes: the first call with a null array only returns the count, and
	 * the second fills an array of that size.
	 */
	public void _getAvailableReaders(Acknowledge ack) {
		try {
			IntByReference iCodeCompl = new IntByReference();
	        iCodeCompl.setValue(0);
			IntByReference iNbLecteurs = new IntByReference();
			iNbLecteurs.setValue(0);
			InfosLecteur[] listeLecteurs = null;
			//On regarde s'il y a un lecteur de carte vitale ou CPS
			short codeErreur = jnaApiLec.Lec_ListeLecteurs(modulePath, listeLecteurs, iNbLecteurs, iCodeCompl); //NbLecteurs=0
			// Only the counting call's return code is checked.
			if( codeErreur != 0 ) {
				throw new VitaleException("Impossible de détecter les lecteurs", codeErreur);
			}
	        if( iNbLecteurs.getValue() > 0 ) {
	        	//liste des lecteurs du poste
	        	listeLecteurs = new InfosLecteur[iNbLecteurs.getValue()];
	        	jnaApiLec.Lec_ListeLecteurs(modulePath, listeLecteurs, iNbLecteurs, iCodeCompl);
	        	listeLecteur = Arrays.asList(listeLecteurs).stream().map(arr -> arr.toCardReaderInfo()).collect(Collectors.toList());
	        	// For example, one reader gives true and two readers give false.
	        	modeFlipFlop = listeLecteur.size() == 1;
	        	ack.setCardReaders(listeLecteur);
	        }
	        else {
	        	// no reader any more: the former list and single-reader mode are dropped
	        	listeLecteur = List.of();
	        	modeFlipFlop = false;
	        }
	        //les providers peuvent avoir besoin de la liste des lecteurs pour leur fonctionnement
	        dialogProvider.setReaders(listeLecteur);
		}
		catch(Exception ex) {
			// Failures are recorded in the ack as KO rather than thrown.
			handleException(ack, ex);
        }
	}
	
	public Acknowledge readVitale(boolean selectBeneficiaire){
		Acknowledge ack = Acknowledge.builder().status(Status.OK).build();
		try {
			// Order matters: the mode sets whether a CPS session opens, the fresh list lets
			// initLecteurs drop vanished readers, and the sessions must exist before the card
			// calls.
			changeMode(1);
			_getAvailableReaders(ack);
			startSession(ack);
			// When openCpsSession just checked the card in single-reader mode, this call returns
			// the cached card at once.
			controleCPS(ack);
			_readVitale(ack, selectBeneficiaire);
		}
		catch(Exception ex) {
			handleException(ack, ex);
		}
		return ack;
	}
	
	private void startSession(Acknowledge ack) {
		// Modes 2 and 3 do not need a CPS reader, so a Vitale reader alone is enough.
		initLecteurs(ack, mode > 1);
		if( mode == 1 ) {
			openCpsSession(ack);
		}
		//a priori inutile d'émettre un warning ou une erreur
		openVitaleSession(ack);
	}
	
	/**
	 * Does nothing while a CPS session is open; a new CPS session always starts with the Vitale
	 * session closed and no cached card, then checks the card at once.
	 */
	private void openCpsSession(Acknowledge ack) {
		int codeRetour;
		if (sessionCpsId.getValue() == 0) {
			//vide la session vitale
			closeVitaleSession();
			cardCps = null;
			IntByReference pusCodeErreur = new IntByReference(0);
			codeRetour = jnaApiLec.Lec_OuvertureSessionCPS(modulePath, appliAppelante, sessionCpsId, pusCodeErreur);
			handleCodeRetour(codeRetour, ack);
			controleCPS(ack);
		}
	}
	
	/**
	 * In single-reader mode, a "session already open" reply makes the CPS session id serve as the
	 * Vitale session id instead of raising that code.
	 */
	private void openVitaleSession(Acknowledge ack) {
		int codeRetour;
		if (sessionVitaleId.getValue() == 0) {
			IntByReference pusCodeErreur = new IntByReference(0);
			codeRetour = jnaApiLec.Lec_OuvertureSessionVitale(modulePath, appliAppelante, sessionVitaleId, pusCodeErreur);
			if( modeFlipFlop && codeRetour == ERR_SESSION_OUVERTE.getCode() ) {
				sessionVitaleId.setValue(sessionCpsId.getValue());
			}
			else {
				handleCodeRetour(codeRetour, ack);
			}
		}
	}
	/**
	 * Two phases: wait until a CPS card is present, then check the PIN until the library stops
	 * returning the inactive-PIN code.
	 */
	private void controleCPS(Acknowledge ack) {
		if( modeFlipFlop && this.cardCps != null ) {
			ack.setCardCps(this.cardCps);
			return;
		}
		IntByReference pusCodeErreur = new IntByReference(0);
		int tempAttente = 1;
		int codeRetour;
		ByteArray baCodeCivilite = new ByteArray(2);
		ByteArray baNomPatronymique = new ByteArray(27);
		IntByReference iEtatCarte = new IntByReference(0);
		codeRetour = 0;
		int loopIndex = 0;
		// Timeouts and wrong or unknown cards prompt the user and loop with no limit until the
		// user declines. A lost session or a mute card closes both sessions and restarts them, and
		// this is allowed up to 4 times. Any other code is handled and ends the loop.
		do {
			codeRetour = jnaApiLec.Lec_IntroductionMstCPS(sessionCpsId.getValue(),tempAttente, baCodeCivilite, baNomPatronymique, iEtatCarte, pusCodeErreur);
			// The same output buffers and flags are passed again, so the retry overwrites them.
			codeRetour = retryIfCpsInactive(pusCodeErreur, tempAttente, baCodeCivilite, baNomPatronymique, iEtatCarte, codeRetour);
			
			if (codeRetour == ERR_TIMEOUT.getCode() || codeRetour == ERR_CARTE_INCORRECTE.getCode() || codeRetour == ERR_CARTE_INCONNUE.getCode()) {
				boolean ok = dialogProvider.waitUserAction("Veuillez insérer votre carte CPS dans le lecteur", CardType.CPS);
				if( !ok ) {
					throw new VitaleException("Carte CPS non insérée", ERR_CARTE_ABSENTE);
				}
			}
			else if( loopIndex > 3 ){
				handleCodeRetour(codeRetour, ack);
			}
			else {
				if (codeRetour == ERR_SESSION_INCONNUE.getCode() || codeRetour == ERR_CARTE_MUETTE.getCode()) {
					closeCpsSession();
					closeVitaleSession();
					// Restarting may check the card again inside openCpsSession; codeRetour is
					// forced to 1 so the loop asks for the card again on the new session.
					startSession(ack);
					codeRetour = 1;
					loopIndex++;
				}
				else {
					handleCodeRetour(codeRetour, ack);
					break;
				}
			}
		} while (codeRetour != 0 && loopIndex < 4);
		
		// Civility, surname and state flags come from the buffers filled by the last card
		// introduction.
		String nomPatronymique = baNomPatronymique.getString();
		CardCpsInfo.CardCpsInfoBuilder cardCps = CardCpsInfo.builder()
				.codeCivilite(baCodeCivilite.getString())
				.nomPatronymique(nomPatronymique)
				.etatsCarte(CardCpsInfo.EtatCarte.getEtats(iEtatCarte.getValue()));
		
		ByteArray finValidite = new ByteArray(8);
		ByteArray identAppli = new ByteArray(10);
		ByteArray typeCarte = new ByteArray(2);
		ByteArray pcPresentPINCode = new ByteArray(1);
		ByteArray categorie = new ByteArray(2);
		
		// The user is asked for a PIN only when the card state includes CPS_CODE_INACTIF;
		// otherwise "0000" is sent.
		String codePin = "0000";
		String message = null;
		// Shows the count left from an earlier call for the same surname on the first prompt.
		if( codesFaux.containsKey(nomPatronymique)) {
			message = "Il vous reste "+codesFaux.get(nomPatronymique)+" essai(s)";
		}
		do {
			if (CardCpsInfo.EtatCarte.getEtats(iEtatCarte.getValue()).contains(CardCpsInfo.EtatCarte.CPS_CODE_INACTIF)) {
				char[] result = dialogProvider.getPin(message);
				if( result == null ) {
					throw new VitaleException("Code pin non renseigné", ERR_PINCODE_INACTIF);
				}
				codePin = new String(result);
			}
			codeRetour = jnaApiLec.Lec_ControleCPS(sessionCpsId.getValue(),codePin, finValidite, identAppli, typeCarte, pcPresentPINCode, categorie, pusCodeErreur);
			if( codeRetour == ERR_PINCODE_INACTIF.getCode()) {
				// The library returns the count in pcPresentPINCode as text; "1" gives 3 - 1 = 2
				// attempts left, and that number goes into the next prompt.
				Integer nbCodeFaux = 3 - Integer.valueOf(pcPresentPINCode.getString());
				codesFaux.put(nomPatronymique, nbCodeFaux);
				message = "Code pin invalide, il vous reste "+nbCodeFaux+" essai(s)";
				
			}
			else {
				// Any other code clears the count; an error code then throws from
				// handleCodeRetour, and a warning is added to the ack.
				codesFaux.remove(nomPatronymique);
				handleCodeRetour(codeRetour, ack);
			}
		}
		while (codeRetour == ERR_PINCODE_INACTIF.getCode());
		// Validity end, card type and the incorrect-PIN count come from the last Lec_ControleCPS
		// call.
		cardCps.finValidite(finValidite.getString())
			.typeCarte(CardCpsInfo.getTypeCarte(typeCarte.getString()))
			.nbCodeIncorrect(Integer.valueOf(pcPresentPINCode.getString()));
		ack.setCardCps(cardCps.build());
		// The cached card is the one the populator has already filled.
		vitalePopulator.populate(ack.getCardCps(), this);
		this.cardCps = ack.getCardCps();
	}
	
	//dans le cas d'un lecteur combiné
	private int retryIfCpsInactive(IntByReference pusCodeErreur, int tempAttente, ByteArray baCodeCivilite, ByteArray baNomPatronymique, IntByReference iEtatCarte, int codeRetour) {
		if( CardCpsInfo.EtatCarte.getEtats(iEtatCarte.getValue()).contains(CardCpsInfo.EtatCarte.CPS_CODE_INACTIF) ) {
			codeRetour = jnaApiLec.Lec_IntroductionMstCPS(sessionCpsId.getValue(),tempAttente, baCodeCivilite, baNomPatronymique, iEtatCarte, pusCodeErreur);
		}
		return codeRetour;
	}
	
	/**
	 * Equality alone is not enough: the listed reader must also have the expected type.
	 */
	private boolean _sameReader(CardReaderInfo cardReader1,  CardReaderInfo cardReader2, ReaderType type) {
		return cardReader1.equals(cardReader2) && cardReader1.getReaderType() == type;
	}
	
	/**
	 * Closes any open session whose reader is gone from the list, then returns early if readers
	 * are already chosen; otherwise it picks readers and passes their names to Lec_InitLecteurs.
	 */
	private void initLecteurs(Acknowledge ack, boolean withoutCps) {
		IntByReference pusCodeErreur = new IntByReference(0);
		
		//on recherche les lecteurs, même si déjà défini car le lecteur supposé peut avoir été débranché 
		//			on a une session qui est ouverte
		if( ( lecteurVitale != null && sessionVitaleId.getValue() != 0 
				&& ( listeLecteur == null || listeLecteur.stream().noneMatch(lect -> _sameReader(lect, lecteurVitale, ReaderType.TYPE_VITALE) ) ) )
				|| 	( lecteurCps != null && sessionCpsId.getValue() != 0 
						&& ( lecteurCps == null || listeLecteur.stream().noneMatch(lect -> _sameReader(lect, lecteurCps, ReaderType.TYPE_CPS) ) ) ) ) {

			closeVitaleSession();
			closeCpsSession();
		}
		// The Vitale reader is enough when withoutCps is set; otherwise both readers must be set.
		if( lecteurVitale != null && ( lecteurCps != null || withoutCps ) ) {
			return;
		}
		
		// With a single reader, both cards use it.
		if( modeFlipFlop ) {
			lecteurCps = listeLecteur.get(0);
			lecteurVitale = listeLecteur.get(0);
			int codeRetour = jnaApiLec.Lec_InitLecteurs(modulePath, lecteurVitale.getName(), lecteurCps.getName(), pusCodeErreur);
			handleCodeRetour(codeRetour, ack);
			return;
		}
		
		// Takes the first reader of each type, then falls back to the first reader not of the
		// other type; with readers A of TYPE_VITALE and B of another type, Vitale gets A and CPS
		// gets B.
		if( listeLecteur != null && listeLecteur.size() > 1 ) {
			Optional<CardReaderInfo> carteVitale = listeLecteur.stream().filter(lect -> lect.getReaderType() == ReaderType.TYPE_VITALE).findFirst();
			Optional<CardReaderInfo> carteCps = listeLecteur.stream().filter(lect -> lect.getReaderType() == ReaderType.TYPE_CPS).findFirst();
			if( carteVitale.isEmpty() && carteCps.isPresent() ) {
				carteVitale = listeLecteur.stream().filter(lect -> lect.getReaderType() != ReaderType.TYPE_CPS).findFirst();
			}
			if( carteVitale.isPresent() && carteCps.isEmpty() ) {
				carteCps = listeLecteur.stream().filter(lect -> lect.getReaderType() != ReaderType.TYPE_VITALE).findFirst();
			}
			// Without a usable reader, the user is asked to insert a card, the list is refreshed
			// and the choice runs again by recursion; each refusal ends it with ERR_CARTE_ABSENTE.
			if( withoutCps && carteVitale.isEmpty() ) {
				boolean accept = dialogProvider.waitUserAction("Veuillez introduite une carte vitale \n"
						+ "afin de détecter automatiquement le lecteur utilisé", CardType.VITALE);
				if( !accept ) {
					throw new VitaleException("Impossible de détecter les lecteurs", ERR_CARTE_ABSENTE);
				}
				_getAvailableReaders(ack);
				initLecteurs(ack, withoutCps);
			}
			else if( carteVitale.isEmpty() || carteCps.isEmpty() ) {
				CardType cardType = CardType.VITALE;
				String message;
				if( carteVitale.isEmpty() && carteCps.isEmpty() ) {
					message = "une carte vitale et une carte CPS";
				}
				else if( carteVitale.isEmpty() ) {
					message = "une carte vitale";
				}
				else  {
					cardType = CardType.CPS;
					message = "une carte CPS";
				}
				boolean accept = dialogProvider.waitUserAction("Veuillez introduite "+ message +" \n"
						+ "afin de détecter automatiquement les lecteurs utilisés",cardType);
				if( !accept ) {
					throw new VitaleException("Impossible de détecter les lecteurs", ERR_CARTE_ABSENTE);
				}
				_getAvailableReaders(ack);
				initLecteurs(ack, withoutCps);
			}
			else {
				lecteurVitale = carteVitale.get();
				lecteurCps = withoutCps && carteCps.isEmpty() ? carteVitale.get() : carteCps.get();
				int codeRetour = jnaApiLec.Lec_InitLecteurs(modulePath, lecteurVitale.getName(), lecteurCps.getName(), pusCodeErreur);
				handleCodeRetour(codeRetour, ack);
			}
		}
	}
	
	/**
	 * Raccourcis pour readVitale.
	 */
	public Acknowledge readVitaleWithoutCps(boolean selectBeneficiaire){
		Acknowledge ack = Acknowledge.builder().status(Status.OK).build();
		
		try {
			changeMode(2);
			_getAvailableReaders(ack);
			startSession(ack);
			_readVitale(ack, selectBeneficiaire);
		}
		catch(Exception ex) {
			handleException(ack, ex);
		}
		return ack;
	}
	
	/**
	 * Raccourcis pour readVitale.
	 */
	public Acknowledge readVitaleWithoutCps(){
		return readVitaleWithoutCps(false);
	}
	
	/**
	 * Raccourcis pour readVitale.
	 */
	public Acknowledge readVitaleDonneesIdentification(boolean selectBeneficiaire){
		Acknowledge ack = Acknowledge.builder().status(Status.OK).build();
		try {
			changeMode(3);
			_getAvailableReaders(ack);
			startSession(ack);
			_readVitale(ack, selectBeneficiaire);
		}
		catch(Exception ex) {
			handleException(ack, ex);
		}
		return ack;
	}
	
	private void changeMode(int mode) {
		if( mode != this.mode) {
			this.mode = mode;
		}
	}
	
	
	
	/**
	 * Waits for a Vitale card, reads its data as XML into TAsnDonneesVitale, then lets the user
	 * pick a beneficiary when the card holds more than one.
	 */
	private void _readVitale (Acknowledge ack, boolean selectBeneficiaire) {
		IntByReference pusCodeErreur = new IntByReference(0);
		int tempAttente = 1;
		int codeRetour;
		IntByReference psEtatCarte = new IntByReference(0);
		codeRetour = 0;
		int loopIndex = 0;
		do {
			codeRetour = jnaApiLec.Lec_IntroductionMstVitale(sessionVitaleId.getValue(), tempAttente, psEtatCarte, pusCodeErreur);
			if (codeRetour == ERR_TIMEOUT.getCode() || codeRetour == ERR_CARTE_INCORRECTE.getCode() || codeRetour == ERR_CARTE_INCONNUE.getCode()) {
				boolean ok = dialogProvider.waitUserAction("Veuillez insérer votre carte Vitale dans le lecteur", CardType.VITALE);
				if( !ok ) {
					throw new VitaleException("Carte vitale non insérée", ERR_CARTE_ABSENTE);
				}
			}
			else {
				// Unlike the CPS loop, only a lost session leads to a restart; a mute card goes to
				// handleCodeRetour.
				if (codeRetour == ERR_SESSION_INCONNUE.getCode()) {
					closeCpsSession();
					closeVitaleSession();
					startSession(ack);
					codeRetour = 1;
					loopIndex++;
				}
				else {
					handleCodeRetour(codeRetour, ack);
					break;
				}
				if( loopIndex > 3 ){
					handleCodeRetour(codeRetour, ack);
				}
			}
		} while (codeRetour != 0 && loopIndex < 4);
		
		// The value goes in as the buffer capacity, and the library may update it through the
		// reference.
		IntByReference iLgDonnee = new IntByReference(100000);
		ByteArray baDonneesSortie = new ByteArray(iLgDonnee.getValue());
		
		
		pusCodeErreur = new IntByReference(0);
		// Mode 3 reads the identification data on the Vitale session alone; other modes also pass
		// the CPS session id, which is 0 in mode 2.
		if( mode == 3 ) {
			codeRetour = jnaApiLec.Lec_LectureVitaleDonneesIdentification(sessionVitaleId.getValue(), baDonneesSortie, iLgDonnee, pusCodeErreur);
		}
		else {
			codeRetour = jnaApiLec.Lec_LectureVitale(sessionVitaleId.getValue(),sessionCpsId.getValue(), baDonneesSortie, iLgDonnee, pusCodeErreur);
		}
		this.handleCodeRetour(codeRetour, ack);
		
		ObjectMapper objectMapper = new VitaleXmlMapper();
		TAsnDonneesVitale vitale = null;
		try {
			vitale = objectMapper.readValue(baDonneesSortie.getBytes(), TAsnDonneesVitale.class);
			// A technical section is created when the XML has none, so the card state from the
			// introduction can always be stored.
			if( vitale.getTech() == null ) {
				vitale.setTech(new TAsnInfosTechniques());
			}
			vitale.getTech().setCarteDeTest(psEtatCarte.getValue());
		}
		catch(IOException ex) {
			throw new VitaleException("Impossible de lire le flux XML de la carte vitale", ex);
		}
		
		ack.setCardVitale(CardVitaleInfo.builder().data(vitale).build());
		vitalePopulator.populate(ack.getCardVitale(), this);
		// A single beneficiary, or no selection asked, gives index 0.
		if( selectBeneficiaire && ack.getCardVitale().getData().getListeBenef().size() > 1 ) {
			ack.setBeneficiaireSelected(dialogProvider.selectBeneficiaire(ack.getCardVitale().getData().getListeBenef()) );
			// The card is read a second time after the user's choice, so the choice cannot apply
			// to a different card.
			checkSameCard(ack);
		}
		else {
			ack.setBeneficiaireSelected(0);
		}
	}
	
	/**
	 * Asks the library for its description as XML in a buffer and maps it to InformationAPI;
	 * runningInfos is null until init has run.
	 */
	public InformationAPI getInformationsAPI() {
		try {
			IntByReference pusCodeErreur = new IntByReference(0);
			IntByReference iLgDonnee = new IntByReference(100000);
			ByteArray baDonneesSortie = new ByteArray(iLgDonnee.getValue());
			IntByReference pusLgInformations = new IntByReference(640);
			int codeRetour = jnaApiLec.Lec_InformationsAPI(modulePath, pusLgInformations, baDonneesSortie, pusCodeErreur );
			if (codeRetour != 0) {
				log.warn("Api non trouvé (" + codeRetour + ")");
				// The code is passed on inside the exception, with an empty message.
				throw new VitaleException("", codeRetour);
			}
			XmlMapper xmlMapper = new XmlMapper();
			InformationAPI toReturn = xmlMapper.readValue(baDonneesSortie.getString(),
					InformationAPI.class);
			toReturn.setRunningInfos(runningInfos);
			return toReturn;
		}
		catch(JsonProcessingException ex) {
			log.error(ex.getMessage(), ex);
			throw new VitaleException(ex.getMessage(), CodeErreur.ERR_LOGICIEL);
		}
	}

	
	/**
	 * Returns the label for a code in a library table, or null when the lookup fails.
	 */
	public String getDictionnaireLibelle(int tableCode, String code, int position) {
		IntByReference pusCodeErreur = new IntByReference(0);
		ByteArray libelle = new ByteArray(128);
		IntByReference libelleSize = new IntByReference(128);
		String periode = "";
		if (tableCode == Dictionnaire.Table.TABLE_DROIT.getCode()) {
			// For the rights table, the given code is sent as the period and the code becomes "1"
			// for position 0 and "2" for any other position.
			periode = code;
			code = position == 0 ? "1" : "2";
		}
		int codeRetour = jnaApiLec.Lec_Dictionnaire(modulePath, tableCode, code, periode, libelle, libelleSize, pusCodeErreur);
		if (codeRetour != 0) {
			log.warn("Dictionnaire non trouvé pour la table " + tableCode + " et le code " + code + " (" + codeRetour
					+ ")");
			return null;
		}
		// The label bytes are decoded as ISO-8859-1.
		return new String(libelle.getBytes(), Charset.forName("ISO-8859-1"));
	}
	
	/**
	 * Marks the ack KO and logs; a VitaleException keeps its own code mapped through CodeErreur,
	 * and any other exception gets ERR_INCONNUE.
	 */
	private void handleException(Acknowledge ack, Exception ex) {
        ack.setStatus(Status.KO);
        log.error(ex.getMessage(), ex);
        if( ex instanceof VitaleException) {
        	ack.setError(Acknowledge.Error.builder().message(ex.getMessage())
        		.trace(ex.getStackTrace())
        		.codeErreur(CodeErreur.getError(((VitaleException)ex).getCodeRetour()))
        		.build());
        }
        else {
        	ack.setError(Acknowledge.Error.builder().message(ex.getMessage())
        		.trace(ex.getStackTrace())
        		.codeErreur(CodeErreur.ERR_INCONNUE)
        		.build());
        }
	}
	
	/**
	 * Returns the caller's provider, not the PIN-keeping wrapper.
	 */
	public DialogProvider getDialogProvider() {
		return this.dialogProvider.getWrapped();
	}
	
	/**
	 * Runs a full read without CPS, which also sets mode to 2, and compares the two serial
	 * numbers; a null anywhere on the path, such as a second read with no card, counts as a
	 * mismatch.
	 */
	private void checkSameCard(Acknowledge ack) throws VitaleException {
		Acknowledge newAck = readVitaleWithoutCps(false);
		try {
			if( !ack.getCardVitale().getData().getTech().getNumSerie().equals(newAck.getCardVitale().getData().getTech().getNumSerie())) {
				ack.setCardVitale(null);
				throw new VitaleException(CodeErreur.ERR_CARTE_NON_CONCORDANTE);
			}
		}
		catch(NullPointerException ex) {
			ack.setCardVitale(null);
			throw new VitaleException(CodeErreur.ERR_CARTE_NON_CONCORDANTE);
		}
	}
	
	
	/**
	 * Cleaner action: closes both sessions through the native API and sets their ids to 0; it
	 * changes no facade field.
	 */
	static class State implements Runnable {
		
		private final IntByReference sessionCpsId;
		
		private final IntByReference sessionVitaleId;
		
		private final IApiLec jnaApiLec;
		
		
		State(IApiLec jnaApiLec, IntByReference sessionCpsId, IntByReference sessionVitaleId) {
			this.jnaApiLec = jnaApiLec;
			this.sessionVitaleId = sessionVitaleId;
			this.sessionCpsId = sessionCpsId;
		}

		public void run() {
			closeCpsSession();
			closeVitaleSession();
		}
		
		private void closeCpsSession() {
			if (sessionCpsId.getValue() != 0) {
				IntByReference pusCodeErreur = new IntByReference(0);
				jnaApiLec.Lec_FermetureSessionCPS(sessionCpsId.getValue(), pusCodeErreur);
				sessionCpsId.setValue(0);
			}
		}
		
		private void closeVitaleSession() {
			if (sessionVitaleId.getValue() != 0) {
				IntByReference pusCodeErreur = new IntByReference(0);
				jnaApiLec.Lec_FermetureSessionVitale(sessionVitaleId.getValue(), pusCodeErreur);
				sessionVitaleId.setValue(0);
			}
		}
	}
	
	 /**
	  * Passes every call through to the wrapped provider and keeps the array last returned by
	  * getPin.
	  */
	 public static class WrappedPinProvider implements DialogProvider {
		
		private DialogProvider wrapped;
		private char[] lastPin;
		
		public WrappedPinProvider(DialogProvider wrapped) {
			this.wrapped = wrapped;
		}
		
		public char[] getPin(String message) {
			lastPin = wrapped.getPin(message);
			return lastPin;
		}
		
		public void showError(String message, CardType cardType) {
			wrapped.showError(message, cardType);
		}
		
		public char[] getLastPin() {
			return lastPin;
		}
		
		public DialogProvider getWrapped() {
			return wrapped;
		}

		public boolean waitUserAction(String message, CardType cardType) {
			return wrapped.waitUserAction(message, cardType);
		}
		
		@Override
		public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
			return wrapped.selectBeneficiaire(listeBenef);
		}

		@Override
		public void setReaders(List<CardReaderInfo> readers) {
			wrapped.setReaders(readers);
		}
	}

	public void setPin(char[] pin) {
	}

	 /**
	  * Besides the native close, drops the cached CPS card and the chosen CPS reader, so the next
	  * session start picks them again; does nothing when no session is open.
	  */
	 private void closeCpsSession() {
			if (sessionCpsId.getValue() != 0) {
				IntByReference pusCodeErreur = new IntByReference(0);
				jnaApiLec.Lec_FermetureSessionCPS(sessionCpsId.getValue(), pusCodeErreur);
				sessionCpsId.setValue(0);
				cardCps = null;
				lecteurCps = null;
			}
		}
		
		/**
		 * Also drops the chosen Vitale reader, which makes initLecteurs choose again.
		 */
		private void closeVitaleSession() {
			if (sessionVitaleId.getValue() != 0) {
				IntByReference pusCodeErreur = new IntByReference(0);
				jnaApiLec.Lec_FermetureSessionVitale(sessionVitaleId.getValue(), pusCodeErreur);
				sessionVitaleId.setValue(0);
				lecteurVitale = null;
			}
		}



	/**
	 * Code > 0 et < 100 : erreur, code > 100 : avertissement
	 * @param codeRetour
	 * @param ack
	 */
	void handleCodeRetour(int codeRetour, Acknowledge ack) {
		// Only codes 1 to 99 throw; codes above 100 are logged and added to the ack's warnings,
		// and 0, exactly 100 and negative codes have no effect.
		if( codeRetour > 0 && codeRetour < 100) {
			throw new VitaleException(CodeErreur.getError(codeRetour));
		}
		else if( codeRetour > 100 ) {
			log.warn("warning : " + CodeErreur.getError(codeRetour));
			ack.getCodeWarnings().add(CodeErreur.getError(codeRetour));
		}
	}

}
