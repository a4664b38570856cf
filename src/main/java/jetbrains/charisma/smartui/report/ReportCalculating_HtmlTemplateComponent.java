/*
 * Renders a single div holding a "Calculating report..." line for the report passed in the
 * "report" parameter. The div's id is registered as the refresh element, so a later refresh of
 * this component replaces just that div. Each constructor passes its arguments to
 * TemplateComponent, filling a missing controller or parent with null. The two constructors that
 * take no template name use "ReportCalculating".
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The progress line of a report that is being calculated; the report refreshes it while its
 * calculation runs.
 */
public class ReportCalculating_HtmlTemplateComponent extends TemplateComponent {
  public ReportCalculating_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReportCalculating_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReportCalculating_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReportCalculating_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ReportCalculating_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReportCalculating", templateParameters);
  }

  public ReportCalculating_HtmlTemplateComponent() {
    super(null, null, "ReportCalculating");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The id is the "id" parameter when given; otherwise it is this component's labeled input name
    // for "calculating".
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("calculating"));
    setRefreshElementId(id);
    builderContext.append("<div id=\"");
    // checkId is given the same default name, so the written id matches the refresh id unless the
    // "id" parameter overrides it.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("calculating"))));
    builderContext.append("\" class=\"report-calculating\">");
    Entity report = (Entity) templateParameters.get("report");
    // With a report named Weekly the text is Calculating report "Weekly"..., without a report it
    // is Calculating report..., and a report with no name gives empty quotes. The whole string is
    // HTML-escaped, quotes included.
    builderContext.append(HtmlStringUtil.html("Calculating report" + (report == null ? "" : " \"" + PrimitiveAssociationSemantics.get(report, "name", String.class, "") + "\"") + "..."));
    builderContext.append("</div>");
  }
}
