package jetbrains.mps.webr.runtime.util;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;

/**
 * Static access to the application's CentralManager (the "centralManager" bean).
 */
public final class ApplicationManager {
  private ApplicationManager() {
  }

  public static CentralManager getManager() {
    return (CentralManager) ServiceLocator.getBean("centralManager");
  }

  /**
   * The central manager's debug mode; false while there is no application context or no mode was
   * set.
   */
  public static boolean isDebugMode() {
    CentralManager manager = ServiceLocator.getOptionalBean("centralManager");
    if (manager == null) {
      return false;
    }
    try {
      return manager.isAppDebugMode();
    } catch (NullPointerException e) {
      // setDebugMode was never called
      return false;
    }
  }
}
