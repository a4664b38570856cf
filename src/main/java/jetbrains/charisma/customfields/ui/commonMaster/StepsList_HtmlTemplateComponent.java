/*
 * Renders a wizard's step names as an ordered HTML list, escaping each name and marking the active
 * step with the "active" class. The constructors only forward to TemplateComponent, with
 * "StepsList" as the default template name. renderTemplate walks "stepNames" once, counting
 * positions from 0 and comparing each position with "activeStep".
 */
package jetbrains.charisma.customfields.ui.commonMaster;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The steps of a wizard ("stepNames"), numbered, with the step "activeStep" (from 0) marked.
 */
public class StepsList_HtmlTemplateComponent extends TemplateComponent {
  public StepsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StepsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StepsList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StepsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StepsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StepsList", templateParameters);
  }

  public StepsList_HtmlTemplateComponent() {
    super(null, null, "StepsList");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // A missing activeStep means the first step; for steps Type, Bundle and Defaults with
    // activeStep 1, "Bundle" is marked, and an index past the end marks none.
    int active = (templateParameters.get("activeStep") == null ? 0 : (Integer) templateParameters.get("activeStep"));
    builderContext.appendIndent();
    builderContext.append("<ol class=\"steps-list\">");
    int index = 0;
    // "stepNames" must be present; each entry is shown through String.valueOf, so a null entry
    // shows as "null".
    for (Object step : (Iterable<Object>) templateParameters.get("stepNames")) {
      builderContext.append("<li" + (index == active ? " class=\"active\"" : "") + ">");
      builderContext.append(HtmlStringUtil.html(String.valueOf(step)));
      builderContext.append("</li>");
      index++;
    }
    builderContext.append("</ol>");
    builderContext.appendNewLine();
  }
}
