package jetbrains.charisma.smartui.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * A command made of its cells: command type, link type, field, value, issue id or error (any may
 * be null), and the executor that applies it.
 */
public class Command implements ICommand {
  private final ICommandList commandList;
  private final List<ICell> cells = new ArrayList<ICell>();
  private final ICommandExecutor executor;

  public Command(ICommandList commandList, ICell commandTypeCell, ICell linkTypeCell, ICell fieldCell, ICell valueCell, ICell issueCell, ICommandExecutor executor) {
    this.commandList = commandList;
    this.executor = executor;
    for (ICell cell : new ICell[]{commandTypeCell, linkTypeCell, fieldCell, valueCell, issueCell}) {
      if (cell != null && !(cells.contains(cell))) {
        cells.add(cell);
        cell.setCommand(this);
      }
    }
  }

  public ICommandList getCommandList() {
    return commandList;
  }

  public Iterable<ICell> getCells() {
    return cells;
  }

  public ICommandExecutor getCommandExecutor() {
    return executor;
  }

  public boolean isError() {
    for (ICell cell : cells) {
      if (cell.isError()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The error for a command in error, else the text of its cells.
   */
  public String getText() {
    StringBuilder text = new StringBuilder();
    for (ICell cell : cells) {
      if (isError() && !(cell.isError())) {
        continue;
      }
      if (text.length() > 0) {
        text.append(" ");
      }
      text.append(cell.getText());
    }
    return text.toString();
  }

  public String toString() {
    StringBuilder text = new StringBuilder();
    for (ICell cell : cells) {
      text.append("[").append(cell.getDebugDescription()).append("]");
    }
    return text + (executor == null ? "" : " -> " + executor.getDebugDescription());
  }
}
