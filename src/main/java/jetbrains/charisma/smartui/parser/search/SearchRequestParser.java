/*
 * Parses a tokenized search query into an AST by recursive descent. A request is one or more terms
 * separated by an "or" token and closed by end of input, and each term is a run of items such as
 * quoted or negated text, "#" or "-" prefixed values, "category: value" pairs, issue ids, free
 * text or spaces. Each rule opens a concatenation, alternation or transitive symbol and tries its
 * children at a moving word index, adding a child's length only when that child is accepted;
 * failed attempts are still attached to the tree. Sub-grammars go to six child parsers built in
 * the constructor, and the rules share one mutable set of context projects that project values
 * grow, that each "or" resets, and that later value lookups and predicates read. A negative caret
 * means plain parsing, and a caret of zero or more means suggestion mode.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Instances keep state between rules; reuse restores it so the same instance can run another
 * parse.
 */
public class SearchRequestParser extends BaseParser {
  /**
   * Type tags for the nodes built by this parser's rules; the three typed with subclasses create
   * the node classes below, which carry extra parse results.
   */
  public static final ASTType<ASTNode> SEARCH_REQUEST = new ASTType<ASTNode>("SEARCH_REQUEST");
  public static final ASTType<ASTNode> TERM = new ASTType<ASTNode>("TERM");
  public static final ASTType<ASTNode> TERM_ITEM = new ASTType<ASTNode>("TERM_ITEM");
  public static final ASTType<ASTNode> CATEGORIZED = new ASTType<ASTNode>("CATEGORIZED");
  public static final ASTType<CategoryHeadASTNode> CATEGORY_HEAD = new ASTType<CategoryHeadASTNode>("CATEGORY_HEAD");
  public static final ASTType<ASTNode> POSITIVE_ALONE_VALUE = new ASTType<ASTNode>("POSITIVE_ALONE_VALUE");
  public static final ASTType<ASTNode> NEGATIVE_ALONE_VALUE = new ASTType<ASTNode>("NEGATIVE_ALONE_VALUE");
  public static final ASTType<AloneValueASTNode> ALONE_VALUE = new ASTType<AloneValueASTNode>("ALONE_VALUE");
  public static final ASTType<IssueASTNode> ISSUE = new ASTType<IssueASTNode>("ISSUE");

  /**
   * Child parsers for sub-grammars; the punctuation and value parsers are single shared instances,
   * reached both from here and from the predefined and category parsers.
   */
  private final TreeSearchParser ip_TreeSearch;
  private final PunctuationParser ip_Punctuation;
  private final PredefinedParser ip_Predefined;
  private final ValueParser ip_Value;
  private final TextParser ip_Text;
  private final CategoryParser ip_Category;

  /**
   * Extra match condition passed to every value lookup and, combined with the project predicate,
   * to free text.
   */
  private IPredicate valuePredicate;
  private ParseResult searchRequestNode;
  /**
   * Projects the query currently refers to. Rules read it at call time, so what it holds depends
   * on which terms of the current disjunct have already been parsed.
   */
  private Iterable<Entity> contextProjects;
  private Context context;
  /**
   * Names of the filter trees searched for values written without a category, taken once from the
   * bundle.
   */
  private Iterable<String> aloneValues;

  public SearchRequestParser(KeyWordBundle.Data aloneFilters, Context context, IPredicate valuePredicate, ParseResult searchRequestNode) {
    aloneValues = aloneFilters.getAloneFilterTrees();
    this.valuePredicate = valuePredicate;
    this.context = context;
    // Context must already be assigned here, because reuse rebuilds the project set from
    // context.getProject().
    reuse(searchRequestNode);
    // The tree-search and punctuation parsers are created first because the value, text,
    // predefined and category parsers take them as constructor arguments.
    TreeSearchParser childParser0 = new TreeSearchParser(aloneFilters, context);
    PunctuationParser childParser1 = new PunctuationParser();
    ValueParser childParser2 = new ValueParser(childParser0, childParser1);
    this.ip_TreeSearch = childParser0;
    this.ip_Punctuation = childParser1;
    this.ip_Value = childParser2;
    this.ip_Text = new TextParser(childParser0, aloneValues);
    this.ip_Predefined = new PredefinedParser(childParser1, childParser2);
    this.ip_Category = new CategoryParser(childParser1, childParser2, context, valuePredicate);
  }

