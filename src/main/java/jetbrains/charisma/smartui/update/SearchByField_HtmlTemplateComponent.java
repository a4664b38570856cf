/*
 * Renders a fixed announcement of text-search options. It is a new-feature div holding a bold
 * heading, an explanatory paragraph, and three example queries, each followed by a grey caption.
 * It ends with a "Read more" link into the help pages that opens in a new window or tab. It takes
 * no template parameters and keeps no state, and only the help URL is worked out at render time.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SearchByField_HtmlTemplateComponent extends TemplateComponent {
  public SearchByField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchByField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SearchByField_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SearchByField_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two standalone constructors pass no controller and no parent and fix the template name to
   * "SearchByField". The others take the name from the caller.
   */
  public SearchByField_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchByField", templateParameters);
  }

  public SearchByField_HtmlTemplateComponent() {
    super(null, null, "SearchByField");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Each increaseIndent has a matching decreaseIndent before the method ends, so the builder's
    // indent level on exit equals that on entry.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // All text here is appended raw, not through HtmlStringUtil.html. Quotes and other markup
    // characters must therefore already be written as entities, as the &quot; uses below are.
    builderContext.append("<p style=\"font-size: 110%;font-weight: bold\">Check out the new text search options!</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Braces such as {code} and the ? and * symbols are plain characters here, so they appear in
    // the page as literal text.
    builderContext.append("<p>Now you can search by summary, description, attachments, or comments, or search for particular text within {code} tags. Text search supports wildcards (? and * symbols). For example:</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each example query is one string of inline-styled spans. Grey-underlined spans hold
    // attribute names and black-underlined spans hold their values, so the box reads as attribute:
    // value pairs, with the braces of {scrum board} outside the value span.
    builderContext.append("<div style=\"border-radius: 4px;margin: 0 3px;padding: 1px 0 5px 5px;border: 1px solid #4a88cf\"><span style=\"border-bottom: 2px solid #808080\">summary</span>: {<span style=\"border-bottom: 2px solid #000\">scrum board</span>} <span style=\"border-bottom: 2px solid #808080\">attachments</span>: <span style=\"border-bottom: 2px solid #000\">sketch*</span> <span style=\"border-bottom: 2px solid #808080\">comments</span>: <span style=\"border-bottom: 2px solid #000\">burndown</span></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The grey caption explains the example box just above it. The same box-then-caption order
    // repeats for the next two examples.
    builderContext.append("<p style=\"color: #777;margin-left: 5px\">This will find issues with the words &quot;scrum&quot; and &quot;board&quot; in the summary that have attachments with filename starting with &quot;sketch&quot; and have comments containing the word &quot;burndown.&quot;</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Here the braces and the quoted phrase sit inside the underlined value span, unlike in the
    // first example, where the braces stay outside it.
    builderContext.append("<div style=\"border-radius: 4px;margin-bottom: 3px;padding: 1px 0 5px 5px;border: 1px solid #4a88cf\"><span style=\"border-bottom: 2px solid #808080\">in</span>: <span style=\"border-bottom: 2px solid #000\">GR</span> #<span style=\"border-bottom: 2px solid #000\">unresolved</span> <span style=\"border-bottom: 2px solid #808080\">description</span>: <span style=\"border-bottom: 2px solid #000\">{&quot;groovy.lang.resolve.CollectClassMembersUtil&quot;}</span></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p style=\"color: #777;margin-left: 5px\">In project &quot;GR&quot;, this will find unresolved issues with the phrase &quot;groovy.lang.resolve.CollectClassMembersUtil&quot; in description.</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The third box has the same shape as the second, with code as the attribute, and its braces
    // sit outside the value span.
    builderContext.append("<div style=\"border-radius: 4px;margin-bottom: 3px;padding: 1px 0 5px 5px;border: 1px solid #4a88cf\"><span style=\"border-bottom: 2px solid #808080\">in</span>: <span style=\"border-bottom: 2px solid #000\">TC</span> #<span style=\"border-bottom: 2px solid #000\">unresolved</span> <span style=\"border-bottom: 2px solid #808080\">code</span>: {<span style=\"border-bottom: 2px solid #000\">foo bar</span>}</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p style=\"color: #777;margin-left: 5px\">In project &quot;TC&quot;, this will find unresolved issues with &quot;foo&quot; and &quot;bar&quot; within the {code} tags in a description or comment.</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    // target="_blank" is written together with the opening of href, so the link opens in a new
    // window or tab. Only the URL that follows is escaped.
    builderContext.append(" target=\"_blank\" href=\"");
    // The help page name and its '#' anchor are appended to helpBaseUrl as one string and escaped
    // as a whole for the href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Search+and+Command+Attributes#SearchandCommandAttributes-NewSearchAttributesinYouTrack3.3"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Read more&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string adds nothing, so this step only writes an indent followed by a
    // line break before the closing div.
    builderContext.append("");
    builderContext.appendNewLine();
    // This decrease matches the increase after the outer div's opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
