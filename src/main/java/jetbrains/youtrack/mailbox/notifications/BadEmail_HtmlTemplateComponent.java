/*
 * Writes one HTML paragraph saying that no user could be resolved for an email address. The
 * address comes from the "email" template parameter that the parent component puts in its map, and
 * it is escaped before output. The component keeps no fields of its own, so everything it prints
 * comes from that parameter map and the builder context's indentation state.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadEmail_HtmlTemplateComponent extends TemplateComponent {

  public BadEmail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }

  public BadEmail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadEmail_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadEmail_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  /**
   * Without a name, the component uses the fixed template name "BadEmail".
   */
  public BadEmail_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadEmail", templateParameters);
  }

  public BadEmail_HtmlTemplateComponent() {
    super(null, null, "BadEmail");
  }

  /**
   * Produces "<p>", then the message and the address on separate lines indented one level deeper,
   * then "</p>", each line ended with a newline.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> varParams, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The apostrophe is written as the numeric character reference &#39; so it stays literal text
    // in the HTML.
    builderContext.append("Couldn&#39;t resolve user with email ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Reads the parameter from the context's current component and casts it to String;
    // HtmlStringUtil.html escapes it so markup characters in the address are printed as text.
    builderContext.append(HtmlStringUtil.html((String) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("email"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

}
