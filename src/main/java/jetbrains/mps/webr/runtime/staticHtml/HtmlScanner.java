package jetbrains.mps.webr.runtime.staticHtml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the commands of a static page. {@code <!--%% SET name = value -->} sets a variable,
 * {@code <!--%% IF @name -->...<!--%% END_IF -->} keeps its body only when the variable is "true".
 */
final class HtmlScanner {
  static final Pattern COMMAND = Pattern.compile("<!--%%(.*?)-->", Pattern.DOTALL);
  private static final Pattern SET = Pattern.compile("SET\\s+([\\w.-]+)\\s*=\\s*(.*)", Pattern.DOTALL);

  private HtmlScanner() {
  }

  /**
   * Puts the variables the page sets into rootMap.
   */
  static void scan(String text, Map<String, Object> rootMap) {
    Matcher matcher = COMMAND.matcher(text);
    while (matcher.find()) {
      Matcher set = SET.matcher(matcher.group(1).trim());
      if (set.matches()) {
        rootMap.put(set.group(1), set.group(2).trim());
      }
    }
  }

  /**
   * The page with its commands carried out: SET comments go, IF blocks stay or go.
   */
  static String process(String text, Map<String, Object> rootMap) {
    List<HtmlElement> elements = new ArrayList<HtmlElement>();
    String rest = text;
    while (true) {
      Matcher matcher = COMMAND.matcher(rest);
      if (!matcher.find()) {
        elements.add(new TextElement(rest));
        break;
      }
      elements.add(new TextElement(rest.substring(0, matcher.start())));
      String comment = matcher.group(1).trim();
      String after = rest.substring(matcher.end());
      HtmlCommand command = new IfCommand();
      if (command.isApplicable(comment)) {
        rest = command.process(elements, after, rootMap);
      } else {
        if (!SET.matcher(comment).matches()) {
          // Unknown commands (such as the layout's CONTENT mark) stay for the caller.
          elements.add(new TextElement(matcher.group()));
        }
        rest = after;
      }
    }
    StringBuilder sb = new StringBuilder();
    for (HtmlElement element : elements) {
      sb.append(element.getText());
    }
    return sb.toString();
  }
}
