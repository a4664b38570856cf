/*
 * Renders an issue's comment header as HTML, choosing between a no-access placeholder, a toggle
 * that shows the new-comment count, the total count or "add", and a bare count span. A
 * before-render handler checks the current user's read and create comment permissions on the
 * issue's project and stores the permissions and counts in fields that renderTemplate later reads.
 * getClasses builds the CSS class list for the toggle under a transaction from the component's
 * executor. onEnter defaults commentsExpanded to false so that later reads of that parameter do
 * not fail.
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentsTitle2_HtmlTemplateComponent extends TemplateComponent {

  public CommentsTitle2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors fix the template name to CommentsTitle2 and pass neither a parent
   * component nor an action controller.
   */
  public CommentsTitle2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentsTitle2", templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent() {
    super(null, null, "CommentsTitle2");
  }

  protected void initEventHandlers() {
    // Fills the four state fields from the issue and issueChange parameters; until it runs they
    // keep the Java defaults false and 0.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // The issue parameter must hold an Entity, because its project is read before anything
        // else.
        Entity project = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project");
        Entity currentUser = CurrentUserResidence.getResident();
        // Both permissions are checked against the issue's project, so a user may be able to read
        // comments without creating them, or the reverse.
        canRead = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(PermissionImpl.READ_COMMENT.get(), project, currentUser);
        canCreate = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), project, currentUser);
        // The comment count is only loaded when the user holds at least one of the two
        // permissions; with neither, the count stays 0 and the badge renders as a no-access
        // placeholder.
        commentsCount = (!(canRead) && !(canCreate) ?
          0
          :
          ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getCommentsCount((Entity) getTemplateParameters().get("issue"))
        );
        // New comments are only counted when there is at least one comment and an issueChange is
        // supplied; for example, with 5 comments and no issueChange the result is 0.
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

  /**
   * The permissions and counts set by the before-render handler; renderTemplate and getClasses
   * read them but never write them.
   */
  private boolean canRead;
  private boolean canCreate;
  private long commentsCount;
  private long newCommentsCount;

  protected void onEnter() {
    // getClasses unboxes commentsExpanded as a Boolean, so it needs this default of false when the
    // caller passes nothing.
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The caller's id parameter wins; otherwise the id falls back to the component's full labeled
    // name for commentsTitleRoot, and the same id is recorded as the element to refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the markup below is
    // written.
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
    builderContext.append(" class=\"block\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // isAttribute is unboxed without a null check, so the parameter has to be present.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute")) {
      // With neither permission the div carries only the disabled classes and a non-breaking
      // space, and it gets no cn or id, so it cannot act as a toggle.
      if (!(canRead) && !(canCreate)) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("No access to comments"));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle2_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(true));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"commentsNumber\">&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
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
        builderContext.append(" title=\"");
        // The tooltip depends on the count: with 0 comments it reads "Add comment", and otherwise
        // "Show comments".
        builderContext.append(HtmlStringUtil.html((commentsCount > 0 ? "Show comments" : "Add comment")));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle2_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(false));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Shows new comments in preference to the total; with 5 comments of which 2 are new the
        // span holds "+2", with 5 and none new it holds "5", and with 0 the text "add" appears
        // instead of the span.
        if (commentsCount > 0) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"commentsNumber\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (newCommentsCount > 0) {
            builderContext.appendIndent();
            builderContext.append("<strong>+");
            builderContext.append(HtmlStringUtil.html(newCommentsCount));
            builderContext.append("</strong>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(commentsCount));
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("add");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      {
        builderContext.appendIndent();
        // Outside attribute mode only the total count is written, inside the root div, without a
        // toggle.
        builderContext.append("<span class=\"commentsNumber\">");
        builderContext.append(HtmlStringUtil.html(commentsCount));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the classes with a leading space; for example, disabled gives " commentsDisabled" and
   * an expanded, enabled header gives " active toggleCommentsAnchor", while non-attribute mode
   * gives "".
   */
  public String getClasses(boolean disabled) {
    ITransactionExecutor localExecutor = executor;
    TransientStoreSession session = localExecutor.getThreadSession();
    boolean ownTransaction;
    // Reuses the thread's session when it is the executor's own; otherwise it opens one through
    // prolog and takes charge of starting it and closing it.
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

        if (disabled) {
          classes.append(' ').append("commentsDisabled");
        } else {
          if ((Boolean) getTemplateParameters().get("commentsExpanded")) {
            classes.append(' ').append("active");
          }
          classes.append(' ').append("toggleCommentsAnchor");
        }

        return classes.toString();
      } else {
        return "";
      }
    } catch (Throwable ex) {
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
      // Only a session opened by this call is closed here, so a caller's transaction stays open.
      if (ownTransaction) {
        localExecutor.epilog(session);
      }
    }
  }
}
