/*
 * Identifies what a command starts with: either a predefined command type or one direction of an
 * issue link type. Each constructor sets exactly one of the two fields. Name, description and
 * completion items come from whichever field is set. A link's name is its type's outwardName or
 * inwardName, chosen by outward.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;

/**
 * What a command line item starts with: a command word ("add", "remove", "comment"...) or the
 * name of one direction of an issue link type ("depends on X-1").
 */
public class CommandType {
  private final PredefinedCommandType predefinedCommandType;
  private final Entity issueLinkType;
  private final boolean outward;

  public CommandType(PredefinedCommandType predefinedCommandType) {
    this.predefinedCommandType = predefinedCommandType;
    this.issueLinkType = null;
    // outward is false for every predefined type, and equals still compares it.
    this.outward = false;
  }

  public CommandType(Entity issueLinkType, boolean outward) {
    this.predefinedCommandType = null;
    this.issueLinkType = issueLinkType;
    this.outward = outward;
  }

  public boolean isPredefined() {
    return predefinedCommandType != null;
  }

  public PredefinedCommandType getPredefinedCommandType() {
    return predefinedCommandType;
  }

  public boolean isLink() {
    return issueLinkType != null;
  }

  public Entity getIssueLinkType() {
    return issueLinkType;
  }

  /**
   * For a link: true when the issues the command is applied to are the sources of the links.
   */
  public boolean getOuward() {
    return outward;
  }

  public String getName() {
    if (isPredefined()) {
      return predefinedCommandType.getName();
    }
    // Null when the chosen name property is unset.
    return (String) PrimitiveAssociationSemantics.get(issueLinkType, (outward ? "outwardName" : "inwardName"), String.class, null);
  }

  public String getDescription() {
    if (isPredefined()) {
      return predefinedCommandType.getDescription();
    }
    // "link: " followed by the link type's name; if that name is unset, the result is "link:
    // null".
    return "link: " + PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null);
  }

  public SuggestItemImpl getSuggestion(String matching, int completionStart, int completionEnd) {
    SuggestItemImpl item = new SuggestItemImpl();
    item.setOption(getName());
    item.setDescription(getDescription());
    item.setSuffix(" ");
    item.setCompletionStart(completionStart);
    item.setCompletionEnd(completionEnd);
    item.setMatchingStart(0);
    // The whole typed text is highlighted. The item is complete only when the typed text is as
    // long as the name, so "rem" against "remove" is not complete.
    item.setMatchingEnd(matching.length());
    item.setComplete(matching.length() == getName().length());
    return item;
  }

  public boolean equals(Object o) {
    if (!(o instanceof CommandType)) {
      return false;
    }
    CommandType that = (CommandType) o;
    // Predefined types are compared by identity and link types with EntityOperations.equals; the
    // two directions of one link type differ only in outward.
    return predefinedCommandType == that.predefinedCommandType && outward == that.outward && EntityOperations.equals(issueLinkType, that.issueLinkType);
  }

  public int hashCode() {
    // outward is ignored, so both directions of one link type give the same hash.
    return (predefinedCommandType != null ? predefinedCommandType.hashCode() : (issueLinkType != null ? issueLinkType.hashCode() : 0));
  }

  public String toString() {
    return getName();
  }
}
