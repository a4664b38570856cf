/*
 * Parses the category-value part of a search query: a comma-separated list of values, each
 * optionally prefixed by "-" and optionally extended into a ".." range. ruleNamedAttributeEnd
 * drives the list and calls ruleCategoryValue for each element. ruleCategoryValue calls
 * ruleCategoryField for the left value and ruleValueEnd for the optional range, which calls
 * ruleCategoryField again for the right value. Each rule advances a position into the word list by
 * every accepted child's length and stops at the first rejected child, recording the outcome on an
 * AST node between paired enter and exit notifications. Value matching is delegated to the
 * injected ValueParser and whitespace to the PunctuationParser.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.searchRequest.EmptyCategoryValue;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.parser.searchRequest.UnknownCategoryValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class CategoryParser extends BaseParser {

  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<ASTNode> NAMED_ATTRIBUTE_END = new ASTType<ASTNode>("NAMED_ATTRIBUTE_END");
  public static final ASTType<CategoryValueASTNode> CATEGORY_VALUE = new ASTType<CategoryValueASTNode>("CATEGORY_VALUE");
  public static final ASTType<ASTNode> VALUE_END = new ASTType<ASTNode>("VALUE_END");
  public static final ASTType<CategoryFieldASTNode> CATEGORY_FIELD = new ASTType<CategoryFieldASTNode>("CATEGORY_FIELD");

  private final PunctuationParser punctuationParser;
  private final ValueParser valueParser;
  private Context context;
  /**
   * Passed unchanged to every ValueParser.ruleValue call made by ruleCategoryField.
   */
  private IPredicate catValuePredicate;

  public CategoryParser(PunctuationParser punctuationParser, ValueParser valueParser, Context context, IPredicate catValuePredicate) {
    this.context = context;
    this.catValuePredicate = catValuePredicate;
    this.punctuationParser = punctuationParser;
    this.valueParser = valueParser;
  }

  @Override
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    ASTNode out = ruleS(words, inPosition, caret);
    return out;
  }

  /**
   * Builds an S node whose only symbol is an end-of-input symbol at inPosition; no category values
   * are parsed here.
   */
  public ASTNode ruleS(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    ASTNode astNode = new ASTNode(S);
    Symbol eofSymbol = createEofSymbol(words, inPosition);
    astNode.setSymbol(words, eofSymbol);
    fireNonTerminalExit("S", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Matches value ( optSpace "," optSpace value )*, so "Open, Fixed" yields a "head" child for
   * Open and a "tail" child for Fixed. The node takes its acceptance and length from the head
   * value plus whatever repetitions completed.
   */
  public ASTNode ruleNamedAttributeEnd(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects, Iterable<BaseField> fields) {
    fireNonTerminalEnter("NamedAttributeEnd");
    ASTNode astNode = new ASTNode(NAMED_ATTRIBUTE_END);
    int outerPosition = inPosition;
    Symbol outerSymbol = createConcatenationSymbol(outerPosition);
    int headPosition = outerPosition;
    Symbol headSequence = createConcatenationSymbol(headPosition);
    CategoryValueASTNode headValue = ruleCategoryValue(words, headPosition, caret, contextProjects, fields);
    astNode.addChild("head", headValue);
    headSequence.append(headValue);
    if (headValue.accepted) {
      headSequence.length += headValue.length;
      headPosition += headValue.length;
      int repeatPosition = headPosition;
      Symbol repeatSymbol = createTransitiveSymbol(repeatPosition);
      // Each pass tries one more ", value" element starting where the previous one ended. The
      // first incomplete element (no comma, or a comma with no valid value after it) ends the loop
      // before repeatPosition advances, so its words are not counted in the length.
      while (true) {
        int iterationPosition = repeatPosition;
        Symbol iterationSymbol = createConcatenationSymbol(iterationPosition);
        ASTNode leadingSpace = punctuationParser.ruleoptSpace(words, iterationPosition, caret);
        // Space and value children are attached before it is known whether the element succeeds,
        // so a failed final attempt still leaves its children on the node.
        astNode.addChild(null, leadingSpace);
        iterationSymbol.append(leadingSpace);
        if (leadingSpace.accepted) {
          iterationSymbol.length += leadingSpace.length;
          iterationPosition += leadingSpace.length;
          Symbol commaSymbol = createTerminalSymbol(words, iterationPosition, ",", caret, "another filter value", true);
          iterationSymbol.append(commaSymbol);
          if (commaSymbol.accepted) {
            iterationSymbol.length += commaSymbol.length;
            iterationPosition += commaSymbol.length;
            ASTNode trailingSpace = punctuationParser.ruleoptSpace(words, iterationPosition, caret);
            astNode.addChild(null, trailingSpace);
            iterationSymbol.append(trailingSpace);
            if (trailingSpace.accepted) {
              iterationSymbol.length += trailingSpace.length;
              iterationPosition += trailingSpace.length;
              CategoryValueASTNode tailSymbol = ruleCategoryValue(words, iterationPosition, caret, contextProjects, fields);
              astNode.addChild("tail", tailSymbol);
              iterationSymbol.append(tailSymbol);
              // Only the tail value decides whether this element succeeded, because the comma and
              // spaces before it have already been accepted.
              iterationSymbol.accepted = tailSymbol.accepted;
              iterationSymbol.length += tailSymbol.length;
            }
          }
        }
        repeatSymbol.append(iterationSymbol);
        // A failed element closes the repetition: the head sequence takes the repeat symbol's
        // acceptance and the length accumulated from completed elements only.
        if (!iterationSymbol.accepted) {
          headSequence.append(repeatSymbol);
          headSequence.accepted = repeatSymbol.accepted;
          headSequence.length += repeatSymbol.length;
          break;
        }
        repeatSymbol.length += iterationSymbol.length;
        repeatPosition += iterationSymbol.length;
      }
    }
    outerSymbol.append(headSequence);
    outerSymbol.accepted = headSequence.accepted;
    outerSymbol.length += headSequence.length;
    astNode.setSymbol(words, outerSymbol);
    fireNonTerminalExit("NamedAttributeEnd", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Matches an optional "-", a category field, an optional ".." range end, then a custom symbol.
   * For example, "-Critical" sets pos false, and "Minor..Major" sets pos true and adds a
   * "rangeEnd" child holding Major.
   */
  public CategoryValueASTNode ruleCategoryValue(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects, Iterable<BaseField> fields) {
    fireNonTerminalEnter("CategoryValue");
    CategoryValueASTNode astNode = new CategoryValueASTNode(CATEGORY_VALUE);
    int position = inPosition;
    Symbol sequence = createConcatenationSymbol(position);
    Symbol minusSymbol = createTerminalSymbol(words, position, "-", caret, "exclude value", false);
    Symbol optionalMinus = createOptionalSymbol(position, minusSymbol);
    sequence.append(optionalMinus);
    if (optionalMinus.accepted) {
      sequence.length += optionalMinus.length;
      position += optionalMinus.length;
      CategoryFieldASTNode leftValueSymbol = ruleCategoryField(words, position, caret, contextProjects, fields);
      astNode.addChild("leftValue", leftValueSymbol);
      sequence.append(leftValueSymbol);
      if (leftValueSymbol.accepted) {
        sequence.length += leftValueSymbol.length;
        position += leftValueSymbol.length;
        ASTNode rangeEndSymbol = ruleValueEnd(words, position, caret, contextProjects, fields);
        astNode.addChild("rangeEnd", rangeEndSymbol);
        sequence.append(rangeEndSymbol);
        if (rangeEndSymbol.accepted) {
          sequence.length += rangeEndSymbol.length;
          position += rangeEndSymbol.length;
          Symbol customSymbol = createCustomSymbol(position);
          // pos is set only after everything up to the custom symbol has matched. A zero-length
          // optional minus means no exclusion, so pos stays false both for excluded values and on
          // any earlier failure.
          astNode.pos = optionalMinus.length == 0;
          sequence.append(customSymbol);
          sequence.accepted = customSymbol.accepted;
          sequence.length += customSymbol.length;
        }
      }
    }
    astNode.setSymbol(words, sequence);
    fireNonTerminalExit("CategoryValue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Matches optSpace ".." optSpace field, the right end of a range, and attaches the right value
   * as "rightValue".
   */
  public ASTNode ruleValueEnd(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects, Iterable<BaseField> fields) {
    fireNonTerminalEnter("ValueEnd");
    ASTNode astNode = new ASTNode(VALUE_END);
    int position = inPosition;
    Symbol sequence = createConcatenationSymbol(position);
    ASTNode leadingSpace = punctuationParser.ruleoptSpace(words, position, caret);
    astNode.addChild(null, leadingSpace);
    sequence.append(leadingSpace);
    if (leadingSpace.accepted) {
      sequence.length += leadingSpace.length;
      position += leadingSpace.length;
      Symbol rangeSymbol = createTerminalSymbol(words, position, "..", caret, "range of values", true);
      sequence.append(rangeSymbol);
      if (rangeSymbol.accepted) {
        sequence.length += rangeSymbol.length;
        position += rangeSymbol.length;
        ASTNode trailingSpace = punctuationParser.ruleoptSpace(words, position, caret);
        astNode.addChild(null, trailingSpace);
        sequence.append(trailingSpace);
        if (trailingSpace.accepted) {
          sequence.length += trailingSpace.length;
          position += trailingSpace.length;
          CategoryFieldASTNode rightValueSymbol = ruleCategoryField(words, position, caret, contextProjects, fields);
          astNode.addChild("rightValue", rightValueSymbol);
          sequence.append(rightValueSymbol);
          sequence.accepted = rightValueSymbol.accepted;
          sequence.length += rightValueSymbol.length;
        }
      }
    }
    // The optional wrapper starts at inPosition, so a value without a range end does not fail the
    // enclosing CategoryValue.
    Symbol optionalSymbol = createOptionalSymbol(inPosition, sequence);
    astNode.setSymbol(words, optionalSymbol);
    fireNonTerminalExit("ValueEnd", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  public CategoryFieldASTNode ruleCategoryField(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects, Iterable<BaseField> fields) {
    fireNonTerminalEnter("CategoryField");
    CategoryFieldASTNode astNode = new CategoryFieldASTNode(CATEGORY_FIELD);
    int position = inPosition;
    Symbol sequence = createConcatenationSymbol(position);
    // The tree keys of all given fields are recomputed on every call and passed together with the
    // fields, so the value is matched against the keys of all of them at once.
    ValueParser.ValueASTNode valueSymbol = valueParser.ruleValue(words, position, caret, getTreeKeys(fields), contextProjects, fields, catValuePredicate, SuggestProcessor.VALUE_PROCESSOR);
    astNode.addChild("value", valueSymbol);
    sequence.append(valueSymbol);
    if (valueSymbol.accepted) {
      sequence.length += valueSymbol.length;
      position += valueSymbol.length;
      Symbol customSymbol = createCustomSymbol(position);
      // The outcomes are checked in this order: an unrecognized identifier wins over an empty
      // match, and field and fieldValues are filled only when neither error applies, so a node
      // never carries both an error and a field. The error does not itself reject the node;
      // acceptance is taken from the custom symbol below.
      if (valueSymbol.badIdentifier) {
        astNode.error = new UnknownCategoryValue(fields, valueSymbol.identifier, contextProjects);
      } else if (valueSymbol.length == 0) {
        astNode.error = new EmptyCategoryValue(fields);
      } else {
        astNode.field = valueSymbol.contextField;
        // Unchecked cast: treeValues is assumed to hold IFilterField elements.
        astNode.fieldValues = (List<IFilterField>) valueSymbol.treeValues;
      }

      sequence.append(customSymbol);
      sequence.accepted = customSymbol.accepted;
      sequence.length += customSymbol.length;
    }
    astNode.setSymbol(words, sequence);
    fireNonTerminalExit("CategoryField", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Returns the union of every field's tree keys in first-seen order, with a key shared by several
   * fields kept once. For example, fields with keys [a, b] and [b, c] give a, b, c. An empty
   * fields iterable gives an empty set.
   */
  private Iterable<String> getTreeKeys(final Iterable<BaseField> fields) {
    Set<String> treeKeys = SetSequence.fromSet(new LinkedHashSet<String>());
    for (BaseField field : Sequence.fromIterable(fields)) {
      SetSequence.fromSet(treeKeys).addSequence(Sequence.fromIterable(field.getTreeKeys()));
    }
    return treeKeys;
  }

  public static class CategoryValueASTNode extends ASTNode {

    /**
     * True when the value had no leading "-", meaning it includes rather than excludes; it is also
     * false when the value did not fully parse.
     */
    public boolean pos;


    public CategoryValueASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Holds the result of one category field: field and fieldValues on success, error when the value
   * is unknown or empty, and all three null when the value parser rejects the input.
   */
  public static class CategoryFieldASTNode extends ASTNode {

    public BaseField field;
    public List<IFilterField> fieldValues;
    public ParseError error;


    public CategoryFieldASTNode(ASTType astType) {
      super(astType);
    }
  }
}
