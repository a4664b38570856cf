/*
 * Lets an entry report whether it applies to a given search context.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.persistent.Context;

public interface Contextual {
  boolean matchesContext(Context context);
}
