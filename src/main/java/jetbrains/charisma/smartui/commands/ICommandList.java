package jetbrains.charisma.smartui.commands;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;

/**
 * A parsed command line.
 */
public interface ICommandList {
  String getText();

  Context getContext();

  Map<String, PrefixIterable> getPrefixGarden();

  Iterable<ICommand> getCommands();

  void addCommand(ICommand command);

  Iterable<ICell> getCells();

  ICell getLastCell();

  boolean hasErrors();

  /**
   * The executor already made for the field, if any, so that values of a multi-valued field join
   * one executor.
   */
  ICommandExecutor getCommandExecutor(BaseField field);

  /**
   * Applies the commands to every selected issue. getExecutor, when given, names the transaction
   * an issue is edited in.
   */
  void execute(_FunctionTypes._return_P1_E0<? extends ITransactionExecutor, ? super Entity> getExecutor);
}
