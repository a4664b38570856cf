/*
 * Parses the endings that follow the sort-by and has categories: a head item, then any number of
 * comma-separated items. ValueParser looks up each item in the category trees and keeps only field
 * aliases marked for sorting or for has. Each rule follows one pattern: fire enter, build
 * concatenation, alternation, optional or repeat Symbols, set the node's symbol from them, then
 * fire exit. The resulting nodes carry the chosen BaseField, a sort direction or negation, and a
 * ParseError when a name is unknown or missing. Spaces and commas are read by the shared
 * PunctuationParser.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

/**
 * Endings of the predefined categories: "sort by: votes desc, created" and "has: -comments,
 * attachments". Each list is SortPair or HasField items separated by ",".
 */
public class PredefinedParser extends BaseParser {
  /**
   * These AST types tag each node kind. End nodes gather their items as "head" and "tail"
   * children, while item nodes use the typed node classes at the bottom of the class.
   */
  public static final ASTType<ASTNode> SORT_END = new ASTType<ASTNode>("SORT_END");
  public static final ASTType<SortPairASTNode> SORT_PAIR = new ASTType<SortPairASTNode>("SORT_PAIR");
  public static final ASTType<SortDirASTNode> SORT_DIR = new ASTType<SortDirASTNode>("SORT_DIR");
  public static final ASTType<ASTNode> HAS_END = new ASTType<ASTNode>("HAS_END");
  public static final ASTType<HasFieldASTNode> HAS_FIELD = new ASTType<HasFieldASTNode>("HAS_FIELD");

  /**
   * Only field nodes whose alias is marked for sorting pass this filter; ruleSortPair applies it
   * to the tree values.
   */
  private static final IPredicate<Object> SORT_FIELD = new IPredicate<Object>() {
    public boolean matches(Object value) {
      return value instanceof BaseFieldNode && ((BaseFieldNode) value).getCategoryAlias().isSort();
    }
  };
  /**
   * Only field nodes whose alias is marked for has pass this filter; ruleHasField applies it.
   */
  private static final IPredicate<Object> HAS_FIELD_PREDICATE = new IPredicate<Object>() {
    public boolean matches(Object value) {
      return value instanceof BaseFieldNode && ((BaseFieldNode) value).getCategoryAlias().isHas();
    }
  };

  private final PunctuationParser punctuationParser;
  private final ValueParser valueParser;

  public PredefinedParser(PunctuationParser punctuationParser, ValueParser valueParser) {
    this.punctuationParser = punctuationParser;
    this.valueParser = valueParser;
  }

  @Override
  public ASTNode start(List<Word> words, int position, int caret) {
    // On its own the parser reads a sort ending. A has ending is reached only through ruleHasEnd,
    // which also needs the context projects.
    return ruleSortEnd(words, position, caret);
  }

  /**
   * Grammar: SortPair (optSpace "," optSpace SortPair)*.
   */
  public ASTNode ruleSortEnd(List<Word> words, int position, int caret) {
    fireNonTerminalEnter("SortEnd");
    ASTNode astNode = new ASTNode(SORT_END);
    Symbol sequence = createConcatenationSymbol(position);
    // The head is always tried. If it fails, the sequence stays unaccepted and no comma list is
    // read.
    SortPairASTNode head = ruleSortPair(words, position, caret);
    astNode.addChild("head", head);
    sequence.append(head);
    if (head.accepted) {
      sequence.accepted = true;
      // The total length is the head's words plus whatever the comma list read, e.g. a head of 1
      // word and a list of 4 gives 5.
      sequence.length = head.length + list(astNode, words, position + head.length, caret, sequence, true, null);
    }
    astNode.setSymbol(words, sequence);
    fireNonTerminalExit("SortEnd", astNode.accepted, words, position, astNode.length);
    return astNode;
  }

  /**
   * Grammar: HasField (optSpace "," optSpace HasField)*.
   */
  public ASTNode ruleHasEnd(List<Word> words, int position, int caret, Iterable<Entity> contextProjects) {
    fireNonTerminalEnter("HasEnd");
    ASTNode astNode = new ASTNode(HAS_END);
    Symbol sequence = createConcatenationSymbol(position);
    HasFieldASTNode head = ruleHasField(words, position, caret, contextProjects);
    astNode.addChild("head", head);
    sequence.append(head);
    if (head.accepted) {
      sequence.accepted = true;
      // Passing false makes the list read HasField items and hand the context projects to each
      // one.
      sequence.length = head.length + list(astNode, words, position + head.length, caret, sequence, false, contextProjects);
    }
    astNode.setSymbol(words, sequence);
    fireNonTerminalExit("HasEnd", astNode.accepted, words, position, astNode.length);
    return astNode;
  }

