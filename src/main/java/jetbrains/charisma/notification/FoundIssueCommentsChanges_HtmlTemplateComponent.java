/*
 * Renders a panel listing the comments added to one project's issues within a time window, plus a
 * button that queues a notification job for each listed comment. The template parameters project,
 * start and end drive everything. Before each render, a query runs and its result is kept in a
 * field. renderTemplate then prints the project name, the two bounds in the current user's time
 * zone and one block per comment. The button's click handler later walks that same stored list, so
 * it acts on the comments shown at the latest render rather than running the query again.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.CommentPostedNotificationAnalyzerJob;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FoundIssueCommentsChanges_HtmlTemplateComponent extends TemplateComponent {

  public FoundIssueCommentsChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name register the component as
   * FoundIssueCommentsChanges with no parent and no action controller; the others take both from
   * the caller.
   */
  public FoundIssueCommentsChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FoundIssueCommentsChanges", templateParameters);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent() {
    super(null, null, "FoundIssueCommentsChanges");
  }

  /**
   * Holds the comments found by the before-render query. It is written only by beforeRenderHandler
   * and read by renderTemplate and the click handler, so it is null until the first render.
   */
  private Iterable<Entity> addedComments;
  /**
   * Registers two handlers: one that recomputes addedComments before rendering, and one for clicks
   * on the notifyAddedComments button.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Takes the project's issues that were updated after start, or created after start and
        // before end. It then collects their comments without duplicates and keeps only comments
        // created after start and before end. The bounds come from nextGreater(start) and
        // previousLess(end), so the end points themselves fall outside. For example, with start
        // 1000 and end 2000, an issue updated at 1200 passes, and its comment created at 1500 is
        // kept while one created at 2000 is dropped.
        FoundIssueCommentsChanges_HtmlTemplateComponent.this.addedComments = Sequence.fromIterable(QueryOperations.query(QueryOperations.selectManyDistinct(QueryOperations.query(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(((Entity)FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("project")), "issues")), "Issue", new Or(new PropertyRange("updated", PrimitiveAssociationSemantics.<Long>nextGreater(((Long)FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start")), Long.class), PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)), new And(new PropertyRange("created", PrimitiveAssociationSemantics.<Long>nextGreater(((Long)FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start")), Long.class), PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)), new PropertyRange("created", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.<Long>previousLess(((Long)FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("end")), Long.class))))), "comments"), "IssueComment", new And(new PropertyRange("created", PrimitiveAssociationSemantics.<Long>nextGreater(((Long)FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start")), Long.class), PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)), new PropertyRange("created", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.<Long>previousLess(((Long)FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("end")), Long.class))))).toListSequence();
      }
    };
    // The widget name notifyAddedComments matches the cn ref path and id rendered on the button,
    // which is how a click on that button reaches this handler.
    addEventHandler(new TemplateEventHandler(this.getWidget("notifyAddedComments").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Nothing is queued unless notifications are enabled by WatchRuleImpl and at least one
        // channel, SMTP or Jabber, is switched on in the notificationsConfig bean.
        if (((Boolean)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null) || (Boolean)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("notificationsConfig")), "enableJabber", Boolean.class, null)) && WatchRuleImpl.isNotificationEnabled()) {
          // Walks the list stored at the latest render, not a fresh query, so comments added since
          // then are not included.
          Sequence.fromIterable(FoundIssueCommentsChanges_HtmlTemplateComponent.this.addedComments).visitAll(new IVisitor<Entity>() {
            // Each comment gets its own CommentPostedNotificationAnalyzerJob, handed to the shared
            // notificationAnalyzerJobProcessor bean rather than run here.
            public void visit(Entity it) {
              ((BeanContainerAwareSingleThreadDelegatingJobProcessor)ServiceLocator.getBean("notificationAnalyzerJobProcessor")).queue(new CommentPostedNotificationAnalyzerJob(it));
            }
          });
        }
      }
    }));
  }

  /**
   * Makes this component's executor an InheritTransactionExecutor.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  protected void renderTemplate(Map<String, Object> _map, TBuilderContext builderContext) {
    // Uses the caller's id parameter if one is given, otherwise the full labeled input name of
    // resultPanel. The same id is registered as the refresh target.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resultPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled the output, nothing else is written for this
    // component.
    if (tryRenderHidden(_map, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries the component ref path of resultPanel; the button below gets the
    // same treatment under its own name.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resultPanel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id goes through checkId and HTML escaping before it is written out.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resultPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Added comments in project ");
    // Falls back to the text <undefined> when the project has no name; HTML escaping keeps the
    // angle brackets literal.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), "name", String.class, "<undefined>")));
    builderContext.append(" between ");
    // Prints a dash when start is null. Otherwise the value is converted to the current user's
    // time zone and printed in Joda's short date-time format.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare((Long)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start"), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert((Long)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start"), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
    builderContext.append(" and ");
    // The end bound gets the same treatment as start: a dash for null, otherwise the user's time
    // zone and short date-time format.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare((Long)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("end"), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert((Long)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("end"), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
    builderContext.append("");

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The heading, the comment blocks and the send button all appear only when the query found at
    // least one comment. An empty window shows just the title line.
    if (!QueryOperations.isEmpty(addedComments)) {
      builderContext.appendIndent();
      builderContext.append("<h1>Added comments:</h1>");
      builderContext.appendNewLine();

      // Each comment becomes its own jt-panel with a nested content div; the increase and decrease
      // indent calls inside the loop balance, so every iteration starts at the same depth.
      for (Entity comment : addedComments) {
        builderContext.appendIndent();

        builderContext.append("<div");

        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link goes to the Issue template, with the issue id of the comment's parent issue
        // passed as the issueId query parameter. The same id is also used as the link text.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment)), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment))));
        builderContext.append("</a>");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(": [");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The comment's creation time is printed with PredefinedFormats.defaultFormat() and no
        // time-zone argument, unlike the header bounds, which are converted to the user's zone.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(comment, "created", null), PredefinedFormats.defaultFormat(), null, null)));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("] ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The comment body is read as a string from its text blob and HTML-escaped before it is
        // appended.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(comment, "text")));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

      }
      builderContext.appendIndent();

      // The button's cn and id are built from notifyAddedComments, which ties it to the click
      // handler registered in initEventHandlers.
      builderContext.append("<button");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyAddedComments"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyAddedComments"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Send ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Shows how many notifications a click would queue, counted from the same stored
      // addedComments list the handler walks.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(addedComments))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" notifications");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();

    }
    // These three closings match, in reverse order, the jt-bl-center div, the jt-bl-wrapper div
    // and the outer resultPanel div opened at the start.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
