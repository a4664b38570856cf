/*
 * Renders an HTML table with a header row and one row per entry of the "changed" template
 * parameter, a map from issue to IssueChange. Each row shows the issue id as a link, the summary,
 * the user who made the next version and when, and when the previous version was made. All times
 * use the current resident's time zone. Text values pass through HtmlStringUtil.html before they
 * are appended. A missing map still yields the table with only its header row.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Table of the issues in "changed" (issue to its previous and next version): the issue's id as a
 * link, its summary, who made the next version and when, and when the previous one was made.
 */
public class IssueHistory_HtmlTemplateComponent extends TemplateComponent {

  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueHistory", templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent() {
    super(null, null, "IssueHistory");
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The cast is unchecked. It is null when the caller passed no "changed" parameter, which the
    // check further down handles.
    Map<Entity, IssueChange> changed = (Map<Entity, IssueChange>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed");
    Entity me = CurrentUserResidence.getResident();
    // The zone is looked up once from the viewing user and used for every timestamp in the table.
    DateTimeZone zone = ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).getTimeZone(me);
    builderContext.appendIndent();
    builderContext.append("<table class=\"issueHistory\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr><th>Issue</th><th>Summary</th><th>Changed by</th><th>At</th><th>Previous version</th></tr>");
    builderContext.appendNewLine();
    // A null map skips the rows, so the table keeps only its header.
    if (changed != null) {
      for (Map.Entry<Entity, IssueChange> entry : changed.entrySet()) {
        Entity issue = entry.getKey();
        IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
        // With no change, or a change without a next version, the live issue stands in as the next
        // version. The "Changed by" and "At" cells then come from the issue's own latest history
        // fields.
        Entity next = entry.getValue() == null || EntityOperations.equals(entry.getValue().next(), null) ? issue : entry.getValue().next();
        // Stays null when there is no change object. The last cell then shows "-" instead of a
        // time.
        Entity previous = entry.getValue() == null ? null : entry.getValue().previous();
        // May be null. The "Changed by" cell is then left empty instead of failing.
        Entity by = ((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdatedBy(next);
        builderContext.appendIndent();
        builderContext.append("<tr><td><a href=\"");
        builderContext.append(HtmlStringUtil.html(issueImpl.getUrl(issue)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(issueImpl.getId(issue)));
        builderContext.append("</a></td><td>");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
        builderContext.append("</td><td>");
        builderContext.append(EntityOperations.equals(by, null) ? "" : HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(by, "User")).getVisibleName(by)));
        builderContext.append("</td><td>");
        builderContext.append(HtmlStringUtil.html(time(((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdated(next), zone)));
        builderContext.append("</td><td>");
        // "-" appears either because there is no previous version or, through time, because that
        // version has no stored timestamp.
        builderContext.append(EntityOperations.equals(previous, null) ? "-" : HtmlStringUtil.html(time(((IssueImpl) DnqUtils.getPersistentClassInstance(previous, "Issue")).getHistoryUpdated(previous), zone)));
        builderContext.append("</td></tr>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Converts the millis into the zone and prints them in Joda's short date-time style. A null
   * timestamp prints as "-", so the "At" and "Previous version" cells never fail on missing
   * history data.
   */
  private static String time(Long millis, DateTimeZone zone) {
    return millis == null ? "-" : DateTimeOperations.print(DateTimeOperations.convert(millis, zone), DateTimeFormat.shortDateTime(), null);
  }
}
