/*
 * Registers the command keywords in an installer's COMMAND tree. It adds one keyword for each
 * predefined command type, then for each existing issue link type its outward name and, for
 * directed types, its inward name. On the first install it also subscribes to newly added link
 * types. The listener gives each new link type the same words and installs its field keywords
 * through LinkTypeFieldNode.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.KeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.LinkTypeFieldNode;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Fills the COMMAND tree: the command words and both names of every issue link type, also of the
 * link types made after the index was built (at the first start they are made after it).
 */
public class CommandKeyWords {
  /**
   * Guards against adding a second listener when install runs again; the one listener keeps the
   * installer from the first call.
   */
  private static boolean listening;

  private CommandKeyWords() {
  }

  public static void install(final KeyWordInstaller installer) {
    for (PredefinedCommandType type : PredefinedCommandType.values()) {
      installer.add(KeyWordBundle.COMMAND, type.getName(), new CommandType(type), false);
    }
    for (Entity linkType : QueryOperations.queryGetAll("IssueLinkType")) {
      add(installer, linkType);
    }
    if (!listening) {
      listening = true;
      EventsMultiplexer.getInstance().addListener("IssueLinkType", new EntityAdapter<Entity>() {
        public void addedSync(Entity linkType) {
          // Uses the installer captured by the first install call, not that of any later call.
          add(installer, linkType);
          LinkTypeFieldNode.installKeyWords(linkType);
        }
      });
    }
  }

  private static void add(KeyWordInstaller installer, Entity linkType) {
    // The outward name is always registered, as CommandType(linkType, true).
    installer.add(KeyWordBundle.COMMAND, (String) PrimitiveAssociationSemantics.get(linkType, "outwardName", String.class, null), new CommandType(linkType, true), false);
    Boolean directed = (Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null);
    // Only a Boolean true counts; a null or false directed value registers just the outward name.
    if (directed != null && directed) {
      installer.add(KeyWordBundle.COMMAND, (String) PrimitiveAssociationSemantics.get(linkType, "inwardName", String.class, null), new CommandType(linkType, false), false);
    }
  }
}
