/*
 * Parses search-query text at a word position into one of three node kinds: a double-quoted
 * phrase, a dash followed by a quoted phrase, or plain text that first passes through the
 * tree-suggest rule of the shared TreeSearchParser. Each rule builds a concatenation Symbol step
 * by step. It appends every sub-symbol it tries and moves a local position forward by the length
 * of each accepted one, then stores the result on the AST node and reports entry and exit to the
 * BaseParser listeners. Accepted quoted and plain-text nodes carry the matched words as queryWord,
 * which TextSearchAnalyzer reads back.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class TextParser extends BaseParser {
  private final TreeSearchParser treeSearch;
  /**
   * Passed unchanged to ruleTreeSuggest by ruleText; the constructor stores the reference as
   * given.
   */
  private Iterable<String> aloneValues;
  /**
   * Node types that TextSearchAnalyzer matches with hasType to tell the three text forms apart.
   */
  public static final ASTType<QuotedTextASTNode> QUOTED_TEXT = new ASTType<QuotedTextASTNode>("QUOTED_TEXT");
  public static final ASTType<ASTNode> NEGATIVE_TEXT = new ASTType<ASTNode>("NEGATIVE_TEXT");
  public static final ASTType<TextASTNode> TEXT = new ASTType<TextASTNode>("TEXT");

  public TextParser(TreeSearchParser treeSearchParser, Iterable<String> aloneValues) {
    this.aloneValues = aloneValues;
    this.treeSearch = treeSearchParser;
  }

  /**
   * start parses only a quoted phrase; the negative and plain-text rules are not called from it.
   */
  @Override
  public QuotedTextASTNode start(List<Word> words, int inPosition, int caret) {
    QuotedTextASTNode out = ruleQuotedText(words, inPosition, caret);
    return out;
  }

  public QuotedTextASTNode ruleQuotedText(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("QuotedText");
    QuotedTextASTNode astNode = new QuotedTextASTNode(TextParser.QUOTED_TEXT);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    Symbol openQuoteSymbol = createTerminalSymbol(words, concatPosition, "\"", caret, "search phrase", false);
    concatSymbol.append(openQuoteSymbol);
    // Without an opening quote no further steps run, so concatSymbol holds only the failed quote
    // attempt.
    if (openQuoteSymbol.accepted) {
      concatSymbol.length += openQuoteSymbol.length;
      concatPosition += openQuoteSymbol.length;

      int contentPosition = concatPosition;
      Symbol contentSymbol = createTransitiveSymbol(contentPosition);
      // Consumes words one at a time and ends at the first word the except-symbol rejects, which
      // includes a double quote.
      while (true) {
        Symbol exceptSymbol = createExceptSymbol(words, contentPosition, "\"", (String) null);
        contentSymbol.append(exceptSymbol);
        if (exceptSymbol.accepted) {
          contentSymbol.length += exceptSymbol.length;
          contentPosition += exceptSymbol.length;
          continue;
        }
        break;
      }
      concatSymbol.append(contentSymbol);
      if (contentSymbol.accepted) {
        concatSymbol.length += contentSymbol.length;
        concatPosition += contentSymbol.length;
        // the phrase ends either with a closing quote or at the end of input
        Symbol cSymbol = createAlternationSymbol(concatPosition);
        if (!(cSymbol.accepted)) {
          Symbol endQuoteSymbol = createTerminalSymbol(words, concatPosition, "\"", caret, "end phrase", true);
          cSymbol.accepted = endQuoteSymbol.accepted;
          cSymbol.append(endQuoteSymbol);
          if (endQuoteSymbol.accepted) {
            cSymbol.length = endQuoteSymbol.length;
          }
        }
        if (!(cSymbol.accepted)) {
          Symbol eofSymbol = createEofSymbol(words, concatPosition);
          cSymbol.accepted = eofSymbol.accepted;
          cSymbol.append(eofSymbol);
          if (eofSymbol.accepted) {
            cSymbol.length = eofSymbol.length;
          }
        }
        concatSymbol.append(cSymbol);
        if (cSymbol.accepted) {
          concatSymbol.length += cSymbol.length;
          concatPosition += cSymbol.length;
          Symbol customSymbol = createCustomSymbol(concatPosition);
          // Suggestions stop when the closing alternative consumed no words.
          customSymbol.stopSuggest = cSymbol.length == 0;
          // Both quotes are left out of the phrase: with words [", foo, bar, "] starting at 0,
          // content starts at 1 with length 2, so words 1 through 2 are joined.
          astNode.queryWord = Word.toString(words, contentSymbol.position, contentSymbol.position + contentSymbol.length - 1);
          concatSymbol.append(customSymbol);
          // Acceptance of the whole phrase is taken from the trailing custom symbol, not from the
          // closing quote alone.
          concatSymbol.accepted = customSymbol.accepted;
          concatSymbol.length += customSymbol.length;
        }
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("QuotedText", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    return astNode;
  }

  /**
   * Recognises a dash word followed by a quoted phrase and keeps the phrase node as the child
   * named quotedText, which TextSearchAnalyzer follows to read the query.
   */
  public ASTNode ruleNegativeText(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("NegativeText");
    ASTNode astNode = new ASTNode(TextParser.NEGATIVE_TEXT);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    Symbol dashSymbol = createTerminalSymbol(words, concatPosition, "-", caret, "", false);
    concatSymbol.append(dashSymbol);
    if (dashSymbol.accepted) {
      concatSymbol.length += dashSymbol.length;
      concatPosition += dashSymbol.length;
      QuotedTextASTNode quotedTextSymbol = ruleQuotedText(words, concatPosition, caret);
      astNode.addChild("quotedText", quotedTextSymbol);
      concatSymbol.append(quotedTextSymbol);
      // Acceptance comes from the quoted phrase, so a dash with no phrase after it leaves
      // concatSymbol unaccepted.
      concatSymbol.accepted = quotedTextSymbol.accepted;
      concatSymbol.length += quotedTextSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("NegativeText", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    return astNode;
  }

  /**
   * Runs the tree-suggest rule first, passing aloneValues, the caller's predicate and the text
   * processor, then reads a head word and any further words up to a space.
   */
  public TextASTNode ruleText(List<Word> words, int inPosition, int caret, IPredicate predicate) {
    fireNonTerminalEnter("Text");
    TextASTNode astNode = new TextASTNode(TextParser.TEXT);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    // The child is added under no name, and a rejected tree-suggest result ends the rule before
    // any words are read.
    ASTNode treeSearchSymbol = treeSearch.ruleTreeSuggest(words, concatPosition, caret, aloneValues, predicate, SuggestProcessor.TEXT_ALONE_VALUE_PROCESSOR);
    astNode.addChild(null, treeSearchSymbol);
    concatSymbol.append(treeSearchSymbol);
    if (treeSearchSymbol.accepted) {
      concatSymbol.length += treeSearchSymbol.length;
      concatPosition += treeSearchSymbol.length;
      // The head word is checked against both the space and "or", so a term cannot begin with
      // either; the tail words in the loop below are checked only against the space.
      Symbol headSymbol = createExceptSymbol(words, concatPosition, (String) null, " ", "or");
      concatSymbol.append(headSymbol);
      if (headSymbol.accepted) {
        concatSymbol.length += headSymbol.length;
        concatPosition += headSymbol.length;
        int transitivePosition = concatPosition;
        Symbol transitiveSymbol = createTransitiveSymbol(transitivePosition);
        while (true) {
          Symbol tailSymbol = createExceptSymbol(words, transitivePosition, (String) null, " ");
          transitiveSymbol.append(tailSymbol);
          if (tailSymbol.accepted) {
            transitiveSymbol.length += tailSymbol.length;
            transitivePosition += tailSymbol.length;
            continue;
          }
          break;
        }
        concatSymbol.append(transitiveSymbol);
        if (transitiveSymbol.accepted) {
          concatSymbol.length += transitiveSymbol.length;
          concatPosition += transitiveSymbol.length;
          Symbol customSymbol = createCustomSymbol(concatPosition);
          // queryWord spans from the head word to the word before the custom symbol and leaves out
          // what the tree-suggest rule consumed. For example, a head at 2 and one tail word put
          // the custom symbol at 4, so words 2 to 3 are joined. Suggestions stop once that
          // position reaches the input's word count.
          astNode.queryWord = Word.toString(words, headSymbol.position, customSymbol.position - 1);
          customSymbol.stopSuggest = customSymbol.position == ListSequence.fromList(words).count();
          concatSymbol.append(customSymbol);
          concatSymbol.accepted = customSymbol.accepted;
          concatSymbol.length += customSymbol.length;
        }
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("Text", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    astNode.setAtom(true, false);
    return astNode;
  }

  /**
   * Result of ruleQuotedText; queryWord is set only after a closing quote or end of input was
   * matched and stays null otherwise.
   */
  public static class QuotedTextASTNode extends ASTNode {
    public String queryWord;

    public QuotedTextASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Result of ruleText; queryWord holds the head and tail words and stays null when the rule stops
   * early.
   */
  public static class TextASTNode extends ASTNode {
    public String queryWord;

    public TextASTNode(ASTType astType) {
      super(astType);
    }
  }
}
