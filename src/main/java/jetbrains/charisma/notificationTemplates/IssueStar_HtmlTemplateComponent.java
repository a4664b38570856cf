/*
 * Renders an issue's star icon as a link. It writes an anchor whose href is the issue's internal
 * URL, plus a 16 by 16 image chosen by whether the issue is starred. The issue comes from the
 * "issue" parameter of the builder context's current component. The constructors only pick the
 * action controller, the parent and the template name, which defaults to "IssueStar".
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueStar_HtmlTemplateComponent extends TemplateComponent {
  public IssueStar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueStar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueStar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueStar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueStar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueStar", templateParameters);
  }

  public IssueStar_HtmlTemplateComponent() {
    super(null, null, "IssueStar");
  }

  /**
   * Every read of "issue" goes through builderContext.getCurrentTemplateComponent(), not through
   * this instance, so the output follows whichever component the context currently holds.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" style=\"text-decoration: none;border: 0\"");
    builderContext.append(" href=\"");
    // The href comes from the Issue persistent class's getInternalUrl. It is given the project's
    // shortName, read through the issue's to-one "project" link with a null default, and the issue
    // itself. The resulting URL is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getInternalUrl(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), "shortName", String.class, null)), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img style=\"float: left;border: 0;margin: 1px 10px 0 0\" src=\"");
    // If isStarred is true for this issue, the icon is star.png; otherwise it is star2.png. The
    // chosen classpath path is turned into a URI by UrlUtil.getClasspathResourceUri, called with
    // true as its second argument, and the result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri((((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isStarred(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) ? "smartui/img/default/nitifications/star.png" : "smartui/img/default/nitifications/star2.png", true)));
    builderContext.append("\" width=\"16\" height=\"16\" alt=\"\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }
}
