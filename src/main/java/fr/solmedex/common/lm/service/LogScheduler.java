/*
 * Sends queued logs to the backend on a timer, with backoff after failures. Each run sends a
 * snapshot of the whole queue and removes those entries only if addLogs returns true. After a
 * failed send, the next runs are skipped, two more for each failure in a row, up to 2880.
 */
package fr.solmedex.common.lm.service;

import fr.solmedex.common.lm.model.Log;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LogScheduler {
    
    @Autowired
    LogQueue queue;
    
    @Autowired
    LicenseService licenseService;
    
    int failureCount=0;
    int avoidCount=0;
    
   /**
    * First run 10 s after startup, then every lm.log.sendRate ms, 30,000 by default.
    */
   @Scheduled(initialDelay = 10000, fixedRateString = "${lm.log.sendRate:30000}")
   public void sendLog() {
       // avoid if needed            
       if(avoidCount >0) {
           avoidCount--;
           return; 
       }
       
       //send list of logs
        List<Log> logs = queue.getAll();

       if(logs.isEmpty()) {
          return; 
       }
        // If addLogs throws instead of returning false, neither branch runs and the counters stay
        // as they were.
        boolean added = licenseService.addLogs(logs);
        if(added) {
           failureCount=0;
           avoidCount=0;
           queue.removeAll(logs);
        }else {
           failureCount++;
           // After three failures in a row, six runs are skipped, three minutes at the default
           // rate; the 2880 cap is 24 hours at 30 s.
           avoidCount= Math.min(2880, failureCount*2);
           
        }
   }
    
}