  @Override
  public ASTNode start(List<Word> words, int startIndex, int caret) {
    // The whole request, including the end-of-input check, is matched from startIndex.
    ASTNode out = ruleSearchRequest(words, startIndex, caret);
    return out;
  }

  /**
   * Matches Term ("or" Term)* followed by end of input. The head term is required. Each further
   * iteration must match the or-punctuation and then a term, and the loop ends at the first
   * iteration that fails, whose partial symbol is still appended before the break. End of input is
   * tested at the index after the last complete iteration, and the whole request's acceptance is
   * that end-of-input symbol's acceptance.
   */
  public ASTNode ruleSearchRequest(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("SearchRequest");
    ASTNode tree = new ASTNode(SEARCH_REQUEST);
    int localAnchor0 = startIndex;
    Symbol seq0 = createConcatenationSymbol(localAnchor0);
    ASTNode astChild0 = ruleTerm(words, localAnchor0, caret);
    tree.addChild("head", astChild0);
    seq0.append(astChild0);
    if (astChild0.accepted) {
      seq0.length += astChild0.length;
      localAnchor0 += astChild0.length;
      int trAnchor0 = localAnchor0;
      Symbol tr0 = createTransitiveSymbol(trAnchor0);
      while (true) {
        int localAnchor1 = trAnchor0;
        Symbol seq1 = createConcatenationSymbol(localAnchor1);
        ASTNode astChild1 = ip_Punctuation.ruleor(words, localAnchor1, caret);
        // The or token is kept as an unnamed child; only terms get the head and tail roles.
        tree.addChild(null, astChild1);
        seq1.append(astChild1);
        if (astChild1.accepted) {
          seq1.length += astChild1.length;
          localAnchor1 += astChild1.length;
          Symbol predicate0 = createCustomSymbol(localAnchor1);
          // Projects gathered from the terms before this "or" are dropped here, so they do not
          // carry into the terms after it; the custom symbol marks the position where this side
          // effect runs.
          resetContextProjects();
          seq1.append(predicate0);
          if (predicate0.accepted) {
            seq1.length += predicate0.length;
            localAnchor1 += predicate0.length;
            ASTNode astChild2 = ruleTerm(words, localAnchor1, caret);
            tree.addChild("tail", astChild2);
            seq1.append(astChild2);
            seq1.accepted = astChild2.accepted;
            seq1.length += astChild2.length;
          }
        }
        tr0.append(seq1);
        if (!(seq1.accepted)) {
          break;
        }
        tr0.length += seq1.length;
        trAnchor0 += seq1.length;
      }
      seq0.append(tr0);
      if (tr0.accepted) {
        seq0.length += tr0.length;
        localAnchor0 += tr0.length;
        Symbol eof0 = createEofSymbol(words, localAnchor0);
        seq0.append(eof0);
        seq0.accepted = eof0.accepted;
        seq0.length += eof0.length;
      }
    }

    tree.setSymbol(words, seq0);
    fireNonTerminalExit("SearchRequest", tree.accepted, words, startIndex, tree.length);
    return tree;
  }

  /**
   * Matches TermItem repeatedly until one fails. Every attempt, including the failing last one, is
   * added as an "item" child, but only accepted items add to the length. For example, items of 2
   * and 1 words followed by a failure give a length of 3, with the failed attempt made at
   * startIndex + 3.
   */
  public ASTNode ruleTerm(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("Term");
    ASTNode tree = new ASTNode(TERM);
    int localAnchor0 = startIndex;
    Symbol tr0 = createTransitiveSymbol(localAnchor0);
    while (true) {
      ASTNode astChild0 = ruleTermItem(words, localAnchor0, caret);
      tree.addChild("item", astChild0);
      tr0.append(astChild0);
      if (!(astChild0.accepted)) {
        break;
      }
      tr0.length += astChild0.length;
      localAnchor0 += astChild0.length;
    }

    tree.setSymbol(words, tr0);
    fireNonTerminalExit("Term", tree.accepted, words, startIndex, tree.length);
    return tree;
  }

