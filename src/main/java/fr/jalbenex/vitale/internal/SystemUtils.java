package fr.jalbenex.vitale.internal;

import com.sun.jna.Native;

import fr.jalbenex.vitale.VitaleException;
import fr.jalbenex.vitale.model.CodeErreur;

/**
 * Loads the readers' library; the OS checks are those of the CPS part.
 */
public class SystemUtils extends fr.solmedex.cps.internal.SystemUtils {

	/**
	 * Static state, shared by the whole JVM. setPath affects every later load.
	 */
	private static String libPath;
	private static IApiLec instance;

	public static void setPath(String path) {
		libPath = path;
	}

	/**
	 * The path given to setPath, else the library's name on this system, found on the library
	 * path.
	 */
	public static String getLibPath() {
		if (libPath != null) {
			return libPath;
		}
		if (isWindows()) {
			// isX86Architecture() picks the unsuffixed name, and any other architecture gets the
			// 64 name.
			return isX86Architecture() ? "api_lec.dll" : "api_lec64.dll";
		}
		if (isMac() || isMacOSX()) {
			return "libapi_lec.dylib";
		}
		return isX86Architecture() ? "libapileclux.so" : "libapileclux64.so";
	}

	public static String name() {
		return System.getProperty("os.name");
	}

	/**
	 * Loads the library from getLibPath(); the facade's calls go to it from then on.
	 */
	public static synchronized void declarationInstance() {
		try {
			// A second call replaces the instance, and proxies from FabriqueAccesApiLec follow the
			// new one.
			instance = Native.load(getLibPath(), IApiLec.class);
		} catch (UnsatisfiedLinkError ex) {
			// On failure the previous instance is kept, which is null on a first load. The error
			// carries code 9, ERR_INIT_FICHIER.
			throw new VitaleException(CodeErreur.ERR_INIT_FICHIER.getLabel() + " - " + getLibPath(), CodeErreur.ERR_INIT_FICHIER.getCode());
		}
	}

	/**
	 * It is synchronized like declarationInstance(), so each thread sees the instance another
	 * thread loaded.
	 */
	static synchronized IApiLec getInstance() {
		if (instance == null) {
			throw new VitaleException(fr.solmedex.cps.Errors.INIT_ERROR.getMessage(), CodeErreur.ERR_INIT_FICHIER);
		}
		return instance;
	}
}
