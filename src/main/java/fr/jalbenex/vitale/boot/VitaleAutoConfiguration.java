/*
 * Registers a Spring bean that builds VitaleFacade instances when VitaleFacadeImpl is on the
 * classpath and no other VitaleFacadeFactory bean exists. Each call to the factory picks a dialog
 * provider from a property and builds a running context from the configured library, ini and
 * crypto paths. If the context reports that its configuration changed, its paths replace the
 * stored fields and are written back into the YAML file named by the spring.config.location system
 * property. Later factory calls then read the updated fields.
 */
package fr.jalbenex.vitale.boot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import fr.jalbenex.vitale.VitaleException;
import fr.jalbenex.vitale.VitaleFacade;
import fr.jalbenex.vitale.VitaleFacadeFactory;
import fr.jalbenex.vitale.VitaleFacadeImpl;
import fr.jalbenex.vitale.VitaleFactory;
import fr.jalbenex.vitale.providers.DialogProviderConsole;
import fr.jalbenex.vitale.providers.DialogProviderPopup;
import fr.jalbenex.vitale.providers.NoDialogProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * {@link VitaleFacadeFactory} provides a VitaleFacade instance
 */
@Configuration
@ConditionalOnClass(VitaleFacadeImpl.class)
public class VitaleAutoConfiguration {

  private static final Logger log = LoggerFactory.getLogger(VitaleAutoConfiguration.class);

  /**
   * An absent property injects an empty value rather than failing startup.
   */
  @Value("${devbox-sante.vitale.libFilePath:}")
  private String libFilePath;

  @Value("${devbox-sante.vitale.iniFilePath:}")
  private String iniFilePath;

  @Value("${devbox-sante.cps.module.path:}")
  private String cryptoFilePath;

  /**
   * "none" and "text" choose their own providers; any other value gets the Swing popup provider.
   */
  @Value("${devbox-sante.vitale.dialogProvider:swing}")
  private String dialogProvider;

  /**
   * Null when the system property is not set, in which case saveSpringConfig writes nothing.
   */
  @Value("#{systemProperties['spring.config.location']}")
  private String springConfigLocation;

  @Bean
  @ConditionalOnMissingBean(VitaleFacadeFactory.class)
  public VitaleFacadeFactory vitaleFacadeFactory() {
    // The lambda reads the fields at call time, not at bean creation, so paths replaced by
    // initFacade apply to every later call.
    return () -> {
      log.info("springConfigLocation = " + springConfigLocation);

      switch (dialogProvider) {
        case "none":
          var vitaleFactory = VitaleFactory.createWithContext(libFilePath, iniFilePath, cryptoFilePath, new NoDialogProvider());
          log.info("VitaleFacade created with NoDialogProvider.");
          return initFacade(vitaleFactory);
        case "text":
          vitaleFactory = VitaleFactory.createWithContext(libFilePath, iniFilePath, cryptoFilePath, new DialogProviderConsole());
          log.info("VitaleFacade created with DialogProviderConsole.");
          return initFacade(vitaleFactory);
        case "swing":
        // An unrecognised value such as "popup" also lands here.
        default:
          vitaleFactory = VitaleFactory.createWithContext(libFilePath, iniFilePath, cryptoFilePath, new DialogProviderPopup());
          log.info("VitaleFacade created with DialogProviderPopup.");
          return initFacade(vitaleFactory);
      }
    };
  }

  private VitaleFacade initFacade(final VitaleFactory.VitaleRunningContext vitale) {
    // The fields are overwritten before saving because saveSpringConfig reads the fields, not the
    // context.
    if (vitale.isNeedUpdateConfig()) {
      iniFilePath = vitale.getIniFilePath();
      libFilePath = vitale.getLibFilePath();
      cryptoFilePath = vitale.getCryptoFilePath();
      saveSpringConfig();
    }
    log.info("Vitale configuration : {}", vitale.getInformationAPI().toString());
    return vitale.getVitaleFacade();
  }

  /**
   * Reads the YAML file into a map, makes sure the nested devbox-sante.vitale map exists, sets
   * libFilePath and iniFilePath there, then writes the whole map back over the file.
   */
  private void saveSpringConfig() {
    try {
      log.info("springConfigLocation = " + springConfigLocation);
      if (springConfigLocation == null) {
        log.debug("springConfigLocation non spécifiée");
      } else {
        var configFile = new File(springConfigLocation);
        if (!configFile.isFile()) {
          log.debug("springConfigLocation n'est pas un fichier");
        } else {
          var om = new ObjectMapper(new YAMLFactory());
          var config = om.readValue(configFile, Map.class);
          var solmeDexMap = (Map) config.get("devbox-sante");
          if (solmeDexMap == null) {
            solmeDexMap = new HashMap<String, Object>();
            config.put("devbox-sante", solmeDexMap);
          }
          // The put is needed even for an existing map, because a default created by getOrDefault
          // is not yet attached to its parent.
          var vitaleMap = (Map) solmeDexMap.getOrDefault("vitale", new HashMap<String, Object>());
          solmeDexMap.put("vitale", vitaleMap);

          // A null path is written as an empty string, so both keys are always present after
          // saving.
          vitaleMap.put("libFilePath", (libFilePath != null) ? libFilePath : "");
          vitaleMap.put("iniFilePath", (iniFilePath != null) ? iniFilePath : "");
          log.debug("save {} {}", configFile.getPath(), configFile.canWrite());
          om.writeValue(configFile, config);
        }
      }
    } catch (IOException ex) {
      // An IOException is wrapped in VitaleException, which propagates out of the factory call.
      throw new VitaleException("Erreur Chargement configuration spring", ex);
    }
  }

}
