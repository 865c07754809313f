/*
 * Runs PropertiesConfiguration's main in a child JVM with the same java binary and class path, and
 * sets the child's working folder to a temporary folder. It then checks the rewritten
 * application.yml and the last word the program prints. run merges standard error into standard
 * output, reads all of it, then requires exit code 0.
 */
package fr.solmedex.clients.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as its users do: a separate process in the folder holding application.yml.
 */
class PropertiesConfigurationTest {

    private static String run(Path folder) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PropertiesConfiguration.class.getName())
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // Reading everything before waitFor keeps the child from blocking on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        return output;
    }

    @Test
    void writesTheFolderPathsIntoApplicationYml(@TempDir Path folder) throws Exception {
        // Each placeholder with an empty default should be replaced by a path under the folder's
        // santesocial subfolder.
        Files.writeString(folder.resolve("application.yml"), """
                vitale:
                  libFilePath: ${vitale.libFilePath:}
                  iniFilePath: ${vitale.iniFilePath:}
                cps: ${cps.module.path:}
                """);

        String output = run(folder);

        String root = folder.toAbsolutePath().toString();
        assertEquals("""
                vitale:
                  libFilePath: %1$s/santesocial/api_lec/libapileclux64.so
                  iniFilePath: %1$s/santesocial/api_lec/api_lec.ini
                cps: %1$s/santesocial/cps/libcps_pkcs11_lux.so
                """.formatted(root), Files.readString(folder.resolve("application.yml")));
        // The printed output ends with true when application.yml was found and rewritten, and with
        // false when the file is absent.
        assertTrue(output.endsWith("true"), output);
    }

    @Test
    void printsFalseWithoutApplicationYml(@TempDir Path folder) throws Exception {
        assertTrue(run(folder).endsWith("false"));
    }
}
