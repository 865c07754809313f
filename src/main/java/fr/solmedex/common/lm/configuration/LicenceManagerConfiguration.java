/*
 * Creates the LicenseService bean from the devbox-sante.lm properties, but only when the context
 * holds no other LicenseService bean. It logs each setting at startup, with the token and licence
 * key passed through LicenseService.truncateToken rather than printed as given. The licence key is
 * cleaned before the service gets it.
 */
package fr.solmedex.common.lm.configuration;

import fr.solmedex.common.lm.model.Environment;
import fr.solmedex.common.lm.service.LicenseService;
import fr.solmedex.common.lm.service.LogQueue;

import io.micrometer.common.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LicenceManagerConfiguration {

  private static final Logger log = LoggerFactory.getLogger(LicenceManagerConfiguration.class);
  
  @Bean
  @ConditionalOnMissingBean
  public LicenseService licenseService(
      RestTemplateBuilder restTemplateBuilder,
      LogQueue logQueue,
      @Value("${devbox-sante.lm.backendUrl:https://backend.lm-vendor.example}") String backendUrl,
      @Value("${devbox-sante.lm.env}") Environment env,
      @Value("${devbox-sante.lm.token:#{null}}") String token,
      @Value("${devbox-sante.lm.licenseKey:#{null}}") String licenseKey,
      @Value("${devbox-sante.lm.client}") String client,
      @Value("${devbox-sante.lm.version}") String version
  ) {
    log.info("Initialize Licence Manager");
    log.info("lm.backendUrl: " + backendUrl);
    log.info("lm.client: " + client);
    log.info("lm.token: " + LicenseService.truncateToken(token));
    log.info("lm.licenseKey: " + LicenseService.truncateToken(licenseKey));
    log.info("lm.env: " + env);
    log.info("lm.version: " + version);
    // A key that is empty or has the text null anywhere in it becomes null: "null" and "abc-null"
    // both give null, while "ABC-123" is passed on unchanged.
    String key = StringUtils.isNotEmpty(licenseKey) && !licenseKey.contains("null") ? licenseKey : null;

    // The constructor takes token and key before env, version and client, which is not the order
    // of the parameters above.
    return new LicenseService(restTemplateBuilder, logQueue, backendUrl, token, key, env, version, client);
  }
}
