/*
 * Contract for a named item that builds a suggestion for a command's index range, with or without
 * a context.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;

import org.jetbrains.annotations.Nullable;

public interface Suggestable {
  String getName();

  Suggestion getSuggestion(@Nullable Context context, String command, int startIndex, int endIndex);
}
