/*
 * Action of the ExpirationCheckCache rule: clears the expiration messages held by the
 * "applicationMetaDataAux" bean. The rule context and working memory are not read.
 */
package jetbrains.charisma.persistent;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class AdministrativeTasks_ExpirationCheckCache_Then implements Then {
  Rule rule;

  public AdministrativeTasks_ExpirationCheckCache_Then(Rule rule) {
    this.rule = rule;
  }

  /**
   * Takes no input from the context or working memory; the bean must be an ApplicationMetaDataAux,
   * or the cast fails.
   */
  public void run(Map<String, Object> _ctx, WorkingMemory _wm) {
    ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).clearExpirationMessages();
  }

  public Rule getRule() {
    return rule;
  }

}
