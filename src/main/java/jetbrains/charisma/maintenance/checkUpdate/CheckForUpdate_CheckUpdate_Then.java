/*
 * Runs the update check for the "CheckUpdate" rule without reading the fact map or the working
 * memory. The "updateChecker" bean is looked up from the service locator and asked whether a check
 * is required, and checkForUpdate is called only when it is.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CheckForUpdate_CheckUpdate_Then implements Then {

  Rule rule;

  public CheckForUpdate_CheckUpdate_Then(Rule r) {
    rule = r;
  }

  public void run(Map<String, Object> fact_Map, WorkingMemory wm) {

    if (((UpdateChecker) ServiceLocator.getBean("updateChecker")).isUpdateCheckRequired()) {
      ((UpdateChecker) ServiceLocator.getBean("updateChecker")).checkForUpdate();
    }
  }

  public Rule getRule() {
    return rule;
  }

}
