/*
 * Spring configuration that builds the card access facade bean when IaikCpsFacade is on the
 * classpath and no CpsFacade bean exists. cpsFacade() calls cpsContext(), which picks a PIN
 * provider from a property, asks CpsFactory for a running context, keeps the library path that
 * context resolved, and writes that path into the YAML file named by spring.config.location. The
 * facade is then passed to CpsSecurityProvider.registerIfNone before being returned.
 */
package fr.solmedex.cps.boot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import fr.solmedex.cps.CpsException;
import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.CpsFactory;
import fr.solmedex.cps.IaikCpsFacade;
import fr.solmedex.cps.PinProvider;
import fr.solmedex.cps.providers.NoPinProvider;
import fr.solmedex.cps.providers.PinProviderFrame;
import fr.solmedex.cps.security.CpsSecurityProvider;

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
 * Simplification de cps.CpsFactory pour intégration Spring
 *
 */
@Configuration
@ConditionalOnClass(IaikCpsFacade.class)
public class CpsAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CpsAutoConfiguration.class);

    /**
     * Chemin de la librairie PKCS
     */
    @Value("${devbox-sante.cps.module.path:}")
    public String module;

    /**
     * le mécanisme de saisie du code PIN ("swing" ou aucun)
     */
    @Value("${devbox-sante.cps.pinProvider:swing}")
    private String whichProvider;
    /**
     * indicateur d'usage du mode systray (uniquement pour les fenêtres graphiques)
     */
    @Value("${devbox-sante.cps.pinProvider.systray:false}")
    private boolean systray;

    /**
     * Read from the JVM system property, not from Spring properties; when that property is unset
     * this stays null and saveSpringConfig does nothing.
     */
    @Value("#{systemProperties['spring.config.location']}")
    private String springConfigLocation;


    /**
     * Construction de la façade si elle n'existe pas encore
     *
     * @return la façade pour accéder à la carte
     */
    @Bean
    @ConditionalOnMissingBean(CpsFacade.class)
    public CpsFacade cpsFacade() {
        CpsFacade cpsFacade = cpsContext().getCpsFacade();
        CpsSecurityProvider.registerIfNone(cpsFacade);
        return cpsFacade;
    }

    /**
     * Not a bean method, so each call builds a new context and rewrites the config file again.
     * Only the exact value "swing" selects the window provider; any other value selects
     * NoPinProvider.
     */
    public CpsFactory.CpsRunningContext cpsContext() {

        // le provider Pin
        PinProvider pinProvider = whichProvider.equals("swing")
          ? new PinProviderFrame(systray)
          : new NoPinProvider();

        // The empty default (or whitespace) becomes null, so the factory receives null rather than
        // "".
        if (module != null && module.isBlank()) {
            module = null;
        }

        CpsFactory.CpsRunningContext cpsContext = CpsFactory.createWithContext(module, pinProvider);
        // Overwrites the field with the path the factory actually used, so that path is what gets
        // saved.
        this.module = cpsContext.getLibFilePath();

        saveSpringConfig(this.module);
        return cpsContext;
    }

    private void saveSpringConfig(String module) {
        try {
            log.info("springConfigLocation = " + springConfigLocation);
            if (springConfigLocation == null) {
                log.debug("springConfigLocation non spécifiée");
                return; // rien à faire
            }

            File configFile = new File(springConfigLocation);
            if (!configFile.isFile()) {
                log.debug("springConfigLocation n'est pas un fichier");
                return; // rien à faire
            }

            // implementation YAML
            ObjectMapper om = new ObjectMapper(new YAMLFactory());
            // The top level of the YAML must be a mapping; otherwise the exception is caught
            // below.
            Map config = om.readValue(configFile, Map.class);
            // getOrDefault returns null when the key exists with an empty value, hence the null
            // check; the put attaches a newly created map to the tree.
            Map solmeDexMap = (Map) config.getOrDefault("devbox-sante", new HashMap<String, Object>());
            if (solmeDexMap == null) {
                solmeDexMap = new HashMap<String, Object>();
            }
            config.put("devbox-sante", solmeDexMap);

            Map cpsMap = (Map) solmeDexMap.getOrDefault("cps", new HashMap<String, Object>());
            if (cpsMap == null) {
                cpsMap = new HashMap<String, String>();
            }
            solmeDexMap.put("cps", cpsMap);

            // Stored as one key containing a dot under "cps", not as nested maps.
            cpsMap.put("module.path", module);
            log.debug("save {} {}", configFile.getPath(), configFile.canWrite());
            // Rewrites the whole file from the parsed map, so YAML comments and layout are lost.
            om.writeValue(configFile, config);
        } catch (IOException | RuntimeException ex) {
            // Read, cast and write failures are only logged, so bean creation still succeeds.
            CpsException cpsException = new CpsException("Erreur Chargement configuration spring", ex);
            log.warn(cpsException.getMessage(), cpsException);
        }
    }
}
