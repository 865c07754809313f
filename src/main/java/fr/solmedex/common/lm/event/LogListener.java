/*
 * Turns two kinds of Spring events into Log entries on LogQueue, running both listeners on the
 * dbxLmAsyncExecutor pool rather than on the publishing thread. A LogEvent already carries a Log.
 * Any other ApplicationEvent counts only if its source is a Map whose key entry starts with LM_.
 * Jackson then converts that map to a Log, and string entries that do not match a Log field go
 * into its metadata. Both paths stamp the log through enrich before queuing it.
 */
package fr.solmedex.common.lm.event;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solmedex.common.lm.model.Log;
import fr.solmedex.common.lm.model.LogEvent;
import fr.solmedex.common.lm.service.LicenseService;
import fr.solmedex.common.lm.service.LogQueue;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class LogListener {

  private static final Logger log = LoggerFactory.getLogger(LogListener.class);
  
  @Autowired
  LogQueue logQueue;
  
  @Autowired
  ObjectMapper objectMapper;
  
  @Autowired
  LicenseService licenseService;
  
  @EventListener(LogEvent.class)
  @Async("dbxLmAsyncExecutor")
  public void onLogEvent(LogEvent event) {
    if (event != null && event.getLog() != null) {
      log.debug("onEvent({})", event.getLog().getServicePath());
      this.enrich(event.getLog());
      logQueue.add(event.getLog());
    }
  }

  @EventListener(ApplicationEvent.class)
  @Async("dbxLmAsyncExecutor")
  void onEvent(ApplicationEvent event) {
    try {
      if (event.getSource() != null && event.getSource() instanceof Map) {

        log.debug("onEvent({})", event);
        Map<String, Object> source = (Map<String, Object>) event.getSource();
        // The names of Log's declared fields decide which map entries count as extra, and this
        // list is rebuilt on every event.
        List<String> fields = Arrays.asList(Log.class.getDeclaredFields()).stream().map(f -> f.getName()).collect(
            Collectors.toList());
        // Maps without a String key starting with LM_ are ignored.
        if (source.get("key") != null && source.get("key") instanceof String && ((String) source.get("key")).startsWith("LM_")) {
          Log log = objectMapper.convertValue(source, Log.class);
          // String entries that are not Log fields are kept as metadata
          Map<String,String> metadata = new HashMap<>();
          source.entrySet().stream().forEach(entry -> {
            if (!fields.contains(entry.getKey())) {
              // Non-string extras are dropped, so {"key":"LM_X","count":3,"zone":"eu"} keeps only
              // zone, provided neither name is a Log field.
              if (entry.getValue() instanceof String) {
                metadata.put(entry.getKey(), (String) entry.getValue());
              }
            }
          });
          log.setMetadata(metadata);
          this.enrich(log);
          logQueue.add(log);
        }
      }
    } catch (Throwable ex) {
      log.error("event is not correct for LM", ex);
    }
  }

  private void enrich(Log log) { 
    if (log == null) {
      return;
    }
    // These three values overwrite whatever the event carried.
    log.setCreatedDate(Instant.now());
    log.setVersion(licenseService.getVersion());
    log.setMac(licenseService.getMac());
  }
}
