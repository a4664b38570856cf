package jetbrains.mps.businessRules.runtime;

import java.util.Map;

/**
 * The action of a rule. It gets the facts the condition bound, by name.
 */
public interface Then {
  void run(Map<String, Object> namedFacts, WorkingMemory memory);

  Rule getRule();
}
