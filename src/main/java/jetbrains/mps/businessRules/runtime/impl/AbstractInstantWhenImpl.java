package jetbrains.mps.businessRules.runtime.impl;

import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.When;
import jetbrains.mps.businessRules.runtime.WorkingMemory;

/**
 * The condition of an instant rule. match gets the changed facts with their changed field names
 * and returns the facts it binds by name, or an empty map when none matches.
 */
public abstract class AbstractInstantWhenImpl implements When {
  public AbstractInstantWhenImpl() {
  }

  public abstract Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory);

  public abstract InstantWhenType getType();

  /**
   * True when any of the fields is among the changed ones.
   */
  protected boolean fieldsChanged(Set<String> changedFields, String[] fields) {
    if (changedFields == null) {
      return false;
    }
    for (String field : fields) {
      if (changedFields.contains(field)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when some changed field is not one of the excepted ones.
   */
  protected boolean thereAreChangesExcepting(Set<String> changedFields, String[] excepted) {
    if (changedFields == null) {
      return false;
    }
    outer:
    for (String changed : changedFields) {
      for (String e : excepted) {
        if (e.equals(changed)) {
          continue outer;
        }
      }
      return true;
    }
    return false;
  }
}