  /**
   * Reads the ", item" repetitions after the head item; returns the number of words read.
   */
  private int list(ASTNode astNode, List<Word> words, int position, int caret, Symbol sequence, boolean sort, Iterable<Entity> contextProjects) {
    // The repeat symbol collects one concatenation for each ", item"; its length grows only by
    // accepted iterations.
    Symbol repeat = createTransitiveSymbol(position);
    int repeatPosition = position;
    while (true) {
      int p = repeatPosition;
      Symbol iteration = createConcatenationSymbol(p);
      ASTNode leadingSpace = punctuationParser.ruleoptSpace(words, p, caret);
      iteration.append(leadingSpace);
      p += leadingSpace.length;
      // The comma is offered as "another field" when completing.
      Symbol comma = createTerminalSymbol(words, p, ",", caret, "another field", true);
      iteration.append(comma);
      if (comma.accepted) {
        p += comma.length;
        ASTNode trailingSpace = punctuationParser.ruleoptSpace(words, p, caret);
        iteration.append(trailingSpace);
        p += trailingSpace.length;
        ASTNode item = (sort ? ruleSortPair(words, p, caret) : ruleHasField(words, p, caret, contextProjects));
        iteration.append(item);
        // An iteration counts only if the item after the comma is accepted. Its length runs from
        // repeatPosition through the item, e.g. starting at 5 with a space, comma and space of 1
        // word each, p reaches 8, and an item of 2 gives 8 + 2 - 5 = 5.
        if (item.accepted) {
          astNode.addChild("tail", item);
          iteration.accepted = true;
          iteration.length = p + item.length - repeatPosition;
        }
      }
      repeat.append(iteration);
      // The loop stops at the first failed iteration, leaving those words unread. A zero-length
      // accepted iteration also stops it, because repeatPosition would not advance.
      if (!(iteration.accepted) || iteration.length == 0) {
        break;
      }
      repeat.length += iteration.length;
      repeatPosition += iteration.length;
    }
    sequence.append(repeat);
    // Only the words of accepted iterations are counted.
    return repeat.length;
  }

  /**
   * Grammar: Value (space SortDir)?. The value names a field that can be sorted by.
   */
  public SortPairASTNode ruleSortPair(List<Word> words, int position, int caret) {
    fireNonTerminalEnter("SortPair");
    SortPairASTNode astNode = new SortPairASTNode(SORT_PAIR);
    Symbol sequence = createConcatenationSymbol(position);
    // The value is looked up in the category trees, keeping sortable aliases only; completions
    // pass through SORT_FIELD_PROCESSOR.
    ValueParser.ValueASTNode value = valueParser.ruleValue(words, position, caret, KeyWordBundle.CATEGORY_TREES, null, null, SORT_FIELD, SuggestProcessor.SORT_FIELD_PROCESSOR);
    astNode.addChild("value", value);
    sequence.append(value);
    // An accepted value of zero length means nothing was typed there, so the pair is not accepted.
    if (value.accepted && value.length > 0) {
      int p = position + value.length;
      // An unknown identifier still accepts the pair but records an error and leaves field null.
      if (value.badIdentifier) {
        astNode.error = new ParseError("Unknown sort field: \"" + value.identifier + "\".");
      } else {
        // When several tree values match, only the first one gives the field.
        astNode.field = ((BaseFieldNode) value.treeValues.get(0)).getCategory();
      }
      Symbol direction = createConcatenationSymbol(p);
      ASTNode space = punctuationParser.rulespace(words, p, caret);
      direction.append(space);
      // The direction must follow a space. If the space or the keyword fails, no "d" child is
      // added and the pair ends right after the value.
      if (space.accepted) {
        SortDirASTNode dir = ruleSortDir(words, p + space.length, caret);
        direction.append(dir);
        if (dir.accepted) {
          astNode.addChild("d", dir);
          direction.accepted = true;
          direction.length = space.length + dir.length;
        }
      }
      Symbol optional = createOptionalSymbol(p, direction);
      sequence.append(optional);
      sequence.accepted = true;
      sequence.length = value.length + optional.length;
    } else if (value.accepted && caret < 0) {
      astNode.error = new ParseError("Sort field is expected.");
    }
    astNode.setSymbol(words, sequence);
    fireNonTerminalExit("SortPair", astNode.accepted, words, position, astNode.length);
    return astNode;
  }