  /**
   * Tries the alternatives in a fixed order and keeps the first one accepted: quoted text,
   * negative text, "#" value, "-" value, category pair, issue id, free text, then a space. Once
   * alt0 is accepted, every later branch is skipped, so the order decides precedence when several
   * could match the same words; an issue id, for instance, is taken before those words could be
   * read as free text. Each branch that is tried is added as a child, accepted or not.
   */
  public ASTNode ruleTermItem(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("TermItem");
    ASTNode tree = new ASTNode(TERM_ITEM);
    int localAnchor0 = startIndex;
    Symbol alt0 = createAlternationSymbol(localAnchor0);
    if (!(alt0.accepted)) {
      TextParser.QuotedTextASTNode astChild0 = ip_Text.ruleQuotedText(words, localAnchor0, caret);
      tree.addChild("quotedText", astChild0);
      alt0.accepted = astChild0.accepted;
      alt0.append(astChild0);
      if (astChild0.accepted) {
        alt0.length = astChild0.length;
      }
    }
    if (!(alt0.accepted)) {
      ASTNode astChild1 = ip_Text.ruleNegativeText(words, localAnchor0, caret);
      tree.addChild("negativeText", astChild1);
      alt0.accepted = astChild1.accepted;
      alt0.append(astChild1);
      if (astChild1.accepted) {
        alt0.length = astChild1.length;
      }
    }
    if (!(alt0.accepted)) {
      int localAnchor1 = localAnchor0;
      Symbol seq0 = createConcatenationSymbol(localAnchor1);
      ASTNode astChild2 = rulePositiveAloneValue(words, localAnchor1, caret);
      tree.addChild("positiveAlone", astChild2);
      seq0.append(astChild2);
      if (astChild2.accepted) {
        seq0.length += astChild2.length;
        localAnchor1 += astChild2.length;
        Symbol predicate0 = createCustomSymbol(localAnchor1);
        // A matched "#" value may name a project, which is then added to the context projects for
        // the items that follow; the "-" form below makes no such update.
        addContextProjectForAloneValue(astChild2);
        seq0.append(predicate0);
        seq0.accepted = predicate0.accepted;
        seq0.length += predicate0.length;
      }
      alt0.accepted = seq0.accepted;
      alt0.append(seq0);
      if (seq0.accepted) {
        alt0.length = seq0.length;
      }
    }
    if (!(alt0.accepted)) {
      ASTNode astChild3 = ruleNegativeAloneValue(words, localAnchor0, caret);
      tree.addChild("negativeAlone", astChild3);
      alt0.accepted = astChild3.accepted;
      alt0.append(astChild3);
      if (astChild3.accepted) {
        alt0.length = astChild3.length;
      }
    }
    if (!(alt0.accepted)) {
      int localAnchor2 = localAnchor0;
      Symbol seq1 = createConcatenationSymbol(localAnchor2);
      ASTNode astChild4 = ruleCategorized(words, localAnchor2, caret);
      tree.addChild("categorized", astChild4);
      seq1.append(astChild4);
      if (astChild4.accepted) {
        seq1.length += astChild4.length;
        localAnchor2 += astChild4.length;
        Symbol predicate1 = createCustomSymbol(localAnchor2);
        // Project values inside a category pair are merged into the context projects in the same
        // way.
        addContextProjectForCategorized(astChild4);
        seq1.append(predicate1);
        seq1.accepted = predicate1.accepted;
        seq1.length += predicate1.length;
      }
      alt0.accepted = seq1.accepted;
      alt0.append(seq1);
      if (seq1.accepted) {
        alt0.length = seq1.length;
      }
    }
    if (!(alt0.accepted)) {
      IssueASTNode astChild5 = ruleIssue(words, localAnchor0, caret);
      tree.addChild("issue", astChild5);
      alt0.accepted = astChild5.accepted;
      alt0.append(astChild5);
      if (astChild5.accepted) {
        alt0.length = astChild5.length;
      }
    }
    if (!(alt0.accepted)) {
      // Free text must satisfy both valuePredicate and a project predicate built from the projects
      // collected so far.
      TextParser.TextASTNode astChild6 = ip_Text.ruleText(words, localAnchor0, caret, createLocalPredicate(caret, valuePredicate));
      tree.addChild("text", astChild6);
      alt0.accepted = astChild6.accepted;
      alt0.append(astChild6);
      if (astChild6.accepted) {
        alt0.length = astChild6.length;
      }
    }
    if (!(alt0.accepted)) {
      ASTNode astChild7 = ip_Punctuation.rulespace(words, localAnchor0, caret);
      tree.addChild("space", astChild7);
      alt0.accepted = astChild7.accepted;
      alt0.append(astChild7);
      if (astChild7.accepted) {
        alt0.length = astChild7.length;
      }
    }

    tree.setSymbol(words, alt0);
    fireNonTerminalExit("TermItem", tree.accepted, words, startIndex, tree.length);
    return tree;
  }

