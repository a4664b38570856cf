package webr.framework.function;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

/**
 * Escaping for generated pages: html() for text and attribute values, stringLiteral() for the
 * inside of a JavaScript string, and the single-line / quote conversions that
 * TBuilderContext.restoreBuffer applies to a saved block.
 */
public final class HtmlStringUtil extends BaseHtmlStringUtil {
  private HtmlStringUtil() {
  }

  /**
   * How TBuilderContext.restoreBuffer escapes the text written since saveBuffer.
   */
  public enum EscapeKind {
    ESCAPE_HTML,
    ESCAPE_STRING_LITERAL,
    SINGLE_LINE,
    DOUBLE_TO_SINGLE_QUOTES,
    SINGLE_LINE_AND_DOUBLE_TO_SINGLE_QUOTES
  }

  /**
   * Numbers and other values are escaped as their text. Null gives "".
   */
  public static String html(Object value) {
    return value == null ? "" : html(value.toString());
  }

  /**
   * Each line break ("\r\n", "\r" or "\n") becomes one space. Null gives "".
   */
  public static String singleLine(String text) {
    return convert(text, true, false);
  }

  /**
   * Every double quote becomes a single quote, so the text fits in a double-quoted attribute.
   * Null gives "".
   */
  public static String doubleToSingleQuotes(String text) {
    return convert(text, false, true);
  }

  /**
   * singleLine and doubleToSingleQuotes in one pass over the text.
   */
  public static String singleLineAnddoubleToSingleQuotes(String text) {
    return convert(text, true, true);
  }

  /**
   * The same result as singleLineAnddoubleToSingleQuotes, done with successive replacements; kept
   * for comparing speed (HtmlStringUtilTest).
   */
  public static String singleLineAnddoubleToSingleQuotesOld(String text) {
    if (text == null) {
      return "";
    }
    return text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('"', '\'');
  }

  private static String convert(String text, boolean singleLine, boolean singleQuotes) {
    if (text == null) {
      return "";
    }
    final int length = text.length();
    StringBuilder sb = null;
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      char replacement = c;
      boolean skip = false;
      if (singleLine && (c == '\r' || c == '\n')) {
        // "\r\n" counts as one break: the '\r' is dropped and the '\n' becomes the space.
        if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
          skip = true;
        } else {
          replacement = ' ';
        }
      } else if (singleQuotes && c == '"') {
        replacement = '\'';
      }
      if (sb == null) {
        if (!skip && replacement == c) {
          continue;
        }
        sb = new StringBuilder(length);
        sb.append(text, 0, i);
      }
      if (!skip) {
        sb.append(replacement);
      }
    }
    return sb == null ? text : sb.toString();
  }
}
