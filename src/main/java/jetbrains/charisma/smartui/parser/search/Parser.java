/*
 * Serves as the entry point of the query language. Each operation tokenizes the query and runs a
 * SearchRequestParser inside a read of the keyword bundle, giving the parser that read's Data.
 * parse stores the AST and the words on a ParseResult. suggest reruns the parser with a caret to
 * collect completions. getStyleRanges reuses parse. Tree values are filtered by getValuePredicate,
 * which subclasses may override.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The query language service (bean "parser"): parses queries, offers completions at a caret and
 * gives the highlighting of a query. Values are looked up in the keyword bundle, keeping only
 * those the current user may read.
 */
public class Parser {
  /**
   * This is the injected bundle. When it is unset, the "keyWordBundle" bean is looked up on each
   * use instead.
   */
  private KeyWordBundle keyWordBundle;

  public Parser() {
  }

  public void setKeyWordBundle(KeyWordBundle keyWordBundle) {
    this.keyWordBundle = keyWordBundle;
  }

  private KeyWordBundle getKeyWordBundle() {
    return (keyWordBundle != null ? keyWordBundle : (KeyWordBundle) ServiceLocator.getBean("keyWordBundle"));
  }

  protected IPredicate getValuePredicate() {
    return CanReadIssuePredicate.get();
  }

  public ParseResult parse(final String query, final Context context) {
    // A null query is parsed as the empty string, so the result's input text is never null.
    final String text = (query == null ? "" : query);
    final ParseResult result = new ParseResult(text);
    // Tokenizing and parsing happen inside the read callback so that they work on the Data the
    // bundle hands in. The callback returns null, and that value is ignored.
    getKeyWordBundle().read(new _FunctionTypes._return_P1_E0<Object, KeyWordBundle.Data>() {
      public Object invoke(KeyWordBundle.Data data) {
        List<Word> words = Tokenizer.toWords(text, true, false);
        // A missing context is replaced by a new default Context.
        SearchRequestParser parser = new SearchRequestParser(data, (context != null ? context : new Context()), getValuePredicate(), result);
        // A caret of -1 means there is no caret; in that mode the grammar rules record their
        // "expected" errors.
        result.setAST(parser.start(words, 0, -1), words);
        return null;
      }
    });
    return result;
  }

  /**
   * Completions for the text at caret, at most optionsLimit of them.
   */
  public Iterable<SuggestItem> suggest(final String query, final Context context, final int caret, final int optionsLimit) {
    final String text = (query == null ? "" : query);
    return getKeyWordBundle().read(new _FunctionTypes._return_P1_E0<List<SuggestItem>, KeyWordBundle.Data>() {
      public List<SuggestItem> invoke(KeyWordBundle.Data data) {
        List<Word> words = Tokenizer.toWords(text, true, false);
        // Suggestions use a throwaway ParseResult, because only the AST is used here.
        SearchRequestParser parser = new SearchRequestParser(data, (context != null ? context : new Context()), getValuePredicate(), new ParseResult(text));
        // The caret is clamped to the range 0 through text length, e.g. caret 50 on a 10-character
        // query becomes 10, and -3 becomes 0.
        ASTNode ast = parser.start(words, 0, Math.max(0, Math.min(caret, text.length())));
        List<SuggestItem> items = BaseParser.collectSuggestions(ast);
        // A limit of zero or less returns every item. Otherwise only the first optionsLimit items
        // are copied, e.g. 12 items with a limit of 5 keeps items 0 to 4.
        return (optionsLimit > 0 && items.size() > optionsLimit ? new ArrayList<SuggestItem>(items.subList(0, optionsLimit)) : items);
      }
    });
  }

  public Iterable<StyleRange> getStyleRanges(String query, Context context) {
    // The query is parsed afresh on each call, and the style ranges are gathered from the
    // resulting AST.
    return BaseParser.collectStyleRanges(parse(query, context).getAST());
  }
}
