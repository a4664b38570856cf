package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for "TeamcityChange" entities: a commit the CI server reported for an issue,
 * with the parts of its comment that were commands for the issue. Those are kept in the
 * "commandExecutionInfos" blob, one "start end error-flag error-text" line each.
 */
public class TeamcityChangeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "TeamcityChange";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * The command parts of the comment, in the order they appear.
   */
  public Iterable<CommandExecutionInfo> getCommandExecutionInfos(Entity entity) {
    List<CommandExecutionInfo> result = new ArrayList<CommandExecutionInfo>();
    String text = PrimitiveAssociationSemantics.getBlobAsString(entity, "commandExecutionInfos");
    if (text == null) {
      return result;
    }
    for (String line : text.split("\n")) {
      String[] parts = line.split(" ", 4);
      if (parts.length < 3) {
        continue;
      }
      CommandExecutionInfo info = new CommandExecutionInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
      if (Boolean.parseBoolean(parts[2])) {
        info.setErrorText(parts.length > 3 ? parts[3].replace("\\n", "\n") : null);
      }
      result.add(info);
    }
    return result;
  }

  public void setCommandExecutionInfos(Iterable<CommandExecutionInfo> infos, Entity entity) {
    StringBuilder text = new StringBuilder();
    for (CommandExecutionInfo info : infos) {
      text.append(info.getStart()).append(' ').append(info.getEnd()).append(' ').append(info.getIsError());
      if (info.getIsError() && info.getErrorText() != null) {
        text.append(' ').append(info.getErrorText().replace("\n", "\\n"));
      }
      text.append('\n');
    }
    PrimitiveAssociationSemantics.setBlob(entity, "commandExecutionInfos", text.toString());
  }
}
