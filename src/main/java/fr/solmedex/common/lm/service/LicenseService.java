/*
 * Keeps a licence for this client current by polling the licence backend, and posts usage logs to
 * that same backend. The constructor starts with a temporary licence holding every component,
 * queues a START log, and builds a RestTemplate on the backend URL whose interceptor puts client,
 * token, key and environment headers on each request. Two scheduled methods feed downloadLicense:
 * a fast one that polls only while the licence is still temporary, and a slow daily one. Both set
 * the shared license and isTempLicense fields. addLogs stamps host details on queued logs and
 * reports whether the backend accepted them.
 */
package fr.solmedex.common.lm.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solmedex.common.lm.exception.LicenseException;
import fr.solmedex.common.lm.model.Component;
import fr.solmedex.common.lm.model.Environment;
import fr.solmedex.common.lm.model.License;
import fr.solmedex.common.lm.model.Log;

import io.micrometer.common.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class LicenseService {

    private final static Logger log = LoggerFactory.getLogger(LicenseService.class);
    
    // The constructor builds the RestTemplate before @Value injection, so it sees these initial values.
    @Value("${lm.licence.readTimeout:5000}")
    private int readTimeout = 5000;

    @Value("${lm.licence.connectTimeout:5000}")
    private int connectTimeout = 5000;

    private final RestTemplate restTemplate;

    /**
     * Holds the temporary licence, a downloaded one, or null; null comes from a 401 reply or from
     * a successful call that returned no body.
     */
    private License license;
    private boolean isTempLicense = true;

    private final Environment env;
    private final String backendUrl;
    private final String token;
    private final String mac;
    private final String version;
    private final String os;
    private final LogQueue logQueue;
    private final String client;

    /**
     * Field injection fills this after the constructor has run, so it is used only later, to print
     * a downloaded licence.
     */
    @Autowired
    private ObjectMapper mapper;

    public LicenseService(RestTemplateBuilder restTemplateBuilder,
            LogQueue logQueue, 
            String backendUrl,
            String token,
            String licenseKey,
            Environment env,
            String version,
            String client) {

        // Starting with a temporary licence means getLicense returns components even before the
        // first download, which comes five seconds after startup.
        this.license = createTempLicense();
        this.logQueue = logQueue;
        this.backendUrl = backendUrl;
        this.token = token;
        this.env = env;
        this.client = client;
        // Read once here; null if the hardware address could not be found, and every log sent by
        // addLogs carries it.
        this.mac = getAddressMac();
        this.os = System.getProperty("os.name");
        this.version = version;

        this.restTemplate = restTemplateBuilder
                .uriTemplateHandler(new DefaultUriBuilderFactory(backendUrl))
                .additionalInterceptors(new RestTemplateHeaderModifierInterceptor(client, token, licenseKey, this.env))
                .connectTimeout(Duration.ofMillis(this.connectTimeout))
                .readTimeout(Duration.ofMillis(this.readTimeout)).build();
        // Goes through LogQueue.add, which keeps only the newest 100 entries; LogScheduler sends
        // them later.
        logQueue.add(Log.builder().type(Log.LogType.START).build());
    }

    /**
     * First run comes one day (86,400,000 ms) after startup, then at lm.licence.updateRate, which
     * defaults to one day. getLicense also calls this directly when the licence is null.
     */
    @Scheduled(initialDelay = 1 * 24 * 60 * 60 * 1000, fixedRateString = "${lm.licence.updateRate:86400000}")
    public final void updateLocalLicense() {
        downloadLicense();
    }

    /**
     * Polls every lm.licence.updateTempRate (default 600,000 ms, ten minutes) but only downloads
     * while no download has yet finished without an exception; after that the daily task takes
     * over.
     */
    @Scheduled(initialDelay = 5000, fixedRateString = "${lm.licence.updateTempRate:600000}")
    public final void updateTempLicense() {
        if (isTempLicense) {
            downloadLicense();
        }
    }

    private void downloadLicense() {
        // Set before the call so that any exception leaves the licence marked temporary, and the
        // ten-minute poll keeps retrying.
        isTempLicense = true;
        try {
            this.license = restTemplate.getForObject("/license", License.class);
            if (license != null) {
                log.info(" /license return \n{}", truncateTokenLicenseToPrint(license,  mapper));
            } else {
                log.warn("Licence non trouvé pour le  " + client);
            }
            // Reached only when no exception was thrown, including when the body was empty and
            // license is now null.
            isTempLicense = false;

        } catch (HttpStatusCodeException ex) {
            log.warn("Licence non trouvé pour le  " + client, ex);
            int statusCode = ex.getStatusCode().value();
            // A 401 clears the licence instead of falling back, so getLicense will trigger a fresh
            // download on its next call; isTempLicense stays true.
            if (statusCode == 401) {
                this.license = null;
                return;
            }

            // Any other HTTP error status, and any other exception below, falls back to a full
            // temporary licence.
            this.license = createTempLicense();

        } catch (Exception ex) {
            log.warn("License non trouvé pour " + client, ex);
            this.license = createTempLicense();
        }

    }
    
    boolean isTemporaryLicence() {
        return isTempLicense;
    }

    public License getLicense() {
        // Null after a 401 or an empty reply; a synchronous download is attempted and its result
        // returned, which may still be null.
        if (this.license == null) {
            updateLocalLicense();
        }
        return this.license;
    }

    public boolean addLogs(List<Log> logs) {

        // Mutates the caller's Log objects in place, so entries still held in LogQueue carry these
        // values too.
        logs.stream().forEach(l -> {
            l.setMac(mac);
            l.setOs(os);
            l.setVersion(version);
            l.setClient(client);
            l.setEnv(env);
        });
        HttpEntity<List<Log>> request = new HttpEntity<>(logs);

        try {
            ResponseEntity result = restTemplate
                    .postForEntity("/license/logs", request, Void.class);
            if (result.getStatusCode().is2xxSuccessful()) {
                return true;
            } else {
                if (result.getBody() != null && result.getBody() instanceof LicenseException) {
                    LicenseException ex = (LicenseException) result.getBody();
                    log.error(ex.getCode().getCode() + ex.getCode().getLabel());
                }
            }
        } catch (HttpClientErrorException clientEx) {
            log.error(clientEx.getMessage());
        }
        return false;
    }

    private License createTempLicense() {
        log.info("Création d’une licence temporaire ...");

        // One component per ComponentName value, with only the name set; no token or other licence
        // fields are filled.
        List<Component> newComponents = Arrays.stream(Component.ComponentName.values())
                .map(m -> Component.builder().name(m).build())
                .collect(Collectors.toList());

        return License.builder().components(newComponents).build();
    }

    private String getAddressMac() {

        try {
            InetAddress localHost = InetAddress.getLocalHost();
            NetworkInterface ni = NetworkInterface.getByInetAddress(localHost);
            // If the interface or its hardware address is null, the resulting exception is caught
            // below and the method returns null.
            byte[] hardwareAddress = ni.getHardwareAddress();

            String[] hexadecimal = new String[hardwareAddress.length];
            for (int i = 0; i < hardwareAddress.length; i++) {
                // Each byte becomes two uppercase hex digits, so the bytes 0x0A and 0x1B end up as
                // "0A-1B" after the join.
                hexadecimal[i] = String.format("%02X", hardwareAddress[i]);
            }
            return String.join("-", hexadecimal);
        } catch (Throwable ex) {
            log.warn("Lecture mac", ex);
        }
        return null;
    }


    /**
     * Keeps the first four characters plus "...", so "abcdef" becomes "abcd..."; null and strings
     * shorter than four come back unchanged.
     */
    public static String truncateToken(String key) {
        return key != null && key.length() >= 4 ? key.substring(0, 4) + "..." : key;
    }

    public static String truncateToken(UUID key) {
        if (key == null) {
            return null;
        }
        // A UUID string is always 36 characters, so in practice this yields its first four
        // characters followed by "...".
        return key.toString().length() < 4 ? key.toString() : key.toString()
                .substring(0, 4) + "...";
    }

    public static String truncateTokenLicenseToPrint(License license, ObjectMapper mapper) throws JsonProcessingException  {
        if (license == null) {
            return null;
        }

        String licenseStr = mapper.writeValueAsString(license);

        if (license.getToken() == null) {
            return licenseStr;
        }
        // Replaces every occurrence of the full token in the JSON with its four-character form, so
        // the log shows "abcd..." instead.
        return licenseStr.replace(license.getToken().toString(), truncateToken(license.getToken()));
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public boolean isTempLicense() {
        return isTempLicense;
    }

    public Environment getEnv() {
        return env;
    }

    public String getBackendUrl() {
        return backendUrl;
    }

    public String getToken() {
        return token;
    }

    public String getMac() {
        return mac;
    }

    public String getVersion() {
        return version;
    }

    public String getOs() {
        return os;
    }

    public LogQueue getLogQueue() {
        return logQueue;
    }

    public String getClient() {
        return client;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Runs on every request made through the service's RestTemplate and adds the headers before
     * the request goes out.
     */
    public static class RestTemplateHeaderModifierInterceptor implements ClientHttpRequestInterceptor {

        private final String token;
        private final String client;
        private final String key;
        private final Environment env;

        public RestTemplateHeaderModifierInterceptor(String client, String token, String key, Environment env) {
            this.client = client;
            this.token = token;
            this.key = key;
            this.env = env;
        }

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
                throws IOException {
            request.getHeaders().add("Accept", MediaType.APPLICATION_JSON.toString());
            // Token, client and key are sent only when non-empty and not the literal text "null",
            // which a placeholder can resolve to.
            if (StringUtils.isNotEmpty(token) && !"null".equals(token)) {
                request.getHeaders().add("token", token);
            }
            if (StringUtils.isNotEmpty(client) && !"null".equals(client)) {
                request.getHeaders().add("client", client);
            }
            if (StringUtils.isNotEmpty(key) && !"null".equals(key)) {
                request.getHeaders().add("licenseKey", key);
            }
            // Always sent, so env must be non-null or every request fails here.
            request.getHeaders().add("env", env.name());
            request.getHeaders().add("Content-Type", MediaType.APPLICATION_JSON.toString());
            return execution.execute(request, body);
        }

    }

}
