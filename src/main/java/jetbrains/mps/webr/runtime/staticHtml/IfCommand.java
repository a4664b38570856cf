/*
 * Handles an IF directive found in a static HTML comment. isApplicable matches the comment against
 * the IF pattern and keeps that matcher, so it must run before process, which reads the variable
 * name from it. process looks the variable up in the root map and finds the first END_IF marker in
 * the following text. It keeps the enclosed text as a TextElement only when the value is "true",
 * and returns the text after the marker.
 */
package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.lang.StringUtils;

class IfCommand implements HtmlCommand {
  private static Pattern ifPattern = Pattern.compile("IF\\s*@(.*)");
  private static Pattern endIfPattern = Pattern.compile("<!--%%\\s*END_IF\\s*-->");

  /**
   * Set by isApplicable and read by process, so an instance holds state between the two calls.
   */
  private Matcher matcher;

  @Override
  public boolean isApplicable(String comment) {
    matcher = ifPattern.matcher(comment);
    return matcher.matches();
  }

  @Override
  public String process(List<HtmlElement> elements, String textAfter, Map<String, Object> rootMap) {
    String variableName = matcher.group(1);
    String value = (String) MapSequence.fromMap(rootMap).get(variableName);

    Matcher matcher = endIfPattern.matcher(textAfter);
    boolean isMatch = matcher.find();
    if (!isMatch) {
      throw new RuntimeException("if block not closed");
    }
    // Only the exact string "true" keeps the block, so "TRUE", "1" or a missing variable drop it.
    if (StringUtils.isNotEmpty(value) && value.equals("true")) {
      ListSequence.fromList(elements).addElement(new TextElement(textAfter.substring(0, matcher.start())));
    }
    return textAfter.substring(matcher.end());
  }
}