  /**
   * Matches a category head, an optional space, and then a value part chosen by the head's
   * category type: sort ends for SORT, has-values for HAS, and named attribute values for SEARCH.
   * The three predicates compare the same type against different constants, so at most one branch
   * goes on to parse words. A head of any other type leaves the pair unaccepted.
   */
  public ASTNode ruleCategorized(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("Categorized");
    ASTNode tree = new ASTNode(CATEGORIZED);
    int localAnchor0 = startIndex;
    Symbol seq0 = createConcatenationSymbol(localAnchor0);
    CategoryHeadASTNode astChild0 = ruleCategoryHead(words, localAnchor0, caret);
    tree.addChild("head", astChild0);
    seq0.append(astChild0);
    if (astChild0.accepted) {
      seq0.length += astChild0.length;
      localAnchor0 += astChild0.length;
      ASTNode astChild1 = ip_Punctuation.ruleoptSpace(words, localAnchor0, caret);
      tree.addChild(null, astChild1);
      seq0.append(astChild1);
      if (astChild1.accepted) {
        seq0.length += astChild1.length;
        localAnchor0 += astChild1.length;
        // The outer alternation wraps a single inner alternation and takes over its acceptance and
        // length.
        Symbol alt0 = createAlternationSymbol(localAnchor0);
        if (!(alt0.accepted)) {
          Symbol alt1 = createAlternationSymbol(localAnchor0);
          if (!(alt1.accepted)) {
            int localAnchor1 = localAnchor0;
            Symbol seq1 = createConcatenationSymbol(localAnchor1);
            Symbol predicate0 = createCustomSymbol(localAnchor1);
            predicate0.accepted = astChild0.type == CategoryType.SORT;
            seq1.append(predicate0);
            if (predicate0.accepted) {
              seq1.length += predicate0.length;
              localAnchor1 += predicate0.length;
              ASTNode astChild2 = ip_Predefined.ruleSortEnd(words, localAnchor1, caret);
              tree.addChild("sortEnd", astChild2);
              seq1.append(astChild2);
              seq1.accepted = astChild2.accepted;
              seq1.length += astChild2.length;
            }
            alt1.accepted = seq1.accepted;
            alt1.append(seq1);
            if (seq1.accepted) {
              alt1.length = seq1.length;
            }
          }
          if (!(alt1.accepted)) {
            int localAnchor2 = localAnchor0;
            Symbol seq2 = createConcatenationSymbol(localAnchor2);
            Symbol predicate1 = createCustomSymbol(localAnchor2);
            predicate1.accepted = astChild0.type == CategoryType.HAS;
            seq2.append(predicate1);
            if (predicate1.accepted) {
              seq2.length += predicate1.length;
              localAnchor2 += predicate1.length;
              // Has-values are looked up within the current context projects; attribute values
              // below are also limited to the fields resolved by the head.
              ASTNode astChild3 = ip_Predefined.ruleHasEnd(words, localAnchor2, caret, contextProjects);
              tree.addChild("hasEnd", astChild3);
              seq2.append(astChild3);
              seq2.accepted = astChild3.accepted;
              seq2.length += astChild3.length;
            }
            alt1.accepted = seq2.accepted;
            alt1.append(seq2);
            if (seq2.accepted) {
              alt1.length = seq2.length;
            }
          }
          if (!(alt1.accepted)) {
            int localAnchor3 = localAnchor0;
            Symbol seq3 = createConcatenationSymbol(localAnchor3);
            Symbol predicate2 = createCustomSymbol(localAnchor3);
            predicate2.accepted = astChild0.type == CategoryType.SEARCH;
            seq3.append(predicate2);
            if (predicate2.accepted) {
              seq3.length += predicate2.length;
              localAnchor3 += predicate2.length;
              ASTNode astChild4 = ip_Category.ruleNamedAttributeEnd(words, localAnchor3, caret, contextProjects, astChild0.fields);
              tree.addChild("valueEnd", astChild4);
              seq3.append(astChild4);
              seq3.accepted = astChild4.accepted;
              seq3.length += astChild4.length;
            }
            alt1.accepted = seq3.accepted;
            alt1.append(seq3);
            if (seq3.accepted) {
              alt1.length = seq3.length;
            }
          }
          alt0.accepted = alt1.accepted;
          alt0.append(alt1);
          if (alt1.accepted) {
            alt0.length = alt1.length;
          }
        }
        seq0.append(alt0);
        seq0.accepted = alt0.accepted;
        seq0.length += alt0.length;
      }
    }

    tree.setSymbol(words, seq0);
    fireNonTerminalExit("Categorized", tree.accepted, words, startIndex, tree.length);
    return tree;
  }

