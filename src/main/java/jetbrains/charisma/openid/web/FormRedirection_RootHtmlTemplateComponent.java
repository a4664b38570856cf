/*
 * Root template component for the FormRedirection page; its renderer writes one indented blank
 * line and no markup. Constructors that take no template name use "FormRedirection", and those
 * without a controller or parent pass null for it.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class FormRedirection_RootHtmlTemplateComponent extends TemplateComponent {
  public FormRedirection_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FormRedirection_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FormRedirection", templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent() {
    super(null, null, "FormRedirection");
  }

  /**
   * Output is only the current indent plus a newline; rootMap is not read.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }

  /**
   * With an action controller attached, the component starts from a fresh empty StringHashMap
   * rather than the superclass's parameters, so the map returned holds nothing passed at
   * construction. Without a controller the superclass decides.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if(action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
