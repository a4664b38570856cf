/*
 * Renders one div whose content is the "text" template parameter run through the WikiProcessor in
 * the "processor" parameter. The div carries the cn ref path and an id for widget "x". That id is
 * also registered as the refresh element id, so the div can be redrawn on its own. When
 * tryRenderHidden takes over, the div is not written.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WikiText_HtmlTemplateComponent extends TemplateComponent {
  public WikiText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentId, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, componentId, templateParameters);
  }

  public WikiText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentId) {
    super(null, parentTemplateComponent, componentId);
  }

  public WikiText_HtmlTemplateComponent(TemplateActionController templateController, String componentId, Map<String, Object> templateParameters) {
    super(templateController, null, componentId, templateParameters);
  }

  public WikiText_HtmlTemplateComponent(TemplateActionController templateController, TemplateComponent parentTemplateComponent, String componentId, Map<String, Object> templateParameters) {
    super(templateController, parentTemplateComponent, componentId, templateParameters);
  }

  public WikiText_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WikiText", templateParameters);
  }

  public WikiText_HtmlTemplateComponent() {
    super(null, null, "WikiText");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from ParameterUtil, with the full labeled input name of "x" passed as the
    // second argument to getParameterString.
    String refreshElementId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("x"));
    // The refresh id is set before tryRenderHidden is called, because that call receives the same
    // id.
    setRefreshElementId(refreshElementId);
    // If tryRenderHidden returns true, nothing else is appended for this component.
    if (tryRenderHidden(rootMap, builderContext, refreshElementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("x"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("x"))));
    builderContext.append("\"");
    // The wikiPopupOutput class is the only styling hook written on the div.
    builderContext.append(" class=\"wikiPopupOutput\"");
    builderContext.append(">");
    // The processor's result is appended as is, without HTML escaping; the "text" parameter is
    // cast to String and may be whatever the parent passed.
    builderContext.append(((WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor")).createProcessor(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text"))).processSafe(builderContext));
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