  /**
   * Matches the longest category keyword from the category trees, filtered by the category
   * predicate combined with the project predicate, and then a ":". The alias, fields and type are
   * filled in only after the colon matches; a keyword without a colon leaves them unset.
   */
  public CategoryHeadASTNode ruleCategoryHead(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("CategoryHead");
    CategoryHeadASTNode tree = new CategoryHeadASTNode(CATEGORY_HEAD);
    int localAnchor0 = startIndex;
    Symbol seq0 = createConcatenationSymbol(localAnchor0);
    TreeSearchParser.TreeValueGreedASTNode astChild0 = ip_TreeSearch.ruleTreeValueGreed(words, localAnchor0, caret, KeyWordBundle.CATEGORY_TREES, createLocalPredicate(caret, FilterCategoryPredicate.get()), SuggestProcessor.CATEGORY_PROCESSOR, "keyword");
    tree.addChild("field", astChild0);
    seq0.append(astChild0);
    if (astChild0.accepted) {
      seq0.length += astChild0.length;
      localAnchor0 += astChild0.length;
      Symbol terminal0 = createTerminalSymbol(words, localAnchor0, ":", caret, "", false);
      seq0.append(terminal0);
      if (terminal0.accepted) {
        seq0.length += terminal0.length;
        localAnchor0 += terminal0.length;
        Symbol predicate0 = createCustomSymbol(localAnchor0);
        // The alias is the raw text of the keyword's words, with an inclusive end index: a keyword
        // starting at word 4 and spanning 2 words gives the text of words 4 to 5.
        tree.fieldAlias = Word.toString(words, astChild0.position, astChild0.position + astChild0.length - 1);
        // Only BaseFieldNode entries contribute. Their categories are ordered by ordinal and then
        // collected into a LinkedHashSet, which drops duplicates and keeps that order.
        tree.fields = SetSequence.fromSetWithValues(new LinkedHashSet<BaseField>(), ListSequence.fromList(astChild0.treeValues).where(new IWhereFilter<Object>() {
          @Override
          public boolean accept(Object it) {
            return it instanceof BaseFieldNode;
          }
        }).select(new ISelector<Object, BaseField>() {
          @Override
          public BaseField select(Object it) {
            return ((BaseFieldNode) it).getCategory();
          }
        }).sort(new ISelector<BaseField, Comparable<?>>() {
          @Override
          public Comparable<?> select(BaseField it) {
            return it.getOrdinal();
          }
        }, true));
        // The category type follows the first field in ordinal order.
        tree.type = CategoryType.fromField(Sequence.fromIterable(tree.fields).first());
        seq0.append(predicate0);
        seq0.accepted = predicate0.accepted;
        seq0.length += predicate0.length;
      }
    }

    tree.setSymbol(words, seq0);
    fireNonTerminalExit("CategoryHead", tree.accepted, words, startIndex, tree.length);
    tree.setAtom(true, true);
    return tree;
  }

