package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;
import java.util.Map;

/**
 * A command of a static page, written as an HTML comment {@code <!--%% COMMAND -->}.
 */
interface HtmlCommand {
  /**
   * Whether this command reads the comment text (the part between "<!--%%" and "-->", trimmed).
   */
  boolean isApplicable(String comment);

  /**
   * Adds the elements the command gives for the text after its comment and returns the text that
   * is left to scan.
   */
  String process(List<HtmlElement> elements, String textAfter, Map<String, Object> rootMap);
}
