/*
 * Renders a two-item button list: a submit link whose text comes from the optional submitLabel
 * template parameter, and a cancel link. Both are anchors with javascript:void(0) as href, so
 * clicking them does not navigate, and each carries a cn ref path and an id built from its own
 * name, submitLink or discardLink.
 */
package jetbrains.charisma.smartui.workspace;

public class Buttons_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * The constructors only forward to the base class with null for an absent controller or parent;
   * the last two fix the template name to "Buttons".
   */
  public Buttons_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Buttons_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Buttons_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Buttons_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Buttons_HtmlTemplateComponent(java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, null, "Buttons", templateParameters);
  }

  public Buttons_HtmlTemplateComponent() {
    super(null, null, "Buttons");
  }

  /**
   * Writes the markup with explicit indent tracking: every increaseIndent is matched by a
   * decreaseIndent, so closing tags line up with their openers and the builder ends at the indent
   * it started with.
   */
  protected void renderTemplate(java.util.Map<String, Object> rootMap, webr.framework.textBuilder.TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul class=\"buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitLink"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is the "id" parameter when set, otherwise the full labeled input name of submitLink,
    // and it is HTML-escaped before output.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"submit-btn\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // StringUtils.isNotEmpty treats null and "" alike, so a missing or empty submitLabel shows
    // "submit"; for example, submitLabel "Save" renders Save, escaped by html().
    builderContext.append(webr.framework.function.HtmlStringUtil.html((org.apache.commons.lang.StringUtils.isNotEmpty((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("submitLabel")) ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("submitLabel") : "submit")));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("discardLink"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Same id rule as the submit link, with discardLink as the fallback name.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("discardLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"discardButton\"");
    // Unlike the submit link, the cancel text is fixed and takes no parameter.
    builderContext.append(" href=\"javascript:void(0)\">cancel</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
}