  /**
   * Matches "#" followed by an alone value; the string passed with the terminal is its description
   * for suggestions.
   */
  public ASTNode rulePositiveAloneValue(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("PositiveAloneValue");
    ASTNode tree = new ASTNode(POSITIVE_ALONE_VALUE);
    int localAnchor0 = startIndex;
    Symbol seq0 = createConcatenationSymbol(localAnchor0);
    Symbol terminal0 = createTerminalSymbol(words, localAnchor0, "#", caret, "filter by value", false);
    seq0.append(terminal0);
    if (terminal0.accepted) {
      seq0.length += terminal0.length;
      localAnchor0 += terminal0.length;
      AloneValueASTNode astChild0 = ruleAloneValue(words, localAnchor0, caret);
      tree.addChild("value", astChild0);
      seq0.append(astChild0);
      seq0.accepted = astChild0.accepted;
      seq0.length += astChild0.length;
    }

    tree.setSymbol(words, seq0);
    fireNonTerminalExit("PositiveAloneValue", tree.accepted, words, startIndex, tree.length);
    return tree;
  }

  /**
   * Same shape as the positive rule but with a "-" prefix; nothing here updates the context
   * projects.
   */
  public ASTNode ruleNegativeAloneValue(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("NegativeAloneValue");
    ASTNode tree = new ASTNode(NEGATIVE_ALONE_VALUE);
    int localAnchor0 = startIndex;
    Symbol seq0 = createConcatenationSymbol(localAnchor0);
    Symbol terminal0 = createTerminalSymbol(words, localAnchor0, "-", caret, "exclude value", false);
    seq0.append(terminal0);
    if (terminal0.accepted) {
      seq0.length += terminal0.length;
      localAnchor0 += terminal0.length;
      AloneValueASTNode astChild0 = ruleAloneValue(words, localAnchor0, caret);
      tree.addChild("value", astChild0);
      seq0.append(astChild0);
      seq0.accepted = astChild0.accepted;
      seq0.length += astChild0.length;
    }

    tree.setSymbol(words, seq0);
    fireNonTerminalExit("NegativeAloneValue", tree.accepted, words, startIndex, tree.length);
    return tree;
  }

