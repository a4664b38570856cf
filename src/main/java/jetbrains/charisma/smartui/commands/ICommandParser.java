/*
 * Parses command text into a command list, using a keyword bundle's data and a context.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;

public interface ICommandParser {
  ICommandList parse(KeyWordBundle.Data data, String command, Context ctx);
}
