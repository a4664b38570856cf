package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.KeyWordInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Fills the COMMAND tree: the command words and both names of every issue link type.
 */
public class CommandKeyWords {
  private CommandKeyWords() {
  }

  public static void install(KeyWordInstaller installer) {
    for (PredefinedCommandType type : PredefinedCommandType.values()) {
      installer.add(KeyWordBundle.COMMAND, type.getName(), new CommandType(type), false);
    }
    for (Entity linkType : QueryOperations.queryGetAll("IssueLinkType")) {
      installer.add(KeyWordBundle.COMMAND, (String) PrimitiveAssociationSemantics.get(linkType, "outwardName", String.class, null), new CommandType(linkType, true), false);
      Boolean directed = (Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null);
      if (directed != null && directed) {
        installer.add(KeyWordBundle.COMMAND, (String) PrimitiveAssociationSemantics.get(linkType, "inwardName", String.class, null), new CommandType(linkType, false), false);
      }
    }
  }
}
