/*
 * Renders one issue comment as HTML and handles the two delete actions its links can trigger.
 * Every step reads the entity stored under the "comment" template parameter. The output has a
 * permalink, the wiki-processed body, an optional list of edit, restore and delete controls gated
 * by the "show" parameter and access checks, and a visibility note. Client events registered in
 * initEventHandlers reach delete and deletePermanently. Those methods and changesAllowed each join
 * the executor's current transaction or open their own, and check access before acting.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component bound to the "CommentContent" template; its executor is created in
 * createExecutor and shared by every transactional method below.
 */
public class CommentContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Checks DELETE access, then calls IssueCommentImpl.delete on the comment and asks the parent
   * component to update. startedHere is true when the thread has no session or a different one
   * from the executor's. In that case this method opens the session with prolog, starts it, and
   * closes it with epilog. Otherwise it runs inside the caller's transaction.
   */
  private void delete() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere = txSession == null || txSession != txExecutor.getSession();
    if (startedHere) {
      txSession = txExecutor.prolog();
    }
    try {
      if (startedHere) {
        txExecutor.start();
      }
      // Inside a long transaction the method returns early without deleting; the finally block
      // still runs epilog if the session was opened here.
      if (CustomIssueExecutor.isInLongTransaction(CommentContent_HtmlTemplateComponent.this)) {
        return;
      }
      // The access check for DELETE is passed to checkAccess as a closure, together with the
      // message text. The delete that follows casts the parent to
      // CommentText_HtmlTemplateComponent, so this component must be nested in one for delete to
      // finish.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE.get(), (Entity) getTemplateParameters().get("comment"));
        }
      }, "You have no access to perform this operation.");
      ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).delete((Entity) getTemplateParameters().get("comment"));
      ((CommentText_HtmlTemplateComponent) this.getParentTemplateComponent()).update();
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the failure and
      // DoNothingException is thrown in place of the original error.
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // In a nested call the error goes back to the caller's transaction: unchecked exceptions as
      // they are, checked ones wrapped in RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a session this method opened with prolog, so the caller's transaction
      // is never closed from here.
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Same transaction and long-transaction handling as delete, but it needs DELETE_NOT_OWN access
   * and removes the entity itself. It does not ask the parent to update.
   */
  public void deletePermanently() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere = txSession == null || txSession != txExecutor.getSession();
    if (startedHere) {
      txSession = txExecutor.prolog();
    }
    try {
      if (startedHere) {
        txExecutor.start();
      }
      if (CustomIssueExecutor.isInLongTransaction(CommentContent_HtmlTemplateComponent.this)) {
        return;
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE_NOT_OWN.get(), (Entity) getTemplateParameters().get("comment"));
        }
      }, "You have no access to perform this operation.");
      // EntityOperations.remove deletes the comment entity outright, unlike the
      // IssueCommentImpl.delete call used by delete.
      EntityOperations.remove((Entity) getTemplateParameters().get("comment"));
    } catch (Throwable ex) {
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * The comment's "permittedGroup" link, read again by the before-render handler on every render.
   */
  private Entity permittedGroup;

  /**
   * Full constructor. The shorter overloads below pass null for whichever of controller or parent
   * they omit.
   */
  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParams) {
    super(templateActionController, parentTemplateComponent, templateName, templateParams);
  }

  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParams) {
    super(templateActionController, null, templateName, templateParams);
  }

  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParams) {
    super(null, parentTemplateComponent, templateName, templateParams);
  }

  /**
   * Used without a parameter map; onEnter still ensures "show" exists once parameters are present.
   */
  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use with parameters; the template name is fixed to "CommentContent" with no
   * controller or parent.
   */
  public CommentContent_HtmlTemplateComponent(Map<String, Object> templateParams) {
    super(null, null, "CommentContent", templateParams);
  }

  public CommentContent_HtmlTemplateComponent() {
    super(null, null, "CommentContent");
  }

  /**
   * Wires the before-render step and the two client events that trigger deletion.
   */
  @Override
  protected void initEventHandlers() {
    // Runs before each render and reads the comment from the component being rendered, so
    // permittedGroup matches the current comment.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        permittedGroup = AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "permittedGroup");
      }
    };
    // Event path "methodCall_delete" invokes delete; the second handler maps
    // "methodCall_deletePermanently" to deletePermanently the same way.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deletePermanently")) {
      public void handle() {
        deletePermanently();
      }
    });
  }

  /**
   * InheritTransactionExecutor is the executor whose session the startedHere tests compare against
   * the thread session.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Sets "show" to false when the caller gave none. renderTemplate unboxes this value as a
   * Boolean, and a missing entry would fail there.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("show") == null) {
      getTemplateParameters().put("show", false);
    }
  }

  /**
   * Nothing is written unless the comment passes the plain isAccessible check, which names no
   * operation. Everything after that is nested in this single condition.
   */
  @Override
  protected void renderTemplate(Map<String, Object> contextContainer, final TBuilderContext builderContext) {
    if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
      builderContext.appendIndent();
      // Permalink anchor whose href is the comment URL from getUrl, HTML-escaped.
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Permalink"));
      builderContext.append("\"");
      builderContext.append(" class=\"permalink\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html((((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))))));
      builderContext.append("\">#</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Marks the body with class "lightText" only when the comment's "deleted" flag is true. An
      // absent flag reads as false, which leaves an empty class attribute.
      builderContext.append("<div");
      builderContext.append(" class=\"");
      if (((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "deleted", Boolean.class, false))) {
        builderContext.append("lightText");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Builds a wiki processor over the comment text, sets the comment's issue as its issue-link
      // context, and sets exceptionsExpanded to the opposite of the current user's profile
      // "exceptionsCollapsed". processSafe's result is appended without HTML escaping.
      builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor((((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))))).setIssueLinkissue((Entity) AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).setCharismaWikiProcessor_exceptionsExpanded((!(Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null))).processSafe(builderContext));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The control list appears only when "show" is true and changesAllowed reports DELETE or
      // UPDATE access. For example, with show=false no controls render, whatever the user's
      // rights.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show") && (((CommentContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).changesAllowed()) {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(" class=\"commentsControls\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The edit link needs UPDATE access and a comment that is not flagged deleted.
        if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
          if (!((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "deleted", Boolean.class, false))) {
            builderContext.appendIndent();
            builderContext.append("<li");
            builderContext.append(" class=\"commentTool-sp\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            // Each control link carries cn, the component's ref path for that action; p0, the
            // comment converted to a string by the typeConvertManager bean; and an id produced by
            // checkId from the labeled input name and the comment.
            builderContext.append(" cn=\"");
            builderContext.append((builderContext.getCurrentTemplateComponent().getRefPath("editCommentLink")));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editCommentLink")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            builderContext.append(" class=\"comment-edit\"");
            builderContext.append(" href=\"javascript:void(0)\">edit</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          }
        }
        // With DELETE access, the deleted flag picks the branch: a deleted comment gets "restore"
        // and possibly "delete permanently", and a live one gets "delete". For example, a deleted
        // comment seen by a user with DELETE but not DELETE_NOT_OWN shows only "restore".
        if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
          if (((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "deleted", Boolean.class, false))) {
            builderContext.appendIndent();
            builderContext.append("<li");
            builderContext.append(" class=\"commentTool-sp\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append((builderContext.getCurrentTemplateComponent().getRefPath("restoreCommentLink")));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restoreCommentLink")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">restore</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
            // "delete permanently" is offered only for comments already flagged deleted, and only
            // with DELETE_NOT_OWN, the same right deletePermanently checks.
            if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE_NOT_OWN.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
              builderContext.appendIndent();
              builderContext.append("<li");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append((builderContext.getCurrentTemplateComponent().getRefPath("permanentCommentDelete")));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))))));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permanentCommentDelete")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
              builderContext.append("\"");
              builderContext.append(" class=\"comment-delete\"");
              builderContext.append(" href=\"javascript:void(0)\">delete permanently</a>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</li>");
              builderContext.appendNewLine();
            }
          } else {
            // Live comment: a single "delete" link, labeled with the same ref-path and parameter
            // scheme as the other controls.
            builderContext.appendIndent();
            builderContext.append("<li");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append((builderContext.getCurrentTemplateComponent().getRefPath("deleteComment")));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteComment")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            builderContext.append(" class=\"comment-delete\"");
            builderContext.append(" href=\"javascript:void(0)\">delete</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          }
        }
        // Closes the control list opened when the show and changesAllowed condition held, even
        // when no item was written inside it.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      }
      // Adds a "visible to" note with the escaped visibility label only when isExclusivelyVisible
      // holds for the comment.
      if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isExclusivelyVisible(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"commentVisibility\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"limited\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<i");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("visible to ");
        builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getVisibilityLabel(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</i>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * Reports whether the comment allows DELETE or UPDATE, which decides whether the control list is
   * rendered. It joins or opens a transaction in the same way as delete.
   */
  private boolean changesAllowed() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere = txSession == null || txSession != txExecutor.getSession();
    if (startedHere) {
      txSession = txExecutor.prolog();
    }
    try {
      if (startedHere) {
        txExecutor.start();
      }
      // The || stops early: when DELETE passes, the UPDATE check is never evaluated.
      return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE.get(), (Entity) getTemplateParameters().get("comment")) || ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("comment"));
    } catch (Throwable ex) {
      // Failures follow the same rule as the delete methods: handled and replaced by
      // DoNothingException in an owned transaction, rethrown otherwise.
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes the session only when this method opened it.
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

}
