// Stand-in for the text generation runtime: written from this project's callers.
package jetbrains.mps.gtext.runtime;

public class BaseHtmlStringUtil {
  protected BaseHtmlStringUtil() {
  }

  /**
   * Escapes text for HTML content and attribute values. Null gives "".
   */
  public static String html(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Escapes text for the inside of a JavaScript string literal in either quotes, so that neither
   * quotes, backslashes, line breaks nor a closing script tag can end it. Null gives "".
   */
  public static String stringLiteral(Object value) {
    return stringLiteral(value == null ? null : String.valueOf(value));
  }

  public static String stringLiteral(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\':
          sb.append("\\\\");
          break;
        case '"':
          sb.append("\\\"");
          break;
        case '\'':
          sb.append("\\'");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '<':
          sb.append("\\u003C");
          break;
        case '>':
          sb.append("\\u003E");
          break;
        case '&':
          sb.append("\\u0026");
          break;
        case '\u2028':
          sb.append("\\u2028");
          break;
        case '\u2029':
          sb.append("\\u2029");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }
}
