/*
 * Turns a typed command string into an ICommandList whose commands are built from cells, using a
 * hand-written finite state machine. init lowercases and splits the text into word tokens, and
 * parse feeds each token to token(), which branches on the current State. Prefix-tree lookups
 * (tryCommandType, tryFieldOrKeyword, tryLinkType, tryIssueId) fill shared current* fields with
 * the command type, link type, field, keyword and issue-id cells of the command being built. When
 * a command is complete, a create* method adds a Command, often with an executor, and reset clears
 * the current* fields; input that does not fit goes to an unexpected* method, which adds or
 * extends an error cell. eof then reports what the final state was still waiting for, and the
 * nested predicates filter tree values by field writability, multivalue support and whether an
 * executor can be built.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.Contextual;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.OrPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

public class CommandParser implements ICommandParser {

  /**
   * Separator token compared against the current token after a command type, a category name or a
   * link type.
   */
  public static final String COLON = ":";

  /**
   * Words of the lowercased command, including the single-space, colon and newline tokens that the
   * state machine compares against; currentToken indexes into this list.
   */
  List<Word> tokens;
  /**
   * Prefix trees keyed by name ("ISSUE_ID", the filter tree keys, and the command and category
   * trees that KeyWordBundle looks up); every match is a walk of one of these trees over tokens.
   */
  Map<String, PrefixIterable> prefixGarden;
  /**
   * Keyword and category predicates read this parser's current* fields each time they run, so the
   * same tree lookup filters differently depending on what has been parsed so far in the command.
   */
  IPredicate keywordPredicate;
  IPredicate fieldPredicate;
  IPredicate<IFilterField> hasIssuePermissionPredicate;
  IPredicate everythingPredicate;

  /**
   * Set by tryCommandType and cleared by reset; null means the command began directly with a field
   * or keyword.
   */
  CommandType currentCommandType;
  /**
   * Set only when a matched command type reports isLink; add and remove link commands take the
   * issue link type and direction from it.
   */
  CommandType currentLinkType;
  /**
   * The cell fields cover token ranges of the command being built and are passed positionally to
   * Command as the type, link type, field, keyword and issue-id slots.
   */
  CommandTypeCell currentCommandTypeCell;
  CommandTypeCell currentLinkTypeCell;
  BaseField currentField;
  CategoryCell currentFieldCell;
  ICommandValue currentCommandValue;
  KeywordCell currentKeywordCell;

  IIssueIdCell currentIssueIdCell;

  /**
   * Index of the next token to handle; each successful try* moves it past the whole match, and
   * each unexpected* call moves it by one.
   */
  int currentToken = 0;
  ICommandList commandList;
  Context context;

  /**
   * Start index handed to Word.toString in createComment to build the comment text.
   */
  int commentStartToken;

  private KeyWordBundle.Data data;


  /**
   * A new parser starts in START with all per-command fields cleared; init does not reset state or
   * currentToken, so they begin at START and 0 only on a fresh instance.
   */
  public CommandParser() {
    START_enter();
    state = State.START;
  }

  @Override
  public ICommandList parse(KeyWordBundle.Data data, String command, Context ctx) {
    if (ctx == null) {
      return new CommandList(command, data.getPrefixGarden(), ctx);
    }
    final Context.Activity oldActivity = ctx.getCurrentActivity();
    ctx.setCurrentActivity(null);
    init(data, command, ctx);
    parse();
    ctx.setCurrentActivity(oldActivity);
    return commandList;
  }

  private void init(KeyWordBundle.Data data, String command, Context ctx) {
    // A null command is parsed as empty text, which yields no tokens, so eof alone decides the
    // result.
    if (command == null) {
      command = "";
    }
    prefixGarden = data.getPrefixGarden();

    this.data = data;
    context = ctx;
    commandList = new CommandList(command, data.getPrefixGarden(), ctx);

    // Predicates are built per parse because the keyword and category ones capture this parser and
    // read its live state.
    keywordPredicate = new KeywordPredicate(this);
    fieldPredicate = new CategoryPredicate(this);
    hasIssuePermissionPredicate = new HasIssuePermissionPredicate();
    everythingPredicate = new OrPredicate(keywordPredicate, fieldPredicate);

    // Lowercasing here means all prefix-tree matching sees lowercase words, while commandList
    // keeps the original text for offsets such as the new-tag name.
    tokens = Tokenizer.toWords(command.toLowerCase(), false, false);
  }

  /**
   * token() handles the token at currentToken. Some branches only change state without consuming a
   * token, so the same token is looked at again in the next state; eof runs once after the last
   * token.
   */
  private void parse() {
    while (currentToken < tokens.size()) {
      token();
    }
    eof();
  }

  /**
   * Precondition: currentToken < tokens.size().
   */
  String getCurrent() {
    return tokens.get(currentToken).getWord();
  }

  /**
   * If the previous cell is an UnexpectedCell, the space is absorbed into it, so a run such as
   * "foo bar" becomes one error span instead of error, space, error; otherwise the space becomes
   * its own one-cell command.
   */
  void createSpace() {
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      UnexpectedCell uc = (UnexpectedCell) lastCell;
      uc.getOneMoreToken();
    } else {
      SpaceCell sc = new SpaceCell(tokens, currentToken, context, currentCommandType, currentField, this.data);
      OneCellCommand c = new OneCellCommand(commandList, sc, null);
      commandList.addCommand(c);
    }
    currentToken++;
  }

  private AbstractCell createUnexpectedCell(String whatIsExpected, boolean needSuggest) {
    // Past the last token the error is an end-of-input cell placed at the end offset of the last
    // token, or at 0 when there are no tokens; otherwise it covers the current token.
    AbstractCell errorCell;
    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedEofCell(tokens, tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), context, currentCommandType,
        currentField, whatIsExpected, needSuggest, this.data);
    } else {
      errorCell = new UnexpectedCell(tokens, currentToken, context, currentCommandType,
        currentField, whatIsExpected, needSuggest, this.data);
    }
    return errorCell;
  }

  void unexpectedEverything(boolean afterSpace) {
    // The error cell takes the first slot of a Command with nothing else set. A preceding
    // UnexpectedCell is extended rather than starting a new error command.
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      UnexpectedCell uc = (UnexpectedCell) lastCell;
      uc.getOneMoreToken();
    } else {
      ICommand c = new Command(commandList, createUnexpectedCell("unknown command", afterSpace), null, null, null, null, null);
      commandList.addCommand(c);
    }
    currentToken++;
  }

  void unexpectedCategoryOrKeyword(boolean afterSpace) {
    // Keeps the already matched command type and link type cells and puts the error in the field
    // slot.
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      UnexpectedCell uc = (UnexpectedCell) lastCell;
      uc.getOneMoreToken();
    } else {
      ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, createUnexpectedCell("category or keyword expected", afterSpace), null, null, null);
      commandList.addCommand(c);
    }
    currentToken++;
  }

  void unexpectedKeywordInCategory(boolean afterSpace) {
    // For star/unstar the field is forced to STAR so the error cell and its suggestions treat the
    // value as a user login. Otherwise currentField must be non-null here; its presentation builds
    // the message, for example a field presented as "State" gives "State expected".
    String whatIsExpected = null;
    if (isStarUnstar()) {
      currentField = PredefinedField.STAR;
      whatIsExpected = "User login expected";
    } else {
      whatIsExpected = currentField.getPresentation() + " expected";
    }
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      UnexpectedCell uc = (UnexpectedCell) lastCell;
      uc.getOneMoreToken();
    } else {
      ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, createUnexpectedCell(whatIsExpected, afterSpace), null, null);
      commandList.addCommand(c);
    }
    currentToken++;
  }

  void unexpectedIssueId(boolean afterSpace, boolean afterAdd) {
    // afterAdd picks currentLinkType instead of currentCommandType for the error cell, because
    // after an add the issue id belongs to the link type. At end of input an end-of-input cell is
    // always added; mid-input a preceding UnexpectedIssueIdCell is extended and no new command is
    // added.
    AbstractCell errorCell = null;
    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedIssueIdEofCell(tokens, tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), context,
        afterAdd ? currentLinkType : currentCommandType,
        currentField, "issue id expected", afterSpace, this.data);
    } else {
      ICell lastCell = commandList.getLastCell();
      if (lastCell instanceof UnexpectedIssueIdCell) {
        UnexpectedIssueIdCell uc = (UnexpectedIssueIdCell) lastCell;
        uc.getOneMoreToken();
      } else {
        errorCell = new UnexpectedIssueIdCell(tokens, currentToken, context,
          afterAdd ? currentLinkType : currentCommandType,
          currentField, "issue id expected", afterSpace, this.data);
      }
    }
    if (errorCell != null) {
      // The error goes into the issue-id slot, after the type, link type, field and keyword cells.
      ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, errorCell, null);
      commandList.addCommand(c);
    }
    currentToken++;
  }

  void unexpectedLinkedIssueId(boolean afterSpace) {
    // Same as unexpectedIssueId, but the error cell always uses currentLinkType, for the issue id
    // that follows a remove of a link.
    AbstractCell errorCell = null;
    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedLinkedIssueIdEofCell(tokens, tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), context, currentLinkType, currentField, "issue id expected", afterSpace, this.data);
    } else {
      ICell lastCell = commandList.getLastCell();
      if (lastCell instanceof UnexpectedIssueIdCell) {
        UnexpectedIssueIdCell uc = (UnexpectedIssueIdCell) lastCell;
        uc.getOneMoreToken();
      } else {
        errorCell = new UnexpectedLinkedIssueIdCell(tokens, currentToken, context, currentLinkType, currentField, "issue id expected", afterSpace, this.data);
      }
    }
    if (errorCell != null) {
      ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, errorCell, null);
      commandList.addCommand(c);
    }
    currentToken++;
  }

  boolean tryCommandType() {
    // One-element array used as an in/out argument: getDeepestValue moves index[0] to just past
    // the longest match.
    int index[] = new int[]{currentToken};
    PrefixIterable<CommandType> tree = KeyWordBundle.getCommandsTree(prefixGarden);
    List<CommandType> commandTypeList = getDeepestValue(tree, tokens, index, null);
    CommandType ct = ListSequence.fromList(commandTypeList).first();
    if (ct != null) {
      currentCommandType = ct;
      // The cell covers tokens currentToken through index[0] - 1, the last matched token.
      currentCommandTypeCell = new CommandTypeCell(tokens, currentToken, index[0] - 1, context, this.data, ct);
      currentToken = index[0];
    }
    // Returns whether a command type is set at all, not only whether this call matched; it is
    // called from START, where reset has cleared currentCommandType.
    return currentCommandType != null;
  }

  boolean tryLinkType() {
    // Looks in the same command tree as tryCommandType but accepts only link types; for any other
    // match neither currentLinkType nor currentToken changes.
    int index[] = new int[]{currentToken};
    PrefixIterable<CommandType> tree = KeyWordBundle.getCommandsTree(prefixGarden);
    CommandType ct = ListSequence.fromList(getDeepestValue(tree, tokens, index, null)).first();
    if (ct != null && ct.isLink()) {
      currentLinkType = ct;
      currentLinkTypeCell = new CommandTypeCell(tokens, currentToken, index[0] - 1, context, this.data, ct);
      currentToken = index[0];
    }
    return currentLinkType != null;
  }

  boolean tryCommentCommandType() {
    // Precondition: currentCommandType is non-null. A comment command is finished at once with
    // only its type cell, and reset leaves the following tokens to be parsed from START.
    if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.comment) {
      createEmptyCommand();
      return true;
    }
    return false;
  }

  boolean tryFieldOrKeyword() {
    // Both lookups start at the same currentToken. getKeywordIfExists uses currentField as it was
    // before this call, so it searches the trees of an earlier field or all filter trees.
    Tuples._2<BaseFieldNode, int[]> field = getFieldIfExist();
    Tuples._2<ICommandValue, int[]> keyword = getKeywordIfExists();

    // The field wins when there is no keyword match, or when the field match ends at or after the
    // keyword match. For example, a field ending at index 3 beats a keyword ending at 3, but a
    // keyword ending at 5 wins. field() and keyword() then fire the FSM event that moves the state
    // on.
    if ((keyword._1() != null) && (field._1() != null) && (field._1()[0] >= keyword._1()[0]) ||
      (keyword._1() == null)) {
      if (field._0() != null) {
        fieldFound(field._0(), field._1());
        field();
        return true;
      }
    }

    if (keyword._0() != null) {
      keywordFound(keyword._0(), keyword._1());
      keyword();
      return true;
    }
    return false;
  }

  private boolean tryField() {
    Tuples._2<BaseFieldNode, int[]> pair = getFieldIfExist();
    if (pair._0() != null) {
      fieldFound(pair._0(), pair._1());
      return true;
    }
    return false;
  }

  /**
   * Sets the field and a CategoryCell for tokens currentToken through index[0] - 1, then consumes
   * them.
   */
  private void fieldFound(BaseFieldNode field, int[] index) {
    currentField = field.getCategory();
    currentFieldCell = new CategoryCell(tokens, currentToken, index[0] - 1, context, currentCommandType, this.data);
    currentToken = index[0];
  }

  /**
   * data.min with "CATEGORY" picks one node from all matches at the deepest position. The returned
   * index equals currentToken when nothing matched, because getDeepestValue only moves it on
   * success.
   */
  Tuples._2<BaseFieldNode, int[]> getFieldIfExist() {
    int[] index = new int[]{currentToken};
    Iterable<BaseFieldNode> fieldNodes = getDeepestValue(KeyWordBundle.getCategoryTree(prefixGarden), tokens, index, fieldPredicate);
    BaseFieldNode f = this.data.min("CATEGORY", fieldNodes);
    return MultiTuple.<BaseFieldNode, int[]>from(f, index);
  }

  boolean tryKeyword() {
    Tuples._2<ICommandValue, int[]> pair = getKeywordIfExists();
    if (pair._0() != null) {
      keywordFound(pair._0(), pair._1());
      return true;
    }
    return false;
  }

  /**
   * True when the field is STAR or the command is unstar; in both cases values are read as values
   * of STAR (see createCommand and KeywordPredicate).
   */
  boolean isStarUnstar() {
    return PredefinedField.STAR.equals(currentField) ||
      ((currentCommandType != null) && PredefinedCommandType.unstar.equals(currentCommandType.getPredefinedCommandType()));

  }

  boolean tryIssueId(boolean linked) {
    // Issue ids come from the "ISSUE_ID" tree, filtered by hasIssuePermissionPredicate; only an
    // IFilterField result is accepted.
    int index[] = new int[]{currentToken};
    PrefixIterable<Contextual> tree = (PrefixIterable<Contextual>) MapSequence.fromMap(prefixGarden).get("ISSUE_ID");
    Contextual i = ListSequence.fromList(getDeepestValue(tree, tokens, index, hasIssuePermissionPredicate)).first();
    if (i instanceof IFilterField) {
      // If the match runs to the last token, index[0] equals tokens.size() and the cell ends at
      // the last token; otherwise it ends at index[0]. For example, with 5 tokens a match ending
      // at token 2 gives endToken 3, and one ending at token 4 gives endToken 4.
      int endToken = (index[0] >= tokens.size()) ? index[0] - 1 : index[0];
      // linked needs currentLinkType to be non-null, because the LinkedIssueIdCell takes its link
      // type and direction.
      currentIssueIdCell = linked ? new LinkedIssueIdCell(tokens, currentToken, endToken, context,
        (IFilterField) i, currentLinkType.getIssueLinkType(), currentLinkType.getOuward(), this.data) :
        new AnyIssueIdCell(tokens, currentToken, endToken, context, (IFilterField) i, this.data);
      currentToken = index[0];
      return true;
    }
    return false;
  }

  boolean tryKeywordFromAll() {
    // Searches every filter tree, whatever currentField is.
    Tuples._2<ICommandValue, int[]> pair = getKeywordIfExists(this.data.getFilterTrees());
    if (pair._0() != null) {
      keywordFound(pair._0(), pair._1());
      return true;
    }
    return false;
  }

  Tuples._2<ICommandValue, int[]> getKeywordIfExists() {
    // With a field, only that field's command trees are searched; without one, all filter trees
    // are.
    Iterable<String> treeKeys = currentField != null ? currentField.getCommandTreeKeys() : this.data.getFilterTrees();
    return getKeywordIfExists(treeKeys);
  }

  /**
   * Walks each tree from currentToken and keeps the value whose match ends farthest. Ties keep the
   * earlier tree because the test is strictly greater. For example, if trees A, B and C end at 3,
   * 5 and 5, B wins and index[0] is 5. When nothing matches, both tuple parts are null.
   */
  Tuples._2<ICommandValue, int[]> getKeywordIfExists(Iterable<String> treeKeys) {
    int[] index = new int[1];
    int longest = currentToken;
    ICommandValue globalFactory = null;
    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      // The shared index array is rewound before each tree, since getDeepestValue moves it forward
      // on a match.
      index[0] = currentToken;
      PrefixIterable<ICommandValue> tree = (PrefixIterable<ICommandValue>) MapSequence.fromMap(prefixGarden).get(treeKey);
      ICommandValue localFactory = ListSequence.fromList(getDeepestValue(tree, tokens, index, keywordPredicate)).first();
      if (localFactory != null) {
        if (index[0] > longest) {
          longest = index[0];
          globalFactory = localFactory;
        }
      }
    }
    if (globalFactory != null) {
      index[0] = longest;
      return MultiTuple.<ICommandValue, int[]>from(globalFactory, index);
    }
    return MultiTuple.<ICommandValue, int[]>from(null, null);
  }

  public boolean tryOnlyCurrentFieldTrees() {
    // With no current field the key list is empty, so this never matches.
    Iterable<String> treeKeys =
      currentField == null ? Sequence.<String>fromIterable(Collections.<String>emptyList()) : currentField.getCommandTreeKeys();
    Tuples._2<ICommandValue, int[]> pair = getKeywordIfExists(treeKeys);
    if (pair._0() != null) {
      keywordFound(pair._0(), pair._1());
      return true;
    }
    return false;
  }

  /**
   * Steps the prefix iterator one token at a time from start[0] and stops at the first token with
   * no branch. It remembers the last step where the predicate-filtered values were non-empty. For
   * example, if values appear after tokens 4 and 6 and the walk breaks at 7, the result is the
   * values at 6 and start[0] becomes 7.
   */
  private <T> List<T> getDeepestValue(PrefixIterable<T> tree, List<Word> tokens, int[] start, IPredicate predicate) {
    List<T> lastValues = null;
    int lastValueIndex = -1;
    // A missing tree gives null and leaves start[0] as it was, the same as no match.
    if (tree == null) {
      return null;
    }
    PrefixIterator<T> iterator = tree.prefixIterator();
    for (int i = start[0]; i < tokens.size(); i++) {
      boolean exists = iterator.move(
        new CharSequenceIterable(tokens.get(i).getWord()));
      if (exists == false) {
        break;
      }
      List<T> values = Sequence.fromIterable(iterator.getValues(predicate)).toListSequence();
      if (ListSequence.fromList(values).isNotEmpty()) {
        lastValues = values;
        lastValueIndex = i;
      }
    }
    // start[0] moves only on success, so callers can compare it with currentToken to see how far
    // the match went.
    if (lastValues != null) {
      start[0] = lastValueIndex + 1;
    }
    return lastValues;
  }

  /**
   * Sets the matched value and a KeywordCell for tokens currentToken through index[0] - 1, then
   * consumes them.
   */
  void keywordFound(ICommandValue factory, int[] index) {
    currentCommandValue = factory;
    currentKeywordCell = new KeywordCell(tokens, currentToken, index[0] - 1, context, currentCommandType, currentField, this.data);
    currentToken = index[0];
  }

  /**
   * Adds whatever cells are set, with no error cell and no executor, then clears per-command
   * state.
   */
  void createEmptyCommand() {
    ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, null, null);
    commandList.addCommand(c);
    reset();
  }

  /**
   * Precondition: currentCommandValue is non-null. Forcing STAR for star/unstar makes the executor
   * come from the same field that KeywordPredicate checked.
   */
  void createCommand() {
    if (isStarUnstar()) {
      currentField = PredefinedField.STAR;
    }
    BaseField field = currentCommandValue.getCommandField(currentField);
    // If the value maps to no field, nothing is added, but reset still runs so the next command
    // starts clean.
    if (field != null) {
      ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, null, field.createCommandExecutor(commandList, currentCommandType == null ? null : currentCommandType.getPredefinedCommandType(), currentCommandValue, context));
      if (c != null) {
        commandList.addCommand(c);
      }
    }
    reset();
  }

  void createLinkCommand() {
    // The executor is built only when the issue-id cell resolved to an issue; otherwise the
    // command is still added, without an executor, so its cells remain in the list.
    ICommandExecutor executor = null;
    if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
      // A plain link command takes the link type and direction from the command type itself.
      executor = new LinkCommandExecutor(context, currentCommandType.getIssueLinkType(), currentCommandType.getOuward(),
        currentIssueIdCell.getIssue());
    }
    ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, currentIssueIdCell, executor);
    commandList.addCommand(c);
    reset();
  }

  void createAddLinkCommand() {
    ICommandExecutor executor = null;
    if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
      // Here the link comes from currentLinkType, the link named after add; currentCommandType is
      // the add command.
      executor = new LinkCommandExecutor(context, currentLinkType.getIssueLinkType(), currentLinkType.getOuward(),
        currentIssueIdCell.getIssue());
    }
    ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, currentIssueIdCell, executor);
    commandList.addCommand(c);
    reset();
  }

  void createRemoveLinkCommand() {
    ICommandExecutor executor = null;
    if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
      // Same as createAddLinkCommand, but with an executor that removes the link.
      executor = new RemoveLinkCommandExecutor(context, currentLinkType.getIssueLinkType(), currentLinkType.getOuward(),
        currentIssueIdCell.getIssue());
    }
    ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, currentIssueIdCell, executor);
    commandList.addCommand(c);
    reset();
  }

  /**
   * The rest of the line becomes a new tag name. For example, with "add tag my new tag\nstate
   * open" and currentToken on "my", end stops at the "\n" token, the name is "my new tag" taken
   * from the original-case text, and parsing resumes at the newline.
   */
  void createNewTagCommand() {
    int end = currentToken;
    while (end < tokens.size() && tokenNotEquals(tokens.get(end).getWord(), "\n")) {
      end++;
    }

    // If the current token is already "\n", end equals currentToken and the name is the empty
    // range at its start offset.
    int endOffset = end > currentToken ? tokens.get(end - 1).getEndOffset() : tokens.get(currentToken).getStartOffset();
    AddNewTagCommandExecutor executor = new AddNewTagCommandExecutor(
      commandList.getText().substring(tokens.get(currentToken).getStartOffset(), endOffset)
    );
    KeywordCell cell = new KeywordCell(tokens, currentToken, end - 1, context, currentCommandType, currentField, this.data);
    ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, cell, null, executor);
    commandList.addCommand(c);
    reset();
    // Set after reset because reset does not touch currentToken; the newline itself is then
    // handled from START.
    currentToken = end;
  }

  void createComment() {
    // The comment text is every token from commentStartToken to the end, joined by Word.toString,
    // in a one-cell command.
    AddCommentCommandExecutor c = new AddCommentCommandExecutor(Word.toString(tokens, commentStartToken), null);
    OneCellCommand oc = new OneCellCommand(commandList, new CommentCell(), c);
    commandList.addCommand(oc);
  }

  /**
   * Clears only the per-command fields; state, currentToken, commandList and the tokens stay as
   * they are.
   */
  void reset() {
    currentField = null;
    currentCommandType = null;
    currentLinkType = null;
    currentLinkTypeCell = null;
    currentFieldCell = null;
    currentCommandTypeCell = null;
    currentKeywordCell = null;
    currentCommandValue = null;
    currentIssueIdCell = null;
  }

  /**
   * A composite predefined type is replaced by the plain command it stands for, and currentField
   * is set to its category. Parsing then goes on as if both command and category had been typed,
   * while currentCommandTypeCell still shows the typed word.
   */
  boolean isCompositeCommandType() {
    CommandType type = currentCommandType;
    if (type.isPredefined() && type.getPredefinedCommandType().isComposite()) {
      PredefinedCommandType predefinedType = type.getPredefinedCommandType();
      currentCommandType = new CommandType(predefinedType.getCommand());
      currentField = predefinedType.getCategory();
      return true;
    }
    return false;
  }


  /* ------ FSM ------*/

  public static enum State {
    /**
     * START means no command is in progress; every finished or failed command returns here through
     * START_enter, which clears per-command state.
     */
    START,
    /**
     * Entered right after a command type is matched; its branch reads the next token without
     * consuming it and chooses the follow-up state.
     */
    COMMAND_TYPE,
    /**
     * isInState treats this as matching COLON_AFTER_COMMAND_TYPE or SPACE_AFTER_COMMAND_TYPE.
     */
    SPACE_OR_COLON_AFTER_COMMAND_TYPE,
    COLON_AFTER_COMMAND_TYPE,
    SPACE_AFTER_COMMAND_TYPE,
    CATEGORY_NAME_OR_KEYWORD,
    /**
     * isInState treats this as matching COLON_AFTER_CATEGORY_NAME or SPACE_AFTER_CATEGORY_NAME.
     */
    SPACE_OR_COLON_AFTER_CATEGORY_NAME,
    COLON_AFTER_CATEGORY_NAME,
    SPACE_AFTER_CATEGORY_NAME,
    /**
     * isInState treats this as matching COLON_AFTER_LINK_TYPE or SPACE_AFTER_LINK_TYPE.
     */
    COLON_OR_SPACE_AFTER_LINK_TYPE,
    COLON_AFTER_LINK_TYPE,
    SPACE_AFTER_LINK_TYPE,
    KEYWORD,
    ISSUE_ID,
    ISSUE_ID_TO_ADD,
    ISSUE_ID_TO_REMOVE
  }


  private State state;

  /**
   * Handles one token in the current state. A branch either consumes tokens and changes state, or
   * records an error and returns to START. The START_enter call after each return to START clears
   * the fields of the finished command.
   */
  public void token() {
    switch (state) {
      case START:
        // A lone space between commands is kept as a SpaceCell, or absorbed into a preceding error
        // span.
        if (tokenEquals1(getCurrent(), " ")) {
          createSpace();
          /* state is not changed */
          break;
        }
        // The command type is tried before field or keyword, so a word found in both trees is
        // taken as a command type.
        if (tryCommandType()) {
          state = State.COMMAND_TYPE;
          break;
        }
        // On success tryFieldOrKeyword has already fired field() or keyword(), which set the next
        // state.
        if (tryFieldOrKeyword()) {
          break;
        }
        // Nothing matched, so the token starts or extends an "unknown command" error; afterSpace
        // is true so the error cell can offer suggestions.
        unexpectedEverything(true);
        state = State.START;
        START_enter();
        break;
      case COMMAND_TYPE:
        // The token after the command word is still unconsumed here and is handled again in
        // whichever state is chosen.
        if (tryCommentCommandType()) {
          state = State.START;
          START_enter();
          break;
        }
        // A composite type already supplies its category, so what follows is read as after a
        // category name.
        if (isCompositeCommandType()) {
          state = State.COLON_AFTER_CATEGORY_NAME;
          break;
        }
        state = State.COLON_AFTER_COMMAND_TYPE;
        break;
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
        if (tokenEquals2(getCurrent(), " ")) {
          if (currentCommandType.isPredefined()) {
            currentToken++;
            state = State.CATEGORY_NAME_OR_KEYWORD;
            break;
          }
        }
        if (tokenEquals3(getCurrent(), " ")) {
          if (currentCommandType.isLink()) {
            currentToken++;
            state = State.ISSUE_ID;
            break;
          }
        }
        if (currentCommandType.isPredefined()) {
          unexpectedCategoryOrKeyword(false);
          state = State.START;
          START_enter();
          break;
        }
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
          state = State.START;
          START_enter();
          break;
        }
        break;
      case COLON_AFTER_COMMAND_TYPE:
        // A colon is accepted only after a link type. A predefined type must be followed by a
        // space and then a category or keyword; a link type then expects an issue id, as in "<link
        // type>: <issue id>".
        if (tokenEquals4(getCurrent(), COLON)) {
          if (currentCommandType.isLink()) {
            currentToken++;
            state = State.SPACE_AFTER_COMMAND_TYPE;
            break;
          }
        }
        if (tokenEquals5(getCurrent(), " ")) {
          if (currentCommandType.isPredefined()) {
            currentToken++;
            state = State.CATEGORY_NAME_OR_KEYWORD;
            break;
          }
        }
        if (tokenEquals6(getCurrent(), " ")) {
          if (currentCommandType.isLink()) {
            currentToken++;
            state = State.ISSUE_ID;
            break;
          }
        }
        // After a predefined type, anything but a space is reported where the category or keyword
        // should be.
        if (currentCommandType.isPredefined()) {
          unexpectedCategoryOrKeyword(false);
          state = State.START;
          START_enter();
          break;
        }
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
          state = State.START;
          START_enter();
          break;
        }
        break;
      case SPACE_AFTER_COMMAND_TYPE:
        if (tokenEquals7(getCurrent(), " ")) {
          if (currentCommandType.isPredefined()) {
            currentToken++;
            state = State.CATEGORY_NAME_OR_KEYWORD;
            break;
          }
        }
        if (tokenEquals8(getCurrent(), " ")) {
          if (currentCommandType.isLink()) {
            currentToken++;
            state = State.ISSUE_ID;
            break;
          }
        }
        if (currentCommandType.isPredefined()) {
          unexpectedCategoryOrKeyword(false);
          state = State.START;
          START_enter();
          break;
        }
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
          state = State.START;
          START_enter();
          break;
        }
        break;
      case CATEGORY_NAME_OR_KEYWORD:
        // A field or keyword here continues the command through field() or keyword(). A link type
        // is the target of add or remove and is followed by the issue id.
        if (tryFieldOrKeyword()) {
          break;
        }
        if (tryLinkType()) {
          state = State.COLON_AFTER_LINK_TYPE;
          break;
        }
        unexpectedCategoryOrKeyword(true);
        state = State.START;
        START_enter();
        break;
      case SPACE_OR_COLON_AFTER_CATEGORY_NAME:
        if (tokenEquals9(getCurrent(), " ")) {
          currentToken++;
          state = State.KEYWORD;
          break;
        }
        unexpectedKeywordInCategory(false);
        state = State.START;
        START_enter();
        break;
      case COLON_AFTER_CATEGORY_NAME:
        // A category name takes its value after ": " or after a single space.
        if (tokenEquals10(getCurrent(), COLON)) {
          currentToken++;
          state = State.SPACE_AFTER_CATEGORY_NAME;
          break;
        }
        if (tokenEquals11(getCurrent(), " ")) {
          currentToken++;
          state = State.KEYWORD;
          break;
        }
        unexpectedKeywordInCategory(false);
        state = State.START;
        START_enter();
        break;
      case SPACE_AFTER_CATEGORY_NAME:
        if (tokenEquals12(getCurrent(), " ")) {
          currentToken++;
          state = State.KEYWORD;
          break;
        }
        unexpectedKeywordInCategory(false);
        state = State.START;
        START_enter();
        break;
      case COLON_OR_SPACE_AFTER_LINK_TYPE:
        if (tokenEquals13(getCurrent(), " ")) {
          if (currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
            currentToken++;
            state = State.ISSUE_ID_TO_REMOVE;
            break;
          }
        }
        if (tokenEquals14(getCurrent(), " ")) {
          if (currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
            currentToken++;
            state = State.ISSUE_ID_TO_ADD;
            break;
          }
        }
        unexpectedLinkedIssueId(false);
        state = State.START;
        START_enter();
        break;
      case COLON_AFTER_LINK_TYPE:
        // The add/remove choice is read from currentCommandType, the outer command, while the link
        // is currentLinkType. Any other outer command gets an issue-id error.
        if (tokenEquals15(getCurrent(), COLON)) {
          currentToken++;
          state = State.SPACE_AFTER_LINK_TYPE;
          break;
        }
        if (tokenEquals16(getCurrent(), " ")) {
          if (currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
            currentToken++;
            state = State.ISSUE_ID_TO_REMOVE;
            break;
          }
        }
        if (tokenEquals17(getCurrent(), " ")) {
          if (currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
            currentToken++;
            state = State.ISSUE_ID_TO_ADD;
            break;
          }
        }
        unexpectedLinkedIssueId(false);
        state = State.START;
        START_enter();
        break;
      case SPACE_AFTER_LINK_TYPE:
        if (tokenEquals18(getCurrent(), " ")) {
          if (currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
            currentToken++;
            state = State.ISSUE_ID_TO_REMOVE;
            break;
          }
        }
        if (tokenEquals19(getCurrent(), " ")) {
          if (currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
            currentToken++;
            state = State.ISSUE_ID_TO_ADD;
            break;
          }
        }
        unexpectedLinkedIssueId(false);
        state = State.START;
        START_enter();
        break;
      case KEYWORD:
        // The keyword is matched in the current field's trees, and a match completes the command.
        if (tryKeyword()) {
          createCommand();
          state = State.START;
          START_enter();
          break;
        }
        // Without a matching value, adding to the TAG field, or TAG with no command word, creates
        // a new tag named by the rest of the line instead of reporting an error.
        if (isCurrentPredefinedCommand(PredefinedCommandType.add) || currentCommandType == null) {
          if (isCurrentField(PredefinedField.TAG)) {
            createNewTagCommand();
            state = State.START;
            START_enter();
            break;
          }
        }
        unexpectedKeywordInCategory(true);
        state = State.START;
        START_enter();
        break;
      case ISSUE_ID:
        // A complete link command needs both a resolved issue-id match and a link command type;
        // otherwise an issue-id error is recorded.
        if (tryIssueId(false)) {
          if (currentCommandType != null && currentCommandType.isLink()) {
            createLinkCommand();
            state = State.START;
            START_enter();
            break;
          }
        }
        unexpectedIssueId(true, false);
        state = State.START;
        START_enter();
        break;
      case ISSUE_ID_TO_ADD:
        // The issue id is unrestricted here; the link to add comes from currentLinkType.
        if (tryIssueId(false)) {
          if (currentLinkType != null && currentLinkType.isLink()) {
            createAddLinkCommand();
            state = State.START;
            START_enter();
            break;
          }
        }
        unexpectedIssueId(true, true);
        state = State.START;
        START_enter();
        break;
      case ISSUE_ID_TO_REMOVE:
        // linked=true builds a LinkedIssueIdCell that carries the link type and direction of the
        // link being removed.
        if (tryIssueId(true)) {
          createRemoveLinkCommand();
          state = State.START;
          START_enter();
          break;
        }
        unexpectedLinkedIssueId(true);
        state = State.START;
        START_enter();
        break;
    }

  }

  /**
   * FSM event fired after a field match; from START or CATEGORY_NAME_OR_KEYWORD the parser then
   * expects the colon or space before the value, and any other state is left unchanged.
   */
  public void field() {
    switch (state) {
      case START:
        state = State.COLON_AFTER_CATEGORY_NAME;
        break;
      case CATEGORY_NAME_OR_KEYWORD:
        state = State.COLON_AFTER_CATEGORY_NAME;
        break;
    }

  }

  /**
   * FSM event fired after a keyword match. From START a keyword alone forms a complete command,
   * unless isStarUnstar holds, in which case a value is still expected as after a category name.
   */
  public void keyword() {
    switch (state) {
      case START:
        if (isStarUnstar()) {
          state = State.COLON_AFTER_CATEGORY_NAME;
        } else {
          createCommand();
          state = State.START;
          START_enter();
        }
        break;
      case CATEGORY_NAME_OR_KEYWORD:
        createCommand();
        state = State.START;
        START_enter();
        break;
    }

  }

  /**
   * Called once after the last token; it reports what the final state still lacked. At this point
   * currentToken is at or past the end, so new error cells are end-of-input cells.
   */
  public void eof() {
    switch (state) {
      case START:
        // In START an error is added only when no command at all was produced, for example for
        // empty input; whitespace-only input already produced space commands.
        if (Sequence.fromIterable(commandList.getCommands()).isEmpty()) {
          unexpectedEverything(false);
        }
        break;
      case COMMAND_TYPE:
        // A comment command type can end the input; any other bare command type lacks its category
        // or keyword.
        if (tryCommentCommandType()) {
          break;
        }
        unexpectedCategoryOrKeyword(false);
        break;
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
        // In the three states after a command type, only link types report a missing issue id; a
        // predefined type left here adds nothing more.
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
          break;
        }
        break;
      case COLON_AFTER_COMMAND_TYPE:
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
          break;
        }
        break;
      case SPACE_AFTER_COMMAND_TYPE:
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
          break;
        }
        break;
      case CATEGORY_NAME_OR_KEYWORD:
        unexpectedCategoryOrKeyword(true);
        break;
      case SPACE_OR_COLON_AFTER_CATEGORY_NAME:
        unexpectedKeywordInCategory(false);
        break;
      case COLON_AFTER_CATEGORY_NAME:
        unexpectedKeywordInCategory(false);
        break;
      case SPACE_AFTER_CATEGORY_NAME:
        unexpectedKeywordInCategory(false);
        break;
      case COLON_OR_SPACE_AFTER_LINK_TYPE:
        unexpectedLinkedIssueId(false);
        break;
      case COLON_AFTER_LINK_TYPE:
        unexpectedLinkedIssueId(false);
        break;
      case SPACE_AFTER_LINK_TYPE:
        unexpectedLinkedIssueId(false);
        break;
      case KEYWORD:
        unexpectedKeywordInCategory(true);
        break;
      case ISSUE_ID:
        unexpectedIssueId(true, false);
        break;
      case ISSUE_ID_TO_ADD:
        unexpectedIssueId(true, true);
        break;
      case ISSUE_ID_TO_REMOVE:
        unexpectedLinkedIssueId(true);
        break;
    }

  }

  /**
   * Reference comparison; the fields compared are shared instances such as PredefinedField.TAG.
   */
  protected boolean isCurrentField(BaseField c) {
    return currentField == c;
  }

  protected boolean isCurrentPredefinedCommand(PredefinedCommandType c) {
    return (currentCommandType != null) && (currentCommandType.getPredefinedCommandType() == c);
  }

  /**
   * Matches the exact state, or a grouping state name that stands for its colon and space
   * variants. For example, isInState(SPACE_OR_COLON_AFTER_CATEGORY_NAME) is true in
   * COLON_AFTER_CATEGORY_NAME, but not the other way round.
   */
  public boolean isInState(State state) {
    if (this.state == state) {
      return true;
    }
    switch (state) {
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
        switch (this.state) {
          case COLON_AFTER_COMMAND_TYPE:
            return true;
          case SPACE_AFTER_COMMAND_TYPE:
            return true;
          default:
            return false;
        }
      case SPACE_OR_COLON_AFTER_CATEGORY_NAME:
        switch (this.state) {
          case COLON_AFTER_CATEGORY_NAME:
            return true;
          case SPACE_AFTER_CATEGORY_NAME:
            return true;
          default:
            return false;
        }
      case COLON_OR_SPACE_AFTER_LINK_TYPE:
        switch (this.state) {
          case COLON_AFTER_LINK_TYPE:
            return true;
          case SPACE_AFTER_LINK_TYPE:
            return true;
          default:
            return false;
        }
        default:
          return false;
    }
  }

  public State _state() {
    return state;
  }

  /**
   * Runs on each return to START, so every command starts with cleared current* fields.
   */
  private void START_enter() {
    reset();
  }

  /**
   * Null-tolerant inequality: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean tokenNotEquals(Object left, Object right) {
    return ((left != null) ? !(left.equals(right)) : left != right);
  }

  /**
   * Null-tolerant equality; each tokenEqualsN from 1 to 19 has this same body.
   */
  private static boolean tokenEquals1(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals2(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals3(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals4(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals5(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals6(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals7(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals8(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals9(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals10(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals11(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals12(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals13(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals14(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals15(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals16(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals17(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals18(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean tokenEquals19(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  /**
   * Accepts a BaseFieldNode only if its alias can be used in commands, and a custom field only if
   * it can be written in the context's projects. Whenever a predefined command type is present,
   * only multivalue fields pass.
   */
  abstract static class AbstractCategoryPredicate implements IPredicate {

    @Override
    public boolean matches(Object it) {
      if (!(it instanceof BaseFieldNode)) {
        return false;
      }
      BaseFieldNode fieldNode = (BaseFieldNode) it;
      if (!fieldNode.getCategoryAlias().isCommand()) {
        return false;
      }
      CustomFieldNode customFieldNode = castIfInstance(fieldNode, CustomFieldNode.class);
      if (customFieldNode != null && !customFieldNode.isWriteAccessibleInProjects(getContext())) {
        return false;
      }
      if (getCommandType() != null) {
        return fieldNode.getCategory().isMultivalue();
      }
      return true;
    }

    public abstract PredefinedCommandType getCommandType();

    public abstract Context getContext();

    /**
     * Returns null instead of throwing when o is not of the given type.
     */
    private static <T> T castIfInstance(Object o, Class<T> type) {
      return type.isInstance(o) ? (T) o : null;
    }
  }

  /**
   * Reads the command type and context of the parser it wraps at match time, so one instance gives
   * different results as parsing goes on.
   */
  static class CategoryPredicate extends AbstractCategoryPredicate {
    private CommandParser cp;

    CategoryPredicate(CommandParser cp) {
      this.cp = cp;
    }

    @Override
    public PredefinedCommandType getCommandType() {
      return cp.currentCommandType == null ? null : cp.currentCommandType.getPredefinedCommandType();
    }

    @Override
    public Context getContext() {
      return cp.context;
    }
  }

  /**
   * Same checks, but with a fixed context and command type given at construction instead of a
   * parser's live state.
   */
  static class SuggestCategoryPredicate extends AbstractCategoryPredicate {
    private PredefinedCommandType type;
    private Context context;

    SuggestCategoryPredicate(Context context, PredefinedCommandType type) {
      this.type = type;
      this.context = context;
    }

    @Override
    public PredefinedCommandType getCommandType() {
      return type;
    }

    @Override
    public Context getContext() {
      return context;
    }
  }

  /**
   * Non-primary filter creators are rejected when onlyPrimary is true. A command value passes only
   * if it maps to a field for getCategory and that field can build an executor for the current
   * command list, command type and context; every other object is rejected.
   */
  abstract static class AbstractKeywordPredicate implements IPredicate {

    @Override
    public boolean matches(Object it) {
      if (it instanceof BaseIssueFilterCreator) {
        if (!((BaseIssueFilterCreator) it).isPrimary() && onlyPrimary()) {
          return false;
        }
      }
      if (it instanceof ICommandValue) {
        ICommandValue commandValue = (ICommandValue) it;
        BaseField field = commandValue.getCommandField(getCategory());
        if (field != null) {
          return field.canCreateCommandExecutor(getCommandList(), getCommandType(), commandValue, getContext());
        }
      }
      return false;
    }

    public abstract Context getContext();

    public abstract PredefinedCommandType getCommandType();

    public abstract BaseField getCategory();

    public abstract ICommandList getCommandList();

    public abstract boolean onlyPrimary();

  }

  /**
   * Reads its category, command type, context and command list from the parser at match time, and
   * allows only primary values during parsing.
   */
  static class KeywordPredicate extends AbstractKeywordPredicate {
    private CommandParser cp;

    KeywordPredicate(CommandParser cp) {
      this.cp = cp;
    }

    @Override
    public BaseField getCategory() {
      // as createCommand reads it: star/unstar values are values of STAR
      return cp.isStarUnstar() ? PredefinedField.STAR : cp.currentField;
    }

    @Override
    public boolean onlyPrimary() {
      return true;
    }

    @Override
    public PredefinedCommandType getCommandType() {
      return cp.currentCommandType == null ? null : cp.currentCommandType.getPredefinedCommandType();
    }

    @Override
    public Context getContext() {
      return cp.context;
    }

    @Override
    public ICommandList getCommandList() {
      return cp.commandList;
    }
  }

  /**
   * Holds fixed inputs and, unlike KeywordPredicate, also accepts non-primary filter creators.
   */
  static class SuggestKeywordPredicate extends AbstractKeywordPredicate {
    private Context ctx;
    private PredefinedCommandType type;
    private BaseField category;
    private ICommandList commandList;

    SuggestKeywordPredicate(Context ctx, PredefinedCommandType type, BaseField category, ICommandList commandList) {
      this.ctx = ctx;
      this.type = type;
      this.category = category;
      this.commandList = commandList;
    }

    @Override
    public boolean onlyPrimary() {
      return false;
    }

    @Override
    public BaseField getCategory() {
      return category;
    }

    @Override
    public PredefinedCommandType getCommandType() {
      return type;
    }

    @Override
    public Context getContext() {
      return ctx;
    }

    @Override
    public ICommandList getCommandList() {
      return commandList;
    }
  }

}
