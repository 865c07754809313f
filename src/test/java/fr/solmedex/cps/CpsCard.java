/*
 * Makes the SoftHSM card once per JVM by running make-card.sh into target/cps-card, then finds the
 * SoftHSM PKCS#11 library and caches its path for every later caller.
 */
package fr.solmedex.cps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.util.FileSystemUtils;

/**
 * The CPS card stand-in of stubs/cps-card, written once per test run into target/cps-card, where
 * SOFTHSM2_CONF (set by the build) points.
 */
public class CpsCard {

    private static String module;

    public static synchronized String module() throws Exception {
        if (module == null) {
            Path dir = Path.of("target", "cps-card");
            // Clears what an earlier run left, so the script starts on an empty directory.
            FileSystemUtils.deleteRecursively(dir);
            Process process = new ProcessBuilder("bash", "stubs/cps-card/make-card.sh", dir.toString()).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("make-card.sh failed");
            }
            // Falls back to the first /usr/lib subdirectory holding softhsm/libsofthsm2.so; when
            // none does, the [0] access throws ArrayIndexOutOfBoundsException.
            module = Files.exists(Path.of("/usr/lib/softhsm/libsofthsm2.so")) ? "/usr/lib/softhsm/libsofthsm2.so"
                    : new File("/usr/lib").listFiles((d, name) -> new File(d, name + "/softhsm/libsofthsm2.so").exists())[0]
                            + "/softhsm/libsofthsm2.so";
        }
        return module;
    }
}
