/*
 * Renders an admin page listing, for every mailbox, the messages it has already processed, and
 * lets an admin delete single entries. renderTemplate walks all Mailbox entities and emits one
 * panel per mailbox. Each panel holds a table of that mailbox's seen messages: id, receive time,
 * sender, status, linked issue and comment. Each row carries a Delete link whose p0 attribute
 * holds the serialized message. The click handler registered in initEventHandlers reads that
 * parameter back, removes the entity and refreshes the component, so the table is rebuilt without
 * the deleted row. Access is limited to users with the ADMIN_APP permission.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MailboxSeenMessages_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Row-striping flag toggled once per table row. It is reset only in initTemplateProperties, not
   * per mailbox, so striping runs on across all tables of one render.
   */
  private boolean odd;

  public MailboxSeenMessages_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailboxSeenMessages_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailboxSeenMessages_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailboxSeenMessages_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MailboxSeenMessages_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailboxSeenMessages", templateParameters);
  }

  public MailboxSeenMessages_RootHtmlTemplateComponent() {
    super(null, null, "MailboxSeenMessages");
  }

  @Override
  protected void initEventHandlers() {
    // Binds the click event of the "delete" widget rendered in every row. Parameter 0 is the value
    // written into that row's p0 attribute.
    addEventHandler(new TemplateEventHandler(getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Deletes the seen-message entity whose string form was written into p0 by the row's
        // Delete link.
        EntityOperations.remove(HtmlComponentUtil.getParameter(0, Entity.class));
        // Re-renders this component after the removal so the page no longer shows the deleted row.
        Widget.addCommandResponseSafe(MailboxSeenMessages_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(MailboxSeenMessages_RootHtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Uses a PerRequestTransactionExecutor to run this component's work.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void initTemplateProperties() {
    // Starts each render with odd false, so the first row toggles it to true and gets the "odd"
    // class.
    odd = false;
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    CentralManager central = ((CentralManager) ServiceLocator.getBean("centralManager"));
    // Page title is the fixed label followed by the application name from the centralManager bean.
    MapSequence.fromMap(templateParameters).put("title", "Mailbox Processed Messages | " + central.getApplicationName());
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {

    // Resolves the persistent User implementation for the currently logged-in resident.
    UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");

    // Grants access only when the current user holds the application-wide ADMIN_APP permission,
    // checked against that same user.
    return user.hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Takes the root panel id from the request parameter "id" under the component's labeled input
    // name "rootPanel".
    String id=ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPanel"));
    // Records the id so a later refresh, such as the one after Delete, targets this root element.
    setRefreshElementId(id);
    // Stops here when tryRenderHidden reports the root panel was already handled.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute holds the component reference path, which the client uses to route events
    // back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Mailbox Processed Messages</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One nested panel per Mailbox entity. If there are none, only the outer title and an empty
    // content div are produced.
    for (Entity mailbox : QueryOperations.queryGetAll("Mailbox")) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      {
        // Mailbox panel title is the mailbox URL, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(
          ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getUrl(mailbox)
        ));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
      }
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>MESSAGE-ID</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Recieved</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>From</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Status</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Issue</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Comment</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Iterates this mailbox's seenMessages association, typed as SeenMessage and sorted by the
      // recieveDate property.
      for (Entity message : QueryOperations.query(new StaticTypedIterableDecorator("SeenMessage", AssociationSemantics.getToMany(mailbox, "seenMessages")), "SeenMessage", new SortByProperty(null, "recieveDate", true))) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // Assignment inside the condition flips odd before testing it. Rows 1, 3, 5, … get class
        // "odd"; rows 2, 4, … get an empty class.
        if ((odd = !odd)) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td title=\"");
        // The full message id goes into the title attribute, so it shows on hover while the cell
        // text is shortened.
        builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(message, "id", String.class, null))));
        builderContext.append("\">");
        // Cell text keeps at most the first 20 characters. A 45-character id shows chars 0–19, and
        // a shorter id shows whole. Commons-lang substring returns null for a null input instead
        // of throwing.
        builderContext.append(HtmlStringUtil.html(StringUtils.substring(((String) PrimitiveAssociationSemantics.get(message, "id", String.class, null)), 0, 20)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Receive timestamp is converted into the current user's time zone and printed with Joda's
        // short date-time format.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(message, "recieveDate", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // A link to the User page, keyed by userLogin, is added only when the login is non-empty.
        // The sender email is always printed after it.
        if (StringUtils.isNotEmpty(((String) PrimitiveAssociationSemantics.get(message, "userLogin", String.class, null)))) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", ((String) PrimitiveAssociationSemantics.get(message, "userLogin", String.class, null)), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(message, "userLogin", String.class, null))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.append("&lt;");
        builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(message, "fromEmail", String.class, null))));
        builderContext.append("&gt;</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td style=\"");
        // The error flag on the message's status entity turns the cell text red. false is passed
        // as its default.
        if (((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "error", Boolean.class, false))) {
          builderContext.append("color: red");
        }
        builderContext.append("\">");
        // Shows the status entity's message text, passing "Unknown (legacy)" as the default.
        builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "message", String.class, "Unknown (legacy)"))));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Links to the issue created or updated from this message, with the summary as tooltip and
        // the issue id as text. Otherwise it shows a greyed "no issue".
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(message, "issue"), null))) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "issue"), "summary", String.class, null))));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(
            ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "issue"), "Issue")).getUrl(CurrentUserResidence.getResident(), AssociationSemantics.getToOne(message, "issue"))
          ));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(
            ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "issue"), "Issue")).getId(AssociationSemantics.getToOne(message, "issue"))
          ));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">no issue</span>");
          builderContext.appendNewLine();
        }
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Same pattern for the comment: the full comment text is the tooltip and the first 20
        // characters are the link text.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(message, "comment"), null))) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(AssociationSemantics.getToOne(message, "comment"), "text")));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(
            ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "comment"), "IssueComment")).getUrl(AssociationSemantics.getToOne(message, "comment"))
          ));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(AssociationSemantics.getToOne(message, "comment"), "text"), 0, 20)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">no comment</span>");
          builderContext.appendNewLine();
        }
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td style=\"text-align: right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // Serializes the message entity with the typeConvertManager bean. The delete handler reads
        // this back as parameter 0.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(message)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing message to checkId makes the element id distinct for each row rather than shared
        // by all Delete links.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), message)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    {
      TemplateActionController action = templateActionController;
      if (action != null) {
        // When an action controller is present, the component starts from a fresh empty parameter
        // map instead of the inherited parameters.
        Map<String, Object> rootMap = new StringHashMap<Object>();
        return rootMap;
      }
    }
    return super.initTemplateParameters();
  }
}
