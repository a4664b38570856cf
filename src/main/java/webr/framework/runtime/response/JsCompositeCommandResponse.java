package webr.framework.runtime.response;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * The commands one request collects for the page (BaseApplication.getCompositeCommand): error
 * messages, redirects and the components' queued commands, sent in the order they were added.
 */
public class JsCompositeCommandResponse extends CommandResponseAction {
  private final List<CommandResponseAction> commands = new ArrayList<CommandResponseAction>();

  public JsCompositeCommandResponse() {
  }

  public void addCommand(CommandResponseAction command) {
    if (command != null) {
      commands.add(command);
    }
  }

  /**
   * A command queued on source; the same command added twice is sent once.
   */
  public void addCommand(JsCommandResponse command, TemplateComponent source) {
    if (command != null && !commands.contains(command)) {
      commands.add(command);
    }
  }

  public boolean isEmpty() {
    return commands.isEmpty();
  }

  public String getCommand() {
    StringBuilder sb = new StringBuilder();
    for (CommandResponseAction command : commands) {
      String text = command.getCommand();
      if (text != null && text.length() > 0) {
        // An extra ';' is an empty statement, so each command ends safely.
        sb.append(text).append(";\n");
      }
    }
    return sb.toString();
  }
}
