/*
 * Renders a report's title from the "report" Entity in its template parameters. It writes a span
 * with the report's project name, or "All projects" when the report has no project. When the
 * report has a non-empty query, a link to the issue list follows. The project and query are read
 * again from the entity at each use through AssociationSemantics and
 * PrimitiveAssociationSemantics. It serves as the "ttl" child of the collapsed and too-big report
 * captions.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Constructors without a template name use "ReportTitle"; a controller or parent that is not given
 * is passed as null.
 */
public class ReportTitle_HtmlTemplateComponent extends TemplateComponent {
  public ReportTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ReportTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ReportTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ReportTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public ReportTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReportTitle", templateParameters);
  }
  public ReportTitle_HtmlTemplateComponent() {
    super(null, null, "ReportTitle");
  }
  /**
   * The output depends on two checks on the report: whether its "project" link is set, and whether
   * its "query" text is empty.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap,
      final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // EntityOperations.equals against null tests whether the report's to-one "project" link is
    // empty; a report with a project takes this branch.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), null))) {
      builderContext.appendIndent();
      // The project's name is HTML-escaped, with "<undefined>" passed as the default value; the
      // default goes through html too, so it shows as literal text rather than as a tag.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "name", String.class, "<undefined>")));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Fixed text, written without escaping.
      builderContext.append("All projects");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // StringUtils.isNotEmpty is false for both null and "", and null is the default passed for a
    // missing query, so a report without a query gets no link at all.
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query", String.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("View issue list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Without a project, the Issues URI carries only q set to the query; with a project,
      // projectKey is set to the project's shortName, followed by q. For example, query "#Open" in
      // a project with shortName "ABC" gives projectKey=ABC and q=#Open, while the same report
      // without a project gives only q=#Open. Each parameter converts through the
      // typeConvertManager bean, and the whole URI is HTML-escaped for the attribute.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), null) ? UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query", String.class, null), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))) : UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "shortName", String.class, null), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query", String.class, null), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The link text is the query itself, escaped like the other values.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query", String.class, null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }
}
