package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.search.RenderingUtil;
import jetbrains.charisma.smartui.parser.search.TreeSearchParser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Reads queries of the old syntax (bean "legacyParser"), where a value after "field:" ran up to
 * the next "field:" and could hold spaces without braces, and writes them in the current syntax:
 * such values are put in braces.
 */
public class LegacyParser {
  public LegacyParser() {
  }

  public String convert(final String query, final Context context) {
    if (query == null) {
      return null;
    }
    KeyWordBundle bundle = (KeyWordBundle) ServiceLocator.getBean("keyWordBundle");
    return bundle.read(new _FunctionTypes._return_P1_E0<String, KeyWordBundle.Data>() {
      public String invoke(KeyWordBundle.Data data) {
        TreeSearchParser trees = new TreeSearchParser(data, context);
        List<Word> words = Tokenizer.toWords(query, true, false);
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < words.size()) {
          int head = categoryHead(trees, words, i);
          if (head < 0) {
            result.append(words.get(i).getWord());
            i++;
            continue;
          }
          if (result.length() > 0 && result.charAt(result.length() - 1) != ' ') {
            result.append(" ");
          }
          result.append(Word.toString(words, i, head - 1).trim()).append(" ");
          int end = head;
          while (end < words.size() && categoryHead(trees, words, end) < 0) {
            end++;
          }
          String value = Word.toString(words, head, end - 1).trim();
          if (value.length() > 0) {
            boolean complex = RenderingUtil.isComplexIdentifier(value) && !(value.startsWith("{"));
            result.append(complex ? "{" + value + "}" : value).append(" ");
          }
          i = end;
        }
        return result.toString().trim();
      }
    });
  }

  /**
   * When a field name followed by ":" starts at index i (after optional spaces), the index past
   * the ":" and the spaces after it; otherwise -1.
   */
  private static int categoryHead(TreeSearchParser trees, List<Word> words, int i) {
    int start = i;
    while (start < words.size() && words.get(start).getType() == Word.Type.SPACE) {
      start++;
    }
    if (start == i && i > 0 && words.get(i - 1).getType() != Word.Type.SPACE) {
      return -1;
    }
    TreeSearchParser.Match match = trees.match(words, start, KeyWordBundle.CATEGORY_TREES, null);
    int colon = start + match.length;
    if (match.length == 0 || colon >= words.size() || !(":".equals(words.get(colon).getWord()))) {
      return -1;
    }
    int next = colon + 1;
    while (next < words.size() && words.get(next).getType() == Word.Type.SPACE) {
      next++;
    }
    return next;
  }
}
