package jetbrains.mps.webr.runtime.util;

import java.util.ArrayList;
import java.util.List;

import webr.framework.function.HtmlStringUtil;

/**
 * Shows how one text became another as HTML: words and the spaces between them are compared,
 * inserted runs are wrapped in a span with the insert class and style, deleted runs in one with
 * the delete class and style, unchanged runs in one with the equal class and style. A null or
 * empty class or style is left out; a run with neither is written bare. The text is HTML-escaped.
 */
public final class DiffUtil {
  private DiffUtil() {
  }

  public static String toHtmlDiff(String before, String after, String insClass, String delClass, String eqClass, String insStyle, String delStyle, String eqStyle) {
    List<String> a = split(before);
    List<String> b = split(after);
    int n = a.size();
    int m = b.size();
    // lcs[i][j]: length of the longest common subsequence of a[i..] and b[j..]
    int[][] lcs = new int[n + 1][m + 1];
    for (int i = n - 1; i >= 0; i--) {
      for (int j = m - 1; j >= 0; j--) {
        lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    StringBuilder result = new StringBuilder();
    StringBuilder run = new StringBuilder();
    char kind = 0;
    int i = 0;
    int j = 0;
    while (i < n || j < m) {
      char next;
      String token;
      if (i < n && j < m && a.get(i).equals(b.get(j))) {
        next = '=';
        token = a.get(i);
        i++;
        j++;
      } else if (i < n && (j >= m || lcs[i + 1][j] >= lcs[i][j + 1])) {
        // what went comes before what came
        next = '-';
        token = a.get(i);
        i++;
      } else {
        next = '+';
        token = b.get(j);
        j++;
      }
      if (next != kind) {
        flush(result, run, kind, insClass, delClass, eqClass, insStyle, delStyle, eqStyle);
        kind = next;
      }
      run.append(token);
    }
    flush(result, run, kind, insClass, delClass, eqClass, insStyle, delStyle, eqStyle);
    return result.toString();
  }

  private static void flush(StringBuilder result, StringBuilder run, char kind, String insClass, String delClass, String eqClass, String insStyle, String delStyle, String eqStyle) {
    if (run.length() == 0) {
      return;
    }
    String cssClass = kind == '+' ? insClass : kind == '-' ? delClass : eqClass;
    String style = kind == '+' ? insStyle : kind == '-' ? delStyle : eqStyle;
    boolean hasClass = cssClass != null && cssClass.length() > 0;
    boolean hasStyle = style != null && style.trim().length() > 0;
    if (hasClass || hasStyle) {
      result.append("<span");
      if (hasClass) {
        result.append(" class=\"").append(HtmlStringUtil.html(cssClass)).append('"');
      }
      if (hasStyle) {
        result.append(" style=\"").append(HtmlStringUtil.html(style.trim())).append('"');
      }
      result.append('>').append(HtmlStringUtil.html(run.toString())).append("</span>");
    } else {
      result.append(HtmlStringUtil.html(run.toString()));
    }
    run.setLength(0);
  }

  /**
   * Words and whitespace runs, in order; nothing for null.
   */
  private static List<String> split(String text) {
    List<String> tokens = new ArrayList<String>();
    if (text == null) {
      return tokens;
    }
    int start = 0;
    for (int k = 1; k <= text.length(); k++) {
      if (k == text.length() || Character.isWhitespace(text.charAt(k)) != Character.isWhitespace(text.charAt(k - 1))) {
        tokens.add(text.substring(start, k));
        start = k;
      }
    }
    return tokens;
  }
}
