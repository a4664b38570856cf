/*
 * Starts the Quartz scheduler bean once the service locator has finished initializing, and logs
 * the start at info level.
 */
package jetbrains.mps.businessRules.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;

public class QuartzStartupServiceLocatorListener extends ServiceLocatorAdapter {
  protected static Log log = LogFactory.getLog(QuartzStartupServiceLocatorListener.class);

  public void onAfterInit() {
    if (log.isInfoEnabled()) {
      log.info("Start quartz scheduler");
    }
    try {
      Scheduler scheduler = (Scheduler)ServiceLocator.getBean("quartzScheduler");
      scheduler.start();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
