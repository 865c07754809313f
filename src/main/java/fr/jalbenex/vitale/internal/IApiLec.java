/*
 * Declares native entry points that JNA binds by method name. Results come back through
 * IntByReference out-parameters and ByteArray buffers the caller allocates, while the int return
 * and pusCodeErreur carry the status. CPS and Vitale sessions are opened separately, each yielding
 * an id that later calls take and the matching Fermeture call releases.
 */
package fr.jalbenex.vitale.internal;

import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;

import fr.jalbenex.vitale.internal.output.ByteArray;
import fr.jalbenex.vitale.internal.structures.InfosLecteur;

/**
 * The card readers' library (api_lec), as JNA maps it. Each call returns 0, an error code (1 to
 * 99) or a warning code (above 100).
 */
public interface IApiLec extends Library {

	/**
	 * With a null array, only counts the readers into iNbLecteurs.
	 */
	short Lec_ListeLecteurs(String modulePath, InfosLecteur[] listeLecteurs, IntByReference iNbLecteurs, IntByReference iCodeCompl);

	int Lec_InitLecteurs(String modulePath, String lecteurVitale, String lecteurCps, IntByReference pusCodeErreur);

	int Lec_InformationsAPI(String modulePath, IntByReference pusLgInformations, ByteArray informations, IntByReference pusCodeErreur);

	int Lec_Dictionnaire(String modulePath, int table, String code, String periode, ByteArray libelle, IntByReference libelleSize, IntByReference pusCodeErreur);

	/**
	 * sessionId is an out-parameter; the id written there is what the card calls and
	 * Lec_FermetureSessionCPS take.
	 */
	int Lec_OuvertureSessionCPS(String modulePath, String appliAppelante, IntByReference sessionId, IntByReference pusCodeErreur);

	int Lec_OuvertureSessionVitale(String modulePath, String appliAppelante, IntByReference sessionId, IntByReference pusCodeErreur);

	int Lec_FermetureSessionCPS(int sessionId, IntByReference pusCodeErreur);

	int Lec_FermetureSessionVitale(int sessionId, IntByReference pusCodeErreur);

	int Lec_IntroductionMstCPS(int sessionId, int tempAttente, ByteArray codeCivilite, ByteArray nomPatronymique, IntByReference etatCarte, IntByReference pusCodeErreur);

	int Lec_ControleCPS(int sessionId, String codePin, ByteArray finValidite, ByteArray identAppli, ByteArray typeCarte, ByteArray nbCodesFaux, ByteArray categorie, IntByReference pusCodeErreur);

	int Lec_IntroductionMstVitale(int sessionId, int tempAttente, IntByReference etatCarte, IntByReference pusCodeErreur);

	/**
	 * Takes both session ids, so a Vitale read with a CPS needs a CPS session and a Vitale session
	 * open at once.
	 */
	int Lec_LectureVitale(int sessionVitaleId, int sessionCpsId, ByteArray donnees, IntByReference lgDonnees, IntByReference pusCodeErreur);

	/**
	 * Unlike Lec_LectureVitale, it needs only the Vitale session.
	 */
	int Lec_LectureVitaleDonneesIdentification(int sessionVitaleId, ByteArray donnees, IntByReference lgDonnees, IntByReference pusCodeErreur);
}
