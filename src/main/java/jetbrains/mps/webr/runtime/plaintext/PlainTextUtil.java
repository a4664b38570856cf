package jetbrains.mps.webr.runtime.plaintext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Turns HTML (mail bodies, notification text) into plain text: scripts, styles and comments go,
 * line breaks, paragraphs, headings, rows and block elements start new lines, list items start
 * with "- ", links keep their address after the text, other tags are dropped and entities are
 * decoded. Runs of spaces shrink to one and at most one empty line is kept.
 */
public final class PlainTextUtil {
  private static final Pattern DROPPED = Pattern.compile("(?is)<(script|style|head)\\b.*?</\\1\\s*>|<!--.*?-->");
  private static final Pattern LINK = Pattern.compile("(?is)<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a\\s*>");
  private static final Pattern BREAK = Pattern.compile("(?i)<br\\s*/?>");
  private static final Pattern ITEM = Pattern.compile("(?i)<li\\b[^>]*>");
  private static final Pattern BLOCK = Pattern.compile("(?i)</?(p|div|h[1-6]|tr|table|ul|ol|pre|blockquote|dl|dt|dd)\\b[^>]*>");
  private static final Pattern CELL = Pattern.compile("(?i)</t[dh]\\s*>");
  private static final Pattern TAG = Pattern.compile("<[^>]*>");

  private PlainTextUtil() {
  }

  public static String toPlainText(String html) {
    if (html == null) {
      return null;
    }
    String text = html.replace("\r\n", "\n").replace('\r', '\n');
    // Line breaks of the source are only spaces in HTML.
    text = DROPPED.matcher(text).replaceAll("");
    text = text.replace('\n', ' ');
    Matcher link = LINK.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (link.find()) {
      String href = link.group(1);
      String label = TAG.matcher(link.group(2)).replaceAll("").trim();
      String replacement = label.length() == 0 || label.equals(href) || href.startsWith("javascript:") ? label : label + " (" + href + ")";
      link.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    link.appendTail(sb);
    text = sb.toString();
    text = BREAK.matcher(text).replaceAll("\n");
    text = ITEM.matcher(text).replaceAll("\n- ");
    text = BLOCK.matcher(text).replaceAll("\n");
    text = CELL.matcher(text).replaceAll(" ");
    text = TAG.matcher(text).replaceAll("");
    text = StringEscapeUtils.unescapeHtml(text).replace('\u00a0', ' ');
    StringBuilder result = new StringBuilder(text.length());
    int emptyLines = 0;
    for (String line : text.split("\n", -1)) {
      String cleaned = line.replaceAll("[ \\t]+", " ").trim();
      if (cleaned.length() == 0) {
        emptyLines++;
        if (emptyLines > 1 || result.length() == 0) {
          continue;
        }
      } else {
        emptyLines = 0;
      }
      result.append(cleaned).append('\n');
    }
    return result.toString().trim();
  }
}
