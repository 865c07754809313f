package fr.jalbenex.vitale;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.util.FileSystemUtils;

/**
 * The readers' library stand-in of stubs/api_lec, built once per test run, and module folders
 * copied from its example.
 */
public class ApiLec {

    private static Path lib;

    /**
     * Runs make only once per JVM, and synchronized keeps parallel tests from building at the same
     * time. A non-zero exit fails the caller.
     */
    public static synchronized String lib() throws Exception {
        if (lib == null) {
            Path out = Path.of("target", "api_lec").toAbsolutePath();
            Process make = new ProcessBuilder("make", "-s", "-C", "stubs/api_lec", "OUT=" + out).inheritIO().start();
            if (make.waitFor() != 0) {
                throw new IllegalStateException("make failed");
            }
            lib = out.resolve("libapileclux64.so");
        }
        return lib.toString();
    }

    /**
     * A copy of stubs/api_lec/module: two readers, a Vitale card with two beneficiaries, a CPS
     * card whose PIN is 1234.
     */
    public static Path module(Path dir) throws Exception {
        FileSystemUtils.copyRecursively(Path.of("stubs", "api_lec", "module"), dir);
        return dir;
    }

    public static String ini(Path module) {
        return module.resolve("api_lec.ini").toString();
    }

    public static void oneReader(Path module) throws Exception {
        // Overwrites the ini so the library lists one reader, used for both cards.
        Files.writeString(module.resolve("api_lec.ini"), "version=6.10\nlecteur=Lecteur bi-fente;0\n");
    }
}
