/*
 * Renders an issue's comment header as text such as "5 Comments", or as a toggle div styled as a
 * dark attribute, or as a disabled placeholder when the user may neither read nor create comments.
 * A before-render handler computes the permissions and counts from the issue and issueChange
 * parameters into fields that renderTemplate reads. While the component is alive, a
 * CommentsIssueListener is registered on the issue through EventsMultiplexer; it is added in
 * onEnter and removed in onDestroy. getClasses builds the toggle's CSS classes under the component
 * executor's transaction.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentsTitle_HtmlTemplateComponent extends TemplateComponent {

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors fix the template name to CommentsTitle and pass neither a parent
   * component nor an action controller.
   */
  public CommentsTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentsTitle", templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent() {
    super(null, null, "CommentsTitle");
  }

  protected void initEventHandlers() {
    // Sets canRead, canCreate, commentsCount and newCommentsCount; renderTemplate relies on this
    // having run, since otherwise the fields are false and 0.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        Entity project = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project");
        Entity currentUser = CurrentUserResidence.getResident();
        // Permissions are checked against the project reached through the issue's project link,
        // for the user returned by CurrentUserResidence.
        canRead = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(PermissionImpl.READ_COMMENT.get(), project, currentUser);
        canCreate = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), project, currentUser);
        // When the user holds neither permission, the comment count is 0 and no counting query is
        // made.
        commentsCount = (!(canRead) && !(canCreate) ?
          0
          :
          ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getCommentsCount((Entity) getTemplateParameters().get("issue"))
        );
        // newCommentsCount stays 0 unless there is at least one comment and an issueChange entity
        // is passed.
        newCommentsCount = (commentsCount > 0 && !(EntityOperations.equals((Entity) getTemplateParameters().get("issueChange"), null)) ?
          ((IssueChangeImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issueChange"), "IssueChange")).getNewCommentsCount((Entity) getTemplateParameters().get("issueChange"))
          :
          0
        );
      }
    };
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  private boolean canRead;
  private boolean canCreate;
  private long commentsCount;
  private long newCommentsCount;
  /**
   * Set in onEnter and read in onDestroy; it links the current user and this component to change
   * events on the issue.
   */
  private IEntityListener listener;

  protected void onEnter() {
    listener = new CommentsIssueListener(CurrentUserResidence.getResident(), this);
    // The listener is keyed by the issue parameter, so removal in onDestroy has to use the same
    // entity.
    EventsMultiplexer.getInstance().addListener((Entity) getTemplateParameters().get("issue"), listener);
  }

  protected void onDestroy() {
    try {
      // super.onDestroy sits in finally so the base teardown still runs if removing the listener
      // throws.
      EventsMultiplexer.removeListenerSafe((Entity) getTemplateParameters().get("issue"), listener);
    } finally {
      super.onDestroy();
    }

  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Takes the id from the caller's id parameter or falls back to the labeled name for
    // commentsTitleRoot; setRefreshElementId records it before the hidden-render check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsTitleRoot"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // isAttribute must be present, because it is unboxed directly; false selects the plain
    // "Comments (n)" heading.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute")) {
      // With neither permission the user sees a disabled "No comments" div that has no cn or id.
      if (!(canRead) && !(canCreate)) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(true));
        builderContext.append("\"");
        builderContext.append(">No comments</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleCommentsDiv"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleCommentsDiv"))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        // Non-disabled classes add toggleCommentsAnchor, plus active when commentsExpanded is
        // true.
        builderContext.append(((CommentsTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(false));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Total first, then new comments in bold; 5 comments with 2 new render as 5, then
        // <strong>+2</strong>, then " Comments", while 0 comments render "Add comment".
        if (commentsCount > 0) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(commentsCount));
          if (newCommentsCount > 0) {
            builderContext.appendIndent();
            builderContext.append("<strong>+");
            builderContext.append(HtmlStringUtil.html(newCommentsCount));
            builderContext.append("</strong>");
            builderContext.appendNewLine();
          }
          builderContext.append(" Comments");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("Add comment");
          builderContext.appendNewLine();
        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      {
        builderContext.appendIndent();
        // With 3 comments this writes "Comments (3)", and the count sits in a span with class
        // light.
        builderContext.append("Comments <span class=\"light\">(");
        builderContext.append(HtmlStringUtil.html(commentsCount));
        builderContext.append(")</span>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The result always begins with "attribute dark" in attribute mode; for example, disabled gives
   * "attribute dark disabled", and enabled and expanded gives "attribute dark active
   * toggleCommentsAnchor".
   */
  public String getClasses(boolean disabled) {
    ITransactionExecutor localExecutor = executor;
    TransientStoreSession session = localExecutor.getThreadSession();
    boolean ownTransaction;
    // A new session is opened only when the thread has none or it differs from the executor's
    // session; ownTransaction records that this call must start and close it.
    if ((session == null) || (session != localExecutor.getSession())) {
      session = localExecutor.prolog();
      ownTransaction = true;
    } else {
      ownTransaction = false;
    }

    try {
      if (ownTransaction == true) {
        localExecutor.start();
      }

      if ((Boolean) getTemplateParameters().get("isAttribute")) {
        StringBuilder classes = new StringBuilder();

        classes.append("attribute ").append("dark");
        if (disabled) {
          classes.append(" disabled");
        } else {

          // commentsExpanded is unboxed here and this class gives it no default, so it must be
          // supplied whenever the header is enabled in attribute mode.
          if ((Boolean) getTemplateParameters().get("commentsExpanded")) {
            classes.append(" active");
          }

          classes.append(" toggleCommentsAnchor");
        }

        return classes.toString();
      } else {
        return "";
      }
    } catch (Throwable ex) {
      // Errors in its own transaction go to handleException and surface as a DoNothingException;
      // other errors propagate, and checked ones are wrapped in a RuntimeException.
      if (ownTransaction) {
        localExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog only closes the session this call opened itself.
      if (ownTransaction) {
        localExecutor.epilog(session);
      }
    }
  }
}
