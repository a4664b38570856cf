/*
 * Renders an issue's priority as a one-character span for the one-line list. IssuePriorityService
 * supplies the CSS class, which sets the color, and the priority name, which becomes the tooltip
 * and gives the letter shown. The span gets a refresh id so the priority can be refreshed alone.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The priority of an issue in the one-line list view, as a colored mark with the priority name.
 */
public class OneLineIssuePriority_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments to TemplateComponent, with null for a missing controller
   * or parent. The last two use the template name "OneLineIssuePriority".
   */
  public OneLineIssuePriority_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OneLineIssuePriority", templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent() {
    super(null, null, "OneLineIssuePriority");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The "issue" parameter is the issue entity that is passed to every service call.
    Entity issue = (Entity) templateParameters.get("issue");
    // The refresh id is the "id" request parameter, or by default the labeled name of priority.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("priority"));
    setRefreshElementId(id);
    builderContext.append("<span id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("priority"))));
    builderContext.append("\" class=\"priority ");
    builderContext.append(HtmlStringUtil.html(IssuePriorityService.getPriorityCssClassName(issue)));
    builderContext.append("\" title=\"");
    // The title holds the full priority name, so the whole name is shown on hover.
    builderContext.append(HtmlStringUtil.html(IssuePriorityService.getPriority(issue)));
    builderContext.append("\">");
    String priority = IssuePriorityService.getPriority(issue);
    // Only the first character is shown, so "Critical" gives "C". A null or empty priority gives
    // an empty span instead of an exception.
    builderContext.append(HtmlStringUtil.html((priority == null || priority.length() == 0 ? "" : priority.substring(0, 1))));
    builderContext.append("</span>");
  }
}
