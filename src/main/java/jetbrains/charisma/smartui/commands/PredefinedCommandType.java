package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;

/**
 * The command words. A composite one stands for a plain command on a fixed field: "untag x" is
 * "remove tag x".
 */
public enum PredefinedCommandType {
  add("add", "add a value or a link"),
  remove("remove", "remove a value or a link"),
  comment("comment", "add a comment"),
  unstar("unstar", "stop watching the issue"),
  untag("untag", "remove a tag", remove, PredefinedField.TAG);

  private final String name;
  private final String description;
  private final PredefinedCommandType command;
  private final BaseField category;

  PredefinedCommandType(String name, String description) {
    this(name, description, null, null);
  }

  PredefinedCommandType(String name, String description, PredefinedCommandType command, BaseField category) {
    this.name = name;
    this.description = description;
    this.command = command;
    this.category = category;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isComposite() {
    return command != null;
  }

  /**
   * The plain command a composite one stands for (itself otherwise).
   */
  public PredefinedCommandType getCommand() {
    return (command != null ? command : this);
  }

  /**
   * The field of a composite command; null otherwise.
   */
  public BaseField getCategory() {
    return category;
  }

  public static PredefinedCommandType fromName(String name) {
    for (PredefinedCommandType type : values()) {
      if (type.name.equalsIgnoreCase(name)) {
        return type;
      }
    }
    return null;
  }
}
