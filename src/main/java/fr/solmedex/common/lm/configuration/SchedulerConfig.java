/*
 * Turns on Spring scheduling and @Async support and supplies the two thread pools they use. The
 * first is a scheduler for scheduled tasks, sized by scheduler.pool.size with a default of 2. The
 * second is a separate executor for the licence manager's asynchronous listeners.
 */
package fr.solmedex.common.lm.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@EnableAsync
public class SchedulerConfig implements SchedulingConfigurer {
  
  @Value("${scheduler.pool.size:2}")
  private Integer poolSize;
  
  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    // Inside a @Configuration class this call returns the container's taskScheduler bean, so
    // scheduled tasks and that bean share one pool.
    taskRegistrar.setScheduler(taskExecutor());
  }
  
  @Bean(name = "taskScheduler", destroyMethod = "shutdown")
  public ThreadPoolTaskScheduler taskExecutor() {
    ThreadPoolTaskScheduler scheduledExecutorService = new ThreadPoolTaskScheduler();
    scheduledExecutorService.setPoolSize(poolSize);
    scheduledExecutorService.setThreadNamePrefix("devbox-lm-scheduler-");
    // On shutdown, running tasks are not waited for, and the pool then blocks for at most 15
    // seconds while it terminates.
    scheduledExecutorService.setWaitForTasksToCompleteOnShutdown(false);
    scheduledExecutorService.setAwaitTerminationSeconds(15);
    return scheduledExecutorService;
  }

  /**
   * Runs the licence manager's @Async("dbxLmAsyncExecutor") listeners.
   */
  @Bean(name = "dbxLmAsyncExecutor")
  public ThreadPoolTaskExecutor dbxLmAsyncExecutor() {
    // Only the thread name prefix is set, so Spring's default pool and queue settings apply.
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setThreadNamePrefix("devbox-lm-async-");
    return executor;
  }
}