  /**
   * "asc" or "desc".
   */
  public SortDirASTNode ruleSortDir(List<Word> words, int position, int caret) {
    fireNonTerminalEnter("SortDir");
    SortDirASTNode astNode = new SortDirASTNode(SORT_DIR);
    Symbol alternation = createAlternationSymbol(position);
    Symbol asc = createTerminalSymbol(words, position, "asc", caret, "ascending", true);
    alternation.append(asc);
    Symbol desc = createTerminalSymbol(words, position, "desc", caret, "descending", true);
    alternation.append(desc);
    // "asc" is checked first and wins if both are accepted. If neither is accepted, the
    // alternation stays unaccepted and asc keeps its default of false.
    if (asc.accepted) {
      alternation.accepted = true;
      alternation.length = asc.length;
      astNode.asc = true;
    } else if (desc.accepted) {
      alternation.accepted = true;
      alternation.length = desc.length;
      astNode.asc = false;
    }
    astNode.setSymbol(words, alternation);
    fireNonTerminalExit("SortDir", astNode.accepted, words, position, astNode.length);
    // The keyword style is set whether or not a direction matched.
    astNode.setStyle("keyword");
    return astNode;
  }

  /**
   * Grammar: "-"? Value. The value names a field that issues can have or lack.
   */
  public HasFieldASTNode ruleHasField(List<Word> words, int position, int caret, Iterable<Entity> contextProjects) {
    fireNonTerminalEnter("HasField");
    HasFieldASTNode astNode = new HasFieldASTNode(HAS_FIELD);
    Symbol sequence = createConcatenationSymbol(position);
    Symbol minus = createTerminalSymbol(words, position, "-", caret, "issues without the field", false);
    Symbol optionalMinus = createOptionalSymbol(position, minus);
    sequence.append(optionalMinus);
    // The value starts after the minus when one was read, e.g. "-comments" at position 3 reads the
    // value from position 4 if the minus is one word.
    int p = position + optionalMinus.length;
    ValueParser.ValueASTNode value = valueParser.ruleValue(words, p, caret, KeyWordBundle.CATEGORY_TREES, contextProjects, null, HAS_FIELD_PREDICATE, SuggestProcessor.HAS_FIELD_PROCESSOR);
    astNode.addChild("value", value);
    sequence.append(value);
    if (value.accepted && value.length > 0) {
      // pos is true exactly when no minus was read, so false selects issues that lack the field.
      astNode.pos = optionalMinus.length == 0;
      if (value.badIdentifier) {
        astNode.error = new ParseError("Unknown field: \"" + value.identifier + "\".");
      } else {
        // As with sort pairs, only the first matching tree value gives the field, and field stays
        // null when the identifier is unknown.
        astNode.field = ((BaseFieldNode) value.treeValues.get(0)).getCategory();
      }
      sequence.accepted = true;
      sequence.length = optionalMinus.length + value.length;
    } else if (value.accepted && caret < 0) {
      astNode.error = new ParseError("Field is expected.");
    }
    astNode.setSymbol(words, sequence);
    fireNonTerminalExit("HasField", astNode.accepted, words, position, astNode.length);
    return astNode;
  }

  /**
   * A sort item holds its field, which is null for an unknown name, and any error; the direction,
   * if present, sits in the "d" child.
   */
  public static class SortPairASTNode extends ASTNode {
    public BaseField field;
    public ParseError error;

    public SortPairASTNode(ASTType astType) {
      super(astType);
    }
  }

  public static class SortDirASTNode extends ASTNode {
    /**
     * This is true for "asc" and false for "desc", and it is also false by default.
     */
    public boolean asc;

    public SortDirASTNode(ASTType astType) {
      super(astType);
    }
  }

  public static class HasFieldASTNode extends ASTNode {
    /**
     * pos defaults to true and is cleared only when a minus comes before an accepted value.
     */
    public boolean pos = true;
    public BaseField field;
    public ParseError error;

    public HasFieldASTNode(ASTType astType) {
      super(astType);
    }
  }
}
