/*
 * Renders a message body as a quoted HTML paragraph, taking one entry at a time from the
 * "messageText" list parameter. The paragraph opens with a line break. Each entry is then written
 * as a "> " marker, the escaped text and a <br/>, all one indent level deeper than the <p> tags.
 * For a list of two entries the body holds the opening break plus two marker, text and break
 * groups, and an empty list leaves only the opening break.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.List;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class QuotedMessageText_HtmlTemplateComponent extends TemplateComponent {
  public QuotedMessageText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(null, parentTemplateComponent, templateClassName, currentComponentParameters);
  }

  public QuotedMessageText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateClassName) {
    super(null, parentTemplateComponent, templateClassName);
  }

  public QuotedMessageText_HtmlTemplateComponent(TemplateActionController controller, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(controller, null, templateClassName, currentComponentParameters);
  }

  public QuotedMessageText_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(controller, parentTemplateComponent, templateClassName, currentComponentParameters);
  }

  public QuotedMessageText_HtmlTemplateComponent(Map<String, Object> currentComponentParameters) {
    super(null, null, "QuotedMessageText", currentComponentParameters);
  }

  public QuotedMessageText_HtmlTemplateComponent() {
    super(null, null, "QuotedMessageText");
  }

  @Override
  protected void renderTemplate(Map<String, Object> controlVariables, TBuilderContext $builder) {
    $builder.appendIndent();
    $builder.append("<p");
    $builder.append(">");
    $builder.appendNewLine();
    $builder.increaseIndent();
    $builder.appendIndent();
    $builder.append("<br/>");
    $builder.appendNewLine();
    // The parameter is cast through a raw List to List<String> without a check. A non-String
    // element therefore fails with ClassCastException only when the loop reaches it, and a missing
    // or null value throws NullPointerException before the first pass.
    for(String line : (List<String>)(List)((QuotedMessageText_HtmlTemplateComponent)$builder.getCurrentTemplateComponent()).getTemplateParameters().get("messageText")) {
      $builder.appendIndent();
      // "&gt; " is the escaped form of '>', so the quote marker shows literally in the mail
      // instead of being read as the end of a tag.
      $builder.append("&gt; ");
      $builder.appendNewLine();
      $builder.appendIndent();
      // Each line is escaped, so tags or ampersands in the quoted mail text appear as characters
      // and do not change the surrounding markup.
      $builder.append(HtmlStringUtil.html(line));
      $builder.appendNewLine();
      $builder.appendIndent();
      $builder.append("<br/>");
      $builder.appendNewLine();
    }
    $builder.decreaseIndent();
    $builder.appendIndent();
    $builder.append("</p>");
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("");
    $builder.appendNewLine();
  }
}
