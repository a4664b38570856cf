/*
 * Holds the commands parsed from a command line, with its text, context and prefix trees, and runs
 * them. Cells are gathered across commands in order, for completion and for finding the last cell.
 * execute applies each command's executor to each selected issue. Each issue runs in the
 * transaction the supplied function gives for it, when it gives one. Afterwards the trimmed text
 * is recorded as a recent command of the current user.
 */
package jetbrains.charisma.smartui.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;

/**
 * The commands parsed from a command line, in order.
 */
public class CommandList implements ICommandList {
  private final String text;
  private final Map<String, PrefixIterable> prefixGarden;
  private final Context context;
  private final List<ICommand> commands = new ArrayList<ICommand>();

  public CommandList(String text, Map<String, PrefixIterable> prefixGarden, Context context) {
    // Null text becomes "", so the trim in execute and toString still work.
    this.text = (text == null ? "" : text);
    this.prefixGarden = prefixGarden;
    this.context = context;
  }

  public String getText() {
    return text;
  }

  public Context getContext() {
    return context;
  }

  public Map<String, PrefixIterable> getPrefixGarden() {
    return prefixGarden;
  }

  public Iterable<ICommand> getCommands() {
    return commands;
  }

  public void addCommand(ICommand command) {
    if (command != null) {
      // Null commands are dropped without notice.
      commands.add(command);
    }
  }

  public Iterable<ICell> getCells() {
    // A new list is built on each call; getLastCell walks all of it.
    List<ICell> cells = new ArrayList<ICell>();
    for (ICommand command : commands) {
      for (ICell cell : command.getCells()) {
        cells.add(cell);
      }
    }
    return cells;
  }

  public ICell getLastCell() {
    ICell last = null;
    for (ICell cell : getCells()) {
      last = cell;
    }
    // Null when there are no cells.
    return last;
  }

  public boolean hasErrors() {
    for (ICommand command : commands) {
      if (command.isError()) {
        return true;
      }
    }
    return false;
  }

  public ICommandExecutor getCommandExecutor(BaseField field) {
    for (ICommand command : commands) {
      ICommandExecutor executor = command.getCommandExecutor();
      // The first executor whose category equals field wins. A null field always gives null, and
      // executors with a null category never match.
      if (executor != null && field != null && field.equals(executor.getCategory())) {
        return executor;
      }
    }
    return null;
  }

  public void execute(_FunctionTypes._return_P1_E0<? extends ITransactionExecutor, ? super Entity> getExecutor) {
    // Nothing runs if any command is in error or there is no context, and the text is not recorded
    // as a recent command either.
    if (hasErrors() || context == null) {
      return;
    }
    for (final Entity issue : context.getSelectedIssues()) {
      ITransactionExecutor transactionExecutor = (getExecutor == null ? null : getExecutor.invoke(issue));
      // With no transaction executor, the issue is changed in the caller's transaction.
      if (transactionExecutor == null) {
        executeOn(issue);
        continue;
      }
      TransientStoreSession session = transactionExecutor.prolog();
      try {
        transactionExecutor.start();
        executeOn(issue);
      } catch (Throwable t) {
        // A failure on one issue goes to its executor's handleException instead of being rethrown
        // here, so the loop can go on to the next issue.
        transactionExecutor.handleException(t);
      } finally {
        transactionExecutor.epilog(session);
      }
    }
    // The text is recorded even when some issue failed; blank text is not recorded, and "  state
    // Fixed " is stored as "state Fixed".
    if (text.trim().length() > 0) {
      RecentCommandsCache.get(CurrentUserResidence.getResident()).add(text.trim());
    }
  }

  private void executeOn(Entity issue) {
    for (ICommand command : commands) {
      // Commands without an executor are skipped; the others run in list order, so a command added
      // last runs last on each issue.
      if (command.getCommandExecutor() != null) {
        command.getCommandExecutor().execute(issue);
      }
    }
  }

  public String toString() {
    return text + " " + commands;
  }
}
