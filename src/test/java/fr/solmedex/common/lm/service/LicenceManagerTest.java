/*
 * Starts a web application on a random port with the licence manager's auto-configuration and an
 * INSI controller. It runs against a licence server launched from
 * stubs/licence-server/LicenceServer.java in a child JVM. backendUrl picks a free port, starts the
 * server, waits until it accepts connections and then registers its URL; stopLicenceServer kills
 * it after all tests. The tests share the LicenseService, LogQueue and LogScheduler beans, so each
 * test resets what it relies on: it clears the queue, sets a licence through reflection and
 * restores the flag, or zeroes the scheduler's counters.
 */
package fr.solmedex.common.lm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.common.lm.model.ErrorCodes;
import fr.solmedex.common.lm.model.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Import;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * The licence manager as Spring joins it in a web application, against the licence server
 * stand-in of stubs/, which refuses every request.
 */
@SpringBootTest(classes = LicenceManagerTest.Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "devbox-sante.lm.env=DEV", "devbox-sante.lm.client=test-client", "devbox-sante.lm.version=1.0",
        "server.error.include-message=always",
        "spring.autoconfigure.exclude=fr.solmedex.cps.boot.CpsAutoConfiguration,fr.jalbenex.vitale.boot.VitaleAutoConfiguration"})
class LicenceManagerTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Insi.class)
    static class Application {
    }

    /**
     * A route on the INSI component's logged path that answers with the status it is given.
     */
    @RestController
    static class Insi {
        @GetMapping("/insi/{status}")
        ResponseEntity<String> answer(@PathVariable int status) {
            // The body holds the status, so the tests can tell which response reached the client
            // and which body was logged.
            return ResponseEntity.status(status).body("insi answer " + status);
        }
    }

    private static Process licenceServer;

    @DynamicPropertySource
    static void backendUrl(DynamicPropertyRegistry registry) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is released when the socket
        // closes so the child can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // java runs the single .java file directly in source-file mode, and inheritIO sends the
        // server's output to the test console.
        licenceServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/licence-server/LicenceServer.java", String.valueOf(port)).inheritIO().start();
        // Tries to connect every 200 ms and rethrows after the 102nd failure, about 20 seconds in
        // all.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException ex) {
                if (i > 100) throw ex;
                Thread.sleep(200);
            }
        }
        // Registered only after a connection succeeds, so the context starts against a server that
        // is listening.
        registry.add("devbox-sante.lm.backendUrl", () -> "http://127.0.0.1:" + port);
    }

    @AfterAll
    static void stopLicenceServer() {
        licenceServer.destroy();
    }

    @Autowired
    LicenseService licenseService;
    @Autowired
    LogQueue logQueue;
    @Autowired
    LogScheduler logScheduler;
    @Autowired
    ApplicationEventPublisher publisher;
    @LocalServerPort
    int port;

    @Test
    void refusedDownloadLeavesNoLicenceAndEveryRequestIsRefused() throws Exception {
        // A refused download leaves no licence. The queue is then cleared so that the refusal
        // becomes the first log.
        licenseService.updateTempLicense();
        assertNull(licenseService.getLicense());
        logQueue.clear();

        HttpResponse<String> response = send("/vitale/read");

        // Without a licence the request is answered 401. server.error.include-message=always puts
        // the message, with its DBX-LM code, into the error body.
        assertEquals(401, response.statusCode());
        assertTrue(response.body().contains("DBX-LM"), response.body());
        // Index 0 holds the refusal because the queue was emptied just before the request.
        Log refusal = logQueue.getAll().get(0);
        assertEquals(Log.LogType.EXCEPTION, refusal.getType());
        assertEquals(ErrorCodes.NOT_AUTHORIZED, refusal.getErrorCode());
        assertEquals("/vitale/read", refusal.getServicePath());
    }

    @Test
    void responsesOnALoggedPathReachTheClientAndAnErrorIsLoggedWithItsBody() throws Exception {
        // The temporary licence, kept from the scheduled download (refused by the stand-in) while the test runs.
        ReflectionTestUtils.setField(licenseService, "isTempLicense", false);
        // Installs the licence from the private createTempLicense as the service's current
        // licence.
        ReflectionTestUtils.setField(licenseService, "license", ReflectionTestUtils.invokeMethod(licenseService, "createTempLicense"));
        try {
            HttpResponse<String> error = send("/insi/400");
            HttpResponse<String> served = send("/insi/200");

            assertEquals("insi answer 400", error.body());
            assertEquals("insi answer 200", served.body());
            // An error response is logged as EXCEPTION, with its status and its body in both
            // message and exception. A successful response is logged as ACCESS.
            Log errorLog = logQueue.getAll().stream().filter(l -> "/insi/400".equals(l.getServicePath())).findFirst().orElseThrow();
            assertEquals(Log.LogType.EXCEPTION, errorLog.getType());
            assertEquals(400, errorLog.getStatusCode());
            assertEquals("insi answer 400", errorLog.getMessage());
            assertEquals("insi answer 400", errorLog.getException());
            assertTrue(logQueue.getAll().stream().anyMatch(l -> "/insi/200".equals(l.getServicePath()) && l.getType() == Log.LogType.ACCESS));
        } finally {
            // Restored even when an assertion fails, so later tests find the service flagged as
            // holding a temporary licence again.
            ReflectionTestUtils.setField(licenseService, "isTempLicense", true);
        }
    }

    private HttpResponse<String> send(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void applicationEventWithLmKeyKeepsOnlyExtraStringsAsMetadata() throws Exception {
        // The source map holds key LM_X, message m and the extra entries user and count; only the
        // String entry user should end up as metadata. The empty braces make an anonymous
        // subclass, because ApplicationEvent is abstract.
        publisher.publishEvent(new ApplicationEvent(Map.of("key", "LM_X", "message", "m", "user", "a", "count", 3)) {
        });

        Optional<Log> queued = Optional.empty();
        // Polls up to 50 times every 100 ms, about 5 seconds, because the log may be queued only
        // after publishEvent returns.
        for (int i = 0; i < 50 && queued.isEmpty(); i++) {
            Thread.sleep(100);
            queued = logQueue.getAll().stream().filter(l -> "LM_X".equals(l.getKey())).findFirst();
        }
        assertEquals("m", queued.orElseThrow().getMessage());
        assertEquals(Map.of("user", "a"), queued.get().getMetadata());
        // The version comes from the devbox-sante.lm.version property set on the test.
        assertEquals("1.0", queued.get().getVersion());
    }

    @Test
    void refusedSendKeepsTheLogsAndSkipsTheNextRuns() {
        logQueue.add(Log.builder().type(Log.LogType.START).build());
        List<Log> before = logQueue.getAll();
        // Zeroed so the counts below don't depend on scheduled runs made earlier in the context.
        logScheduler.failureCount = 0;
        logScheduler.avoidCount = 0;

        // The server refuses the send, so the queue stays unchanged and avoidCount becomes 2.
        logScheduler.sendLog();

        assertEquals(before, logQueue.getAll());
        assertEquals(2, logScheduler.avoidCount);
        // Two skipped runs bring avoidCount back to 0. The next refused send sets it to 4, so the
        // number of runs skipped doubles after each failure: 2, then 4.
        logScheduler.sendLog();
        logScheduler.sendLog();
        assertEquals(0, logScheduler.avoidCount);
        logScheduler.sendLog();
        assertEquals(4, logScheduler.avoidCount);
    }
}
