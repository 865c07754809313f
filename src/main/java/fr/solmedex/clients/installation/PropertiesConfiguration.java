/*
 * Rewrites application.yml in the working directory so its placeholders hold absolute native
 * library paths for the host platform, then prints true or false and exits. main reads the whole
 * file as UTF-8 and fills in the eureka URL when a first argument is given. It then fills the
 * vitale and cps placeholders by joining the working directory with a relative path chosen by the
 * OS and data-model checks. Those checks read osname, which is captured once when the class loads.
 */
package fr.solmedex.clients.installation;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PropertiesConfiguration {
    private static final String WIN_API_PATH = "\\santesocial\\api_lec\\";

    private static final String WIN_CPS_PATH = "\\santesocial\\cps\\";

    private static final String MAC_API_PATH = "/santesocial/api_lec/";

    private static final String MAC_CPS_PATH = "/santesocial/cps/";

    public static void main(String... args) {
        try {
            Path currentRelativePath = Paths.get("");
            String rootPath = currentRelativePath.toAbsolutePath().toString();
            // The file is overwritten in place; a missing or unreadable file raises IOException,
            // which the catch below reports by printing false.
            Path source = Paths.get(rootPath + "/application.yml");
            Charset charset = StandardCharsets.UTF_8;
            // Read configuration file (YAML)
            String content = new String(Files.readAllBytes(source), charset);
            // Set eureka port number
            if (args != null && args.length > 0) {
                System.out.println("INFO : eureka url " + args[0]);
                content = content.replace("${eureka.url:}", "http://localhost:" + args[0]);
                System.out.println("INFO eureka url: " + "http://localhost:" + args[0]);
            }
            // Set absolute path of vitale library
            content = content.replace("${vitale.libFilePath:}", rootPath + getApiLecLibName());
            content = content.replace("${vitale.iniFilePath:}", rootPath + getApiLecIniName());
            // Set absolute path of cps library
            content = content.replace("${cps.module.path:}", rootPath + getCpsLibName());
            // Write updated configuration file
            Files.write(source, content.getBytes(charset));
            System.out.println("INFO : libFilePath " + rootPath + getApiLecLibName());
            System.out.println("INFO : iniFilePath " + rootPath + getApiLecIniName());
            System.out.println("INFO : cpsPath " + rootPath + getCpsLibName());
            System.out.println("INFO : application yaml updated");
            // Printed without a line break as the last standard-output text; the catch prints
            // false in its place.
            System.out.print("true");
        } catch (final IOException ex) {
            System.err.println("ERROR : " + ex.getMessage());
            ex.printStackTrace(System.err);
            System.out.print("false");
        }
        // The exit status is 0 on both paths, so only the printed true or false tells success from
        // failure.
        System.exit(0);
    }

    /**
     * Get API-LEC library name
     *
     * @return API LEC (.so, .dylib, .dll)
     */
    private static String getApiLecLibName() {
        // Windows is tested before Mac, so any other system, Linux included, gets the .so names
        // under the slash-separated directory.
        if (isWindows()) {
            if (isX86Architecture()) {
                return WIN_API_PATH + "api_lec.dll";
            } else {
                return WIN_API_PATH + "api_lec64.dll";
            }
        } else if (isMac()) {
            return MAC_API_PATH + "libapi_lec.dylib"; // set mac path
        } else {
            if (isX86Architecture()) {
                return MAC_API_PATH + "libapileclux.so";
            } else {
                return MAC_API_PATH + "libapileclux64.so";
            }
        }
    }

    /**
     * Get API-LEC initialization file name
     *
     * @return API LEC NAME (.ini)
     */
    private static String getApiLecIniName() {
        if (isWindows()) {
            return WIN_API_PATH + "api_lec.ini";
        } else {
            return MAC_API_PATH + "api_lec.ini";
        }
    }

    /**
     * Get CPS library name
     *
     * @return CPS library name (.so, .dylib, .dll)
     */
    private static String getCpsLibName() {
        if (isWindows()) {
            if (isX86Architecture()) {
                return WIN_CPS_PATH + "cps3_pkcs11_w32.dll";
            } else {
                return WIN_CPS_PATH + "cps3_pkcs11_w64.dll";
            }
        } else if (isMac()) {
            return MAC_CPS_PATH + "libcps3_pkcs11_osx.dylib";
        } else {
            // Unlike the API-LEC library, the non-Windows, non-Mac CPS name has no 32/64-bit
            // variant.
            return MAC_CPS_PATH + "libcps_pkcs11_lux.so";
        }
    }

    private static final String osname = System.getProperty("os.name");

    /**
     * Get operating system name.
     *
     * @return operating system name.
     */
    public static String name() {
        return osname;
    }

    public static boolean isLinux() {
        return osname.toLowerCase().contains("linux");
    }

    public static boolean isMac() {
        // Case-insensitive substring match, so a name such as Mac OS X counts.
        return osname.toLowerCase().contains("mac");
    }

    public static boolean isWindows() {
        return osname.toLowerCase().startsWith("windows");
    }

    public static boolean isX86Architecture() {
        // This tests the JVM data model, not the OS; any value other than 32 selects the 64-bit
        // file names.
        return System.getProperty("sun.arch.data.model").equals("32");
    }

}