  /**
   * Matches a value against the alone filter trees and records the outcome on the node rather than
   * rejecting it here. An unresolved identifier yields a "Can't find value" error quoting that
   * identifier. An accepted match of zero length, such as "#" with nothing after it, yields "Value
   * is expected.". Otherwise the matched tree values become filterValues, so at most one of error
   * and filterValues gets set.
   */
  public AloneValueASTNode ruleAloneValue(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("AloneValue");
    AloneValueASTNode tree = new AloneValueASTNode(ALONE_VALUE);
    int localAnchor0 = startIndex;
    Symbol seq0 = createConcatenationSymbol(localAnchor0);
    ValueParser.ValueASTNode astChild0 = ip_Value.ruleValue(words, localAnchor0, caret, aloneValues, contextProjects, null, valuePredicate, SuggestProcessor.ALONE_VALUE_PROCESSOR);
    tree.addChild("value", astChild0);
    seq0.append(astChild0);
    if (astChild0.accepted) {
      seq0.length += astChild0.length;
      localAnchor0 += astChild0.length;
      Symbol predicate0 = createCustomSymbol(localAnchor0);
      if (astChild0.badIdentifier) {
        tree.error = new ParseError("Can't find value: \"" + astChild0.identifier + "\".");
      } else if (astChild0.length == 0) {
        tree.error = new ParseError("Value is expected.");
      } else {
        tree.filterValues = (Iterable<IFilterField>) astChild0.treeValues;
      }
      seq0.append(predicate0);
      seq0.accepted = predicate0.accepted;
      seq0.length += predicate0.length;
    }

    tree.setSymbol(words, seq0);
    fireNonTerminalExit("AloneValue", tree.accepted, words, startIndex, tree.length);
    return tree;
  }

  /**
   * Matches an issue id against the ISSUE_ID tree within the context projects. If the value
   * matches but gives no tree values, the second predicate is rejected, so the term item falls
   * back to its later branches; otherwise the first tree value becomes issueValue.
   */
  public IssueASTNode ruleIssue(List<Word> words, int startIndex, int caret) {
    fireNonTerminalEnter("Issue");
    IssueASTNode tree = new IssueASTNode(ISSUE);
    int localAnchor0 = startIndex;
    Symbol seq0 = createConcatenationSymbol(localAnchor0);
    Symbol predicate0 = createCustomSymbol(localAnchor0);
    // issue ids are only matched while parsing, not while suggesting
    predicate0.accepted = caret < 0;
    seq0.append(predicate0);
    if (predicate0.accepted) {
      seq0.length += predicate0.length;
      localAnchor0 += predicate0.length;
      ValueParser.ValueASTNode astChild0 = ip_Value.ruleValue(words, localAnchor0, caret, Sequence.singleton("ISSUE_ID"), contextProjects, null, valuePredicate, SuggestProcessor.VALUE_PROCESSOR);
      tree.addChild("value", astChild0);
      seq0.append(astChild0);
      if (astChild0.accepted) {
        seq0.length += astChild0.length;
        localAnchor0 += astChild0.length;
        Symbol predicate1 = createCustomSymbol(localAnchor0);
        if (ListSequence.fromList(astChild0.treeValues).isNotEmpty()) {
          tree.issueValue = (IFilterField) ListSequence.fromList(astChild0.treeValues).first();
        } else {
          predicate1.accepted = false;
        }
        seq0.append(predicate1);
        seq0.accepted = predicate1.accepted;
        seq0.length += predicate1.length;
      }
    }

    tree.setSymbol(words, seq0);
    fireNonTerminalExit("Issue", tree.accepted, words, startIndex, tree.length);
    return tree;
  }

  /**
   * Prepares the instance for another parse with a new result holder and restores the context
   * projects to the context's own project, dropping any projects gathered earlier.
   */
  public void reuse(ParseResult searchRequestNode) {
    this.searchRequestNode = searchRequestNode;
    resetContextProjects();
  }

  private void resetContextProjects() {
    // Without a project in the context, the field gets an empty iterable typed as Project rather
    // than null; later rules iterate it and union with it.
    contextProjects = !(EntityOperations.equals(context.getProject(), null)) ? (Iterable<Entity>) QueryOperations.singleton(context.getProject()) : new StaticTypedIterableDecorator("Project", EntityIterableBase.EMPTY);
  }

