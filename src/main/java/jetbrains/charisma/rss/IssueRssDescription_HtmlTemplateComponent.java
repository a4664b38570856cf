/*
 * Renders an HTML summary of one issue, passed as the "issue" template parameter, as a table
 * followed by the issue's description. A before-render handler installed by initEventHandlers
 * reads the issue's reporter into two fields, and renderTemplate then writes the rows: reporter
 * with avatar and name, created and updated times, a resolved time only when one is set, and one
 * row per accessible custom field. Times are shown in the time zone of the current resident user.
 * The description blob is turned into markup by the wiki processor and appended after the table.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueRssDescription_HtmlTemplateComponent extends TemplateComponent {
  private String assigneeName;
  /**
   * Reporter's visible name with login and the reporter entity, both filled by the before-render
   * handler and read by renderTemplate, so they hold values only after that handler has run.
   */
  private String reporterName;
  private Entity assignee;
  private Entity reporter;

  /**
   * The variants differ in which of action controller, parent, name and parameter map they pass
   * on; an omitted controller or parent is passed as null.
   */
  public IssueRssDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueRssDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueRssDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueRssDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name argument the component is created under the name "IssueRssDescription".
   */
  public IssueRssDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueRssDescription", templateParameters);
  }

  public IssueRssDescription_HtmlTemplateComponent() {
    super(null, null, "IssueRssDescription");
  }

  protected void initEventHandlers() {
    // Installed as the before-render hook: it resolves the reporter of the "issue" parameter ahead
    // of renderTemplate, which then reads reporter and reporterName rather than looking them up
    // again.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        reporterName = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "reporter"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "reporter"));
        reporter = AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "reporter");
      }
    };
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Each row follows one pattern: the indent rises after <tr>, the cells are written at that
   * depth, and it drops before </tr>; the rise after <table> is undone just before </table>.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>Reporter</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The avatar is fixed at 56 by 59 pixels, with the reporter's name as both alt text and title,
    // and the name repeated as text under it.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(reporter, "User")).getAvatarUrl(reporter)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(56));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(59));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(reporterName));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(reporterName));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(reporterName));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>Created</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The created timestamp is converted into the current resident user's time zone and printed
    // with Joda's medium date-time style. The issue is read through the builder context's current
    // component rather than getTemplateParameters, which assumes this component is the current one
    // while it renders.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.mediumDateTime(), null)));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>Updated</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Updated uses the same time-zone conversion and format as Created.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.mediumDateTime(), null)));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // The Resolved row is written only when the issue's resolved value differs from null at
    // millisecond precision, that is, when the issue has a resolved time.
    if (DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "resolved", null)), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Resolved</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "resolved", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.mediumDateTime(), null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // One row per custom field the issue reports as accessible: the header is the name of the
    // field's prototype, the cell is the field's full value presentation for this issue. With no
    // accessible fields the table ends after the date rows.
    for (Entity fields : ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(fields, "prototype"), "name", String.class, null))));
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fields, "ProjectCustomField")).getFullValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), fields)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Undoes the indent raised after <table>, so the closing tag and the description line up with
    // the opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The description blob goes through the wiki processor with its no-JS setting on and the issue
    // set for issue links; its output is appended without HtmlStringUtil.html, so it enters the
    // page as markup rather than as encoded text.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))).setCharismaWikiProcessor_noJS(true).setIssueLinkissue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builderContext));
    builderContext.appendNewLine();
  }
}
