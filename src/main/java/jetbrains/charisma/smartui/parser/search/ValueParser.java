package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

/**
 * A value: either "{any text}" or a run of words spelling a key of the given trees. The rule is
 * accepted whenever it can read something it could stand for; a value that names nothing known is
 * still read (up to the next space, "," or "..") and marked badIdentifier, so that callers can
 * report it. An empty value is accepted with length 0.
 */
public class ValueParser extends BaseParser {
  public static final ASTType<ValueASTNode> VALUE = new ASTType<ValueASTNode>("VALUE");

  private final TreeSearchParser treeSearchParser;
  private final PunctuationParser punctuationParser;

  public ValueParser(TreeSearchParser treeSearchParser, PunctuationParser punctuationParser) {
    this.treeSearchParser = treeSearchParser;
    this.punctuationParser = punctuationParser;
  }

  @Override
  public ASTNode start(List<Word> words, int position, int caret) {
    return ruleValue(words, position, caret, null, null, null, null, SuggestProcessor.VALUE_PROCESSOR);
  }

  /**
   * fields, when given, must accept a value (one of them is then contextField); without fields a
   * value must be accepted by its own alone filter group. contextProjects narrows the values to
   * those the fields have in these projects.
   */
  public ValueASTNode ruleValue(List<Word> words, int position, int caret, Iterable<String> treeKeys, Iterable<Entity> contextProjects, Iterable<BaseField> fields, IPredicate predicate, SuggestProcessor processor) {
    fireNonTerminalEnter("Value");
    ValueASTNode astNode = new ValueASTNode(VALUE);
    Context context = treeSearchParser.getContext();
    Context.Activity activity = (caret >= 0 ? Context.Activity.SUGGESTING_QUERY : Context.Activity.PARSING_QUERY);
    MatchProjectsAndCategoryPredicate fieldsPredicate = new MatchProjectsAndCategoryPredicate(context, activity, contextProjects, fields);
    IPredicate valuePredicate = (predicate != null ? new AndPredicate(predicate, fieldsPredicate) : fieldsPredicate);

    Symbol symbol = createAlternationSymbol(position);
    Symbol open = createTerminalSymbol(words, position, "{", caret, "", false);
    if (open.accepted) {
      // "{...}": everything up to the closing brace (or the end) is the identifier.
      int end = position + open.length;
      while (end < words.size() && !("}".equals(words.get(end).getWord()))) {
        end++;
      }
      astNode.identifier = Word.toString(words, position + open.length, end - 1);
      boolean closed = end < words.size();
      symbol.accepted = true;
      symbol.length = end - position + (closed ? 1 : 0);
      astNode.treeValues = treeSearchParser.findValues(astNode.identifier.trim(), treeKeys, valuePredicate);
      if (caret >= 0) {
        symbol.append(treeSearchParser.ruleTreeSuggest(words, position + open.length, caret, treeKeys, valuePredicate, processor));
      }
    } else {
      TreeSearchParser.TreeValueGreedASTNode greed = treeSearchParser.ruleTreeValueGreed(words, position, caret, treeKeys, valuePredicate, processor, null);
      symbol.append(greed);
      symbol.accepted = true;
      if (greed.accepted) {
        symbol.length = greed.length;
        astNode.treeValues = greed.treeValues;
      } else {
        int end = position;
        while (end < words.size() && !(isValueEnd(words, end))) {
          end++;
        }
        symbol.length = end - position;
      }
      astNode.identifier = Word.toString(words, position, position + symbol.length - 1);
    }
    astNode.badIdentifier = astNode.identifier.length() > 0 && astNode.treeValues.isEmpty();
    if (!(astNode.treeValues.isEmpty()) && fields != null) {
      astNode.contextField = fieldsPredicate.findField(astNode.treeValues.get(0));
    }
    astNode.setSymbol(words, symbol);
    fireNonTerminalExit("Value", astNode.accepted, words, position, astNode.length);
    astNode.setStyle(astNode.badIdentifier ? "error" : "field");
    astNode.setAtom(true, true);
    return astNode;
  }

  /**
   * A value without braces ends before whitespace, ",", "..", ")" or "}".
   */
  private static boolean isValueEnd(List<Word> words, int index) {
    Word word = words.get(index);
    if (word.getType() == Word.Type.SPACE) {
      return true;
    }
    String text = word.getWord();
    if (",".equals(text) || "}".equals(text)) {
      return true;
    }
    return ".".equals(text) && index + 1 < words.size() && ".".equals(words.get(index + 1).getWord());
  }

  public static class ValueASTNode extends ASTNode {
    public String identifier;
    /**
     * Set when the identifier is not empty and names no value.
     */
    public boolean badIdentifier;
    public BaseField contextField;
    public List treeValues = new ArrayList();

    public ValueASTNode(ASTType astType) {
      super(astType);
    }
  }
}
