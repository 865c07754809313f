/*
 * Detects the host operating system by substring tests on the lowercased "os.name" property, and
 * uses the result to find a native library file. getLibPath returns a fixed per-OS default when no
 * path is given, choosing the Windows system folder by the JVM's bit width. Otherwise it only
 * makes sure the given path carries the platform's library extension. Every check reads the same
 * static value, so the answers stay the same for the whole run.
 */
package fr.solmedex.cps.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

	private static final Logger	log		= LoggerFactory.getLogger(SystemUtils.class);

	/**
	 * Read once when the class loads; each check lowercases it, so matching ignores case.
	 */
	private static String		osname	= System.getProperty("os.name");

	public static String getLibExtension() {
		// The JVM maps a library name to its platform file name, e.g. "libtest.so" on Linux or
		// "test.dll" on Windows; the text after the last dot ("so", "dll") is the extension.
		String libname = System.mapLibraryName("test");
		String libext = libname.substring(libname.lastIndexOf('.') + 1);
		return libext;
	}

	public static String getLibPath(String path) {
		log.info("Path init = " + path);
		log.info("OS name = " + osname.toLowerCase());

		// A null or blank path selects a built-in default; the macOS tests come before Linux and
		// Windows.
		if (path == null || path.trim().length() <= 0) {
			if (isMacOSX() || isMac()) {
				return "/usr/local/lib/libcps3_pkcs11_osx.dylib";
			} else if (isLinux()) {
				return "/usr/local/galss/libcps_pkcs11_lux.so";
			} else if (isWindows()) {
				// A 32-bit JVM on Windows gets the library from SysWOW64, a 64-bit one from
				// System32.
				if (isX86Architecture()) {
					return System.getenv("WINDIR") + "\\SysWOW64\\cps3_pkcs11_w32.dll";
				} else {
					return System.getenv("WINDIR") + "\\System32\\cps3_pkcs11_w64.dll";
				}
			} else {
				return "cps3_pkcs11_w64." + getLibExtension();
			}
		} else {
			// A substring test, not a suffix test: "/opt/cps.so.1" already contains ".so" and is
			// returned as is, while "/opt/cps" becomes "/opt/cps.so".
			if (path.contains("." + getLibExtension())) {
				return path;
			} else {
				return path + "." + getLibExtension();
			}
		}
	}

	public static boolean isUnix() {
		return (isAix() || isFreeBSD() || isHPUX() || isLinux()
			|| isMacOSX() || isOpenUnix() || isSolaris());
	}

	public static boolean isLinux() {
		return osname.toLowerCase().contains("linux");
	}

	public static boolean isMacOSX() {
		return osname.toLowerCase().contains("mac os x");
	}

	public static boolean isMac() {
		// True only for names holding "mac" but not "mac os x", so this and isMacOSX never both
		// hold.
		return (!isMacOSX() && osname.toLowerCase().contains("mac"));
	}

	public static boolean isWindows() {
		return osname.toLowerCase().startsWith("windows");
	}

	public static boolean isWindows95() {
		return osname.toLowerCase().contains("windows 95");
	}

	public static boolean isWindows98() {
		return osname.toLowerCase().contains("windows 98");
	}

	public static boolean isWindowsME() {
		return osname.toLowerCase().contains("windows me");
	}

	public static boolean isWindowsNT() {
		return osname.toLowerCase().contains("windows nt");
	}

	public static boolean isWindows2000() {
		return osname.toLowerCase().contains("windows 2000");
	}

	public static boolean isWindowsXP() {
		return osname.toLowerCase().contains("windows xp");
	}

	public static boolean isWindows2003() {
		return osname.toLowerCase().contains("windows 2003");
	}

	public static boolean isWindowsVista() {
		return osname.toLowerCase().contains("windows vista");
	}

	public static boolean isWindows7() {
		return osname.toLowerCase().contains("windows 7");
	}

	public static boolean isSolaris() {
		return osname.toLowerCase().contains("solaris") || osname.toLowerCase().contains("sunos");
	}

	public static boolean isHPUX() {
		return osname.toLowerCase().contains("hp-ux");
	}

	public static boolean isAix() {
		return osname.toLowerCase().contains("aix");
	}

	public static boolean isFreeBSD() {
		return osname.toLowerCase().contains("freebsd");
	}

	public static boolean isOpenUnix() {
		return osname.toLowerCase().contains("openunix");
	}

	public static boolean isUnixWare() {
		return osname.toLowerCase().contains("unixware");
	}

	public static boolean isVistaWare() {
		return isWindows7() || isWindowsVista();
	}

	public static boolean isXPWare() {
		return isWindows2000() || isWindowsXP() || isWindows2003();
	}

	public static boolean isX86Architecture() {
		// Reads the JVM's data model, not the OS's: a 32-bit JVM on a 64-bit system still returns
		// true.
		return System.getProperty("sun.arch.data.model").equals("32");
	}

}
