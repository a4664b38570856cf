/*
 * Carries out the commitLoggedUsersInfo action: it ignores the facts and working memory, looks up
 * the login tracker and starts an asynchronous commit only when the tracker reports users.
 */
package jetbrains.charisma.main;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class mainRules_commitLoggedUsersInfo_Then implements Then {
  Rule rule;

  public mainRules_commitLoggedUsersInfo_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    final UserLoginTracker userLoginTracker = (UserLoginTracker)ServiceLocator.getBean("userLoginTracker");
    // A count of zero skips the commit, so a scheduled firing with no tracked users does nothing.
    if (userLoginTracker.userCount() > 0) {
      userLoginTracker.asyncCommit();
    }
  }

  public Rule getRule() {
    return rule;
  }
}