  /**
   * Collects Project entities given as values of the project field in a category pair, taken from
   * each value's left side and from the right side of any range; values of other types are
   * ignored. If any are found, the existing context projects are added to them and that set
   * replaces the field. For example, context project A plus a pair naming project B leaves {B, A},
   * while a pair naming no project leaves the field untouched.
   */
  private void addContextProjectForCategorized(ASTNode categorized) {
    Set<Entity> projects = SetSequence.fromSet(new HashSet<Entity>());
    for (CategoryParser.CategoryValueASTNode categoryValue : ASTUtil.getCategoryValues(categorized)) {
      for (CategoryParser.CategoryFieldASTNode categoryField : (Iterable<CategoryParser.CategoryFieldASTNode>) Sequence.fromIterable(ASTNode.getChildren(categoryValue, "leftValue")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categoryValue, "rangeEnd"), "rightValue")))) {
        if (equalsNullSafe(categoryField.field, PredefinedField.PROJECT)) {
          for (IFilterField fieldValue : ListSequence.fromList(categoryField.fieldValues)) {
            if (DnqUtils._instanceOf(fieldValue.getFilterValue(), "Project")) {
              SetSequence.fromSet(projects).addElement(DnqUtils.<Entity>cast(fieldValue.getFilterValue(), "Project"));
            }
          }
        }
      }
    }
    if (!(QueryOperations.isEmpty(projects))) {
      SetSequence.fromSet(projects).addSequence(Sequence.<Entity>fromIterable(contextProjects));
      contextProjects = projects;
    }
  }

  /**
   * Adds the first filter value of a "#" value to the context projects, but only when its alone
   * filter group maps it to the project field and its filter value is a Project; in any other case
   * it returns early and changes nothing. The union keeps the projects gathered earlier.
   */
  private void addContextProjectForAloneValue(ASTNode value) {
    // The node passed in is the positive alone node, and its "value" child is the
    // AloneValueASTNode built by ruleAloneValue.
    IFilterField fieldValue = Sequence.fromIterable(((AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(value, "value")).first()).filterValues).first();
    if (fieldValue == null) {
      return;
    }
    if (!(Sequence.<Object>fromIterable(fieldValue.getAloneFilterGroup().getIdsForFieldValue(fieldValue)).contains(PredefinedField.PROJECT.getUniqueId()))) {
      return;
    }
    if (!(DnqUtils._instanceOf(fieldValue.getFilterValue(), "Project"))) {
      return;
    }
    contextProjects = (Iterable<Entity>) QueryOperations.union(contextProjects, QueryOperations.singleton(DnqUtils.<Entity>cast(fieldValue.getFilterValue(), "Project")));
  }

  /**
   * Builds a project-aware predicate for the current mode: a caret of zero or more selects the
   * suggesting activity, and a negative caret selects parsing. It receives the projects gathered
   * at the moment of the call, and when localPredicate is given, both predicates must hold.
   */
  private IPredicate createLocalPredicate(int caret, IPredicate localPredicate) {
    MatchProjectsAndCategoryPredicate projectsPredicate = new MatchProjectsAndCategoryPredicate(context, caret >= 0 ? Context.Activity.SUGGESTING_QUERY : Context.Activity.PARSING_QUERY, contextProjects, null);
    return localPredicate != null ? new AndPredicate(localPredicate, projectsPredicate) : projectsPredicate;
  }

  private static boolean equalsNullSafe(Object o1, Object o2) {
    // Two nulls count as equal; a null and a non-null value do not.
    return o1 != null ? o1.equals(o2) : o2 == null;
  }

  /**
   * Result of a category head: the matched keyword text, its resolved fields in ordinal order, and
   * the category type taken from the first field.
   */
  public static class CategoryHeadASTNode extends ASTNode {
    public String fieldAlias;
    public Iterable<BaseField> fields;
    public CategoryType type;

    public CategoryHeadASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Result of an alone value: filterValues on success, or error when the identifier is unknown or
   * the value is empty.
   */
  public static class AloneValueASTNode extends ASTNode {
    public Iterable<IFilterField> filterValues;
    public ParseError error;

    public AloneValueASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Result of an issue id term: the first tree value matched by ruleIssue.
   */
  public static class IssueASTNode extends ASTNode {
    public IFilterField issueValue;

    public IssueASTNode(ASTType astType) {
      super(astType);
    }
  }
}
