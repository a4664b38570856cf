/*
 * Abstract base for workflow rules: each subclass decides in handle how to react to an event in a
 * given context, and the instance is tied to a persistent WorkflowRule entity through setOwner.
 * That entity supplies the cached fully qualified name used by toString, hashCode and the error
 * texts, as well as the workflow name, rule owner and project data. When rule code throws,
 * wrapRuntimeException turns the failure into a LogicException. Inside request processing the
 * message is HTML built with ContentBuilder from the link and contact helpers below; outside a
 * request it is plain text. setOwner must run before equality, hashing or any message building,
 * since all of them read owner.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public abstract class Rule {
  protected static Log log = LogFactory.getLog(Rule.class);
  private String myName;
  private List<RequiredMember> requiredFields = ListSequence.fromList(new ArrayList<RequiredMember>());
  /**
   * Persistent WorkflowRule entity this rule belongs to; null until setOwner is called, and
   * equals, hashCode and every message builder read from it.
   */
  Entity owner;
  /**
   * Qualified rule name cached by setOwner, shown in toString and as the HTML title of workflow
   * names and links.
   */
  String fqName;

  public Rule(String name) {
    setName(name);
  }

  public Iterable<RequiredMember> getRequiredMembers() {
    return requiredFields;
  }

  public abstract boolean handle(Event event, EventContext context);

  public void setOwner(Entity owner) {
    this.owner = owner;
    // The name is resolved once here through the WorkflowRule persistent class and kept, so
    // toString and the templates do not query the entity each time.
    this.fqName = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getFqName(owner);
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof Rule)) {
      return false;
    }
    // Equality depends only on the bound entity, so two instances of different Rule subclasses
    // with the same owner are equal.
    return EntityOperations.equals(owner, ((Rule) object).owner);
  }

  @Override
  public int hashCode() {
    // Recomputes the qualified name from owner instead of reading fqName; equal owners yield the
    // same name, which keeps hashCode consistent with equals.
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getFqName(owner).hashCode();
  }

  @Override
  public String toString() {
    return this.getClass().getName() + "@" + fqName;
  }

  /**
   * A WorkflowException is already a LogicException and is returned unchanged and unlogged. Any
   * other exception is logged at error level and wrapped in a new LogicException that keeps it as
   * the cause, with a message chosen by the branches below.
   */
  protected LogicException wrapRuntimeException(RuntimeException ex, final EventContext context) {
    LogicException exception;
    if (!(ex instanceof WorkflowException)) {
      if (log.isErrorEnabled()) {
        log.error("Workflow runtime exception", ex);
      }

      String message;
      // The other two branches read the issue from the context to find its project; for an empty
      // context only the exception's own message is used.
      if (context.isEmpty()) {
        message = ex.getMessage();
      } else {
        // During request processing the message goes to the UI as HTML; otherwise the plain-text
        // form below names the rule, the issue's project (or "<undefined>") and the rule owner
        // with login and email.
        if (BaseApplication.isInsideRequestProcessing()) {
          message = getUIErrorMessage(ex, context);
        } else {
          message = ex.getMessage() + ".\nWorkflow rule" + " \"" + fqName + "\"" + " thrown exception" + " in project" + " " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(context.getIssue().getIssue(), "project"), "name", String.class, "<undefined>")) + ".\n" + "Contact" + " rule owner" + " " + ((UserImpl) DnqUtils.getPersistentClassInstance(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getOwner(owner), "User")).getVisibleNameWithLoginAndEmail(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getOwner(owner)) + " for futher information.";
        }
      }
      exception = new LogicException(message, ex);
    } else {
      exception = (WorkflowException) ex;
    }
    return exception;
  }

  /**
   * Picks the HTML template: a missing-field failure gets a message that names the field and
   * offers remediation links, and any other exception gets the generic error text.
   */
  private String getUIErrorMessage(RuntimeException e, final EventContext context) {
    String message;
    if (e instanceof UnknownFieldException) {
      message = getUnknownFieldErrorMessage((UnknownFieldException) e, context);
    } else {
      message = getRuntimeErrorMessage(e, context);
    }
    return message;
  }

  /**
   * Builds a normal-weight span reading "Workflow <name> reports error: <message>", then a line
   * break and, when appropriate, the contact block. The workflow name is a link to the project's
   * Workflow tab only for users allowed to update the project.
   */
  private String getRuntimeErrorMessage(final RuntimeException e, final EventContext context) {
    final Entity contextIssue = context.getIssue().getIssue();
    final Entity project = AssociationSemantics.getToOne(contextIssue, "project");
    final String linkToEditWorkflows = getHtmlLinkToEditWorkflow(project);
    getHtmlLinkToEditFields(project);
    // The contact is resolved before the template runs so the closure only reads a final local.
    final Entity contact = findContact(project);

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.append("<span style=\"font-weight: normal\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("Workflow");
        builderContext.append(" ");
        builderContext.appendNewLine();
        // Users with UPDATE access on the project get the edit link; everyone else sees the
        // workflow name in bold, with the qualified rule name as a hover title.
        if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.UPDATE.get(), project)) {
          builderContext.appendIndent();
          builderContext.append(linkToEditWorkflows);
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<b title=\"");
          builderContext.append(HtmlStringUtil.html(fqName));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(owner, "workflow"), "name", String.class, null)));
          builderContext.append("</b>");
          builderContext.appendNewLine();
        }

        builderContext.appendIndent();
        builderContext.append(" reports error: ");
        builderContext.appendNewLine();
        {
          builderContext.appendIndent();
          builderContext.append("<b>");
          // The exception text is HTML-escaped because it is arbitrary and is embedded in markup.
          builderContext.append(HtmlStringUtil.html(e.getMessage()));
          builderContext.append("</b>");
          builderContext.appendNewLine();
        }

        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();

        // The contact line is left out when the current user is the contact, since it would point
        // them at themselves.
        if (!EntityOperations.equals(CurrentUserResidence.getResident(), contact)) {
          builderContext.appendIndent();
          builderContext.append(getHtmlContact(contact, e));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Emits "Contact project admin" followed by the user's escaped visible name. A mailto link
   * follows only when the email is non-null, with the subject naming the workflow. The whole href
   * is escaped for use inside the attribute.
   */
  private String getHtmlContact(final Entity user, final RuntimeException e) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Contact project admin ");
        builderContext.appendNewLine();
        {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)));
          builderContext.appendNewLine();
        }
        // findContact can fall back to an admin or the root user without an email, so this check
        // decides whether the mailto part appears at all.
        if (((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)) != null) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html("mailto:" + ((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)) + "?subject=Problem with workflow " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(owner, "workflow"), "name", String.class, null))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }
    }, false);
  }

  /**
   * Chooses the person to contact in a fixed order. First the project leader if their email is
   * non-empty, then the rule owner if theirs is non-empty. Next comes the first user holding
   * UPDATE_PROJECT on the project, and finally the root user from the userService bean. For
   * example, a leader with an empty email and an owner with an email yields the owner.
   */
  private Entity findContact(Entity project) {
    final Entity contact;
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(project, "leader"), "email", String.class, null))) {

      contact = AssociationSemantics.getToOne(project, "leader");
    } else if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getOwner(owner), "email", String.class, null))) {

      contact = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getOwner(owner);
    } else {

      Entity admin = QueryOperations.getFirst(UserImpl.getUsersWithPermission(PermissionImpl.UPDATE_PROJECT.get(), project));
      if (!EntityOperations.equals(admin, null)) {
        contact = admin;
      } else {
        contact = ((UserService) ServiceLocator.getBean("userService")).getRoot();
      }
    }
    return contact;
  }

  /**
   * Builds a span saying the workflow requires a field that is not attached to the project. For
   * users with UPDATE access it then suggests detaching the workflow or attaching the field, with
   * links to both project tabs; other users get the contact block instead.
   */
  private String getUnknownFieldErrorMessage(final UnknownFieldException e, final EventContext context) {
    final Entity contextIssue = context.getIssue().getIssue();
    final Entity project = AssociationSemantics.getToOne(contextIssue, "project");
    final String linkToEditWorkflows = getHtmlLinkToEditWorkflow(project);
    final String linkToEditFields = getHtmlLinkToEditFields(project);
    // Issue fields are shown by bare name; for other entities the type is prefixed, so type T with
    // field f is shown as "T.f".
    final String fieldName = e.isIssueField() ? e.getFieldName() : e.getEntityType() + "." + e.getFieldName();

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span style=\"font-weight: normal\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("Workflow ");
        if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.UPDATE.get(), project)) {
          builderContext.appendIndent();
          builderContext.append(linkToEditWorkflows);
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<b title=\"");
          builderContext.append(HtmlStringUtil.html(fqName));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(owner, "workflow"), "name", String.class, null)));
          builderContext.append("</b>");
          builderContext.appendNewLine();
        }

        builderContext.append(" requires field");
        builderContext.append(" <b>");
        builderContext.append(HtmlStringUtil.html(fieldName));
        builderContext.append(", </b>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("that is not attached to project ");
        builderContext.appendNewLine();
        // The same access check decides whether the project name links to the project's Fields tab
        // or is only shown in bold.
        if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.UPDATE.get(), project)) {
          builderContext.appendIndent();
          builderContext.append(linkToEditFields);
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<b>");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>")));
          builderContext.append("</b>");
          builderContext.appendNewLine();
        }

        builderContext.appendIndent();
        builderContext.append(".");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();

        // Only users who can update the project can act on the advice, so others are pointed to a
        // contact. Unlike the generic error text, the contact is shown here even when it is the
        // current user.
        if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.UPDATE.get(), project)) {
          builderContext.appendIndent();
          builderContext.append("Detach workflow ");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append(linkToEditWorkflows);
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append(" from project or attach custom ");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<b>");
          builderContext.append(HtmlStringUtil.html(fieldName));
          builderContext.append("</b>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append(" field to project ");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append(linkToEditFields);
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append(".");
          builderContext.appendNewLine();

        } else {
          builderContext.appendIndent();
          builderContext.append(getHtmlContact(findContact(project), e));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }


  /**
   * Returns an anchor to the EditProject page keyed by the project's shortName with the Fields tab
   * fragment appended, labelled with the project name or "<undefined>".
   */
  private String getHtmlLinkToEditFields(final Entity project) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#project-tab=Fields"));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Returns an anchor to the same EditProject page opened on the Workflow tab, labelled with the
   * workflow name and titled with the qualified rule name.
   */
  private String getHtmlLinkToEditWorkflow(final Entity project) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a title=\"");
        builderContext.append(HtmlStringUtil.html(fqName));
        builderContext.append("\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#project-tab=Workflow"));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(owner, "workflow"), "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public String getName() {
    return myName;
  }

  private void setName(String value) {
    myName = value;
  }
}
