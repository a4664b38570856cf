/*
 * Renders a mobile issue's comment block. onEnter loads the issue's accessible comments and their
 * count into fields, and the before-render handler derives showComments from the "all" parameter,
 * the current user's comment permission and that count. renderTemplate then emits a container div
 * holding a collapse button and two child components: "cc" for the comment list and "ac" for the
 * add-comment form. doBuildComponentTree registers the same two children under the same condition
 * without emitting markup. The client events methodCall_addComment and methodCall_load run
 * addComment and load in a transaction from the inherited executor; each queues child responses
 * and a script that re-enables a widget.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable", "UnnecessaryFullyQualifiedName", "UnusedImports", "UnnecessaryBoxing", "FieldCanBeLocal", "StaticPrivateMethodWithInstanceQualifier", "StaticMethodOnlyUsedInOneClass"})
public class MobileComments_HtmlTemplateComponent extends TemplateComponent {
  // Comments returned by getAccessibleCommentsPlainList in onEnter; passed to the "cc" child as
  // its issueComments parameter and counted into total.
  private Iterable<Entity> issueComments;
  // Count of issueComments, set in onEnter. It is a boxed Integer, so comparing it with 0 before
  // onEnter has run throws NullPointerException on unboxing. It drives the button label and
  // whether the button and children appear at all.
  private Integer total;
  // Set by the before-render handler; read when choosing the icon class and by the wrappers around
  // both children.
  private boolean showComments;

  public MobileComments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileComments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileComments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileComments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // With neither a parent nor a controller, the template name defaults to "MobileComments".
  public MobileComments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileComments", templateParameters);
  }

  public MobileComments_HtmlTemplateComponent() {
    super(null, null, "MobileComments");
  }

  @SuppressWarnings("unchecked")
  protected void initEventHandlers() {
    // Because && binds tighter than ||, this computes all || (canCreateComment && total == 0), and
    // the permission lookup is skipped when "all" is true. Example: all=false, a user holding
    // CREATE_COMMENT in the issue's project, and total=0 gives true; the same user with total=3
    // gives false. The (Boolean) cast unboxes "all", which onEnter defaults to false.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        MobileComments_HtmlTemplateComponent.this.showComments = (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all") || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getProject((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), CurrentUserResidence.getResident()) && MobileComments_HtmlTemplateComponent.this.total == 0;
      }
    };
    // The comment body arrives as the "__param__text" event parameter, read as a String and handed
    // to addComment.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_addComment")) {
      public void handle() {
        MobileComments_HtmlTemplateComponent.this.addComment(ControllerOperations.getEventParameter("__param__text", String.class));
      }
    });
    // Lets the client ask both children to load; all work happens in load().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_load")) {
      public void handle() {
        MobileComments_HtmlTemplateComponent.this.load();
      }
    });
  }

  // addComment and load read this executor to either open a new transaction or join the one
  // already bound to the thread.
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  // Must run before the before-render handler and renderTemplate, since both unbox "all" and
  // total.
  protected void onEnter() {
    // A missing "all" becomes false, so the later (Boolean) unboxing never meets null.
    if (getTemplateParameters().get("all") == null) {
      getTemplateParameters().put("all", false);
    }
    // The same issue entity is passed both to resolve its persistent class and as the argument.
    // The list is counted once here, and every later read of total in this class uses that count.
    this.issueComments = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAccessibleCommentsPlainList((Entity) getTemplateParameters().get("issue"));
    this.total = QueryOperations.getSize(this.issueComments);
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the labeled name of comments-container is used.
    // The result serves as both the refresh target and the key for tryRenderHidden.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments-container"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, none of the markup below is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comments-container"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments-container"))));
    builderContext.append("\"");
    builderContext.append(" class=\"m-comments\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The button and children appear when there is at least one comment or the user is not a
    // guest. A guest viewing an issue with no comments gets an empty container div.
    if (total != 0 || !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapser"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapser"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button m-btn-decorator m-button m-corners\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("icon"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("icon"))));
      builderContext.append("\"");
      // The class is "m-plus " alone when showComments is false and "m-plus m-minus" when it is
      // true; the trailing space keeps the two class names apart.
      builderContext.append(" class=\"m-plus ");
      if (((MobileComments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showComments) {
        builderContext.append("m-minus");
      }
      builderContext.append("\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The label is HTML-escaped; total=3 yields "Comments (3)", and a non-guest with no comments
      // sees "Comments (0)".
      builderContext.append(HtmlStringUtil.html("Comments (" + total + ")"));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      {
        // Child "cc" receives the issue, the comment list loaded in onEnter and the "all" flag.
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("issueComments", issueComments);
        childTemplateParameters.put("all", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"));
        TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (templateComponent != null) {
          String childTemplateName = "cc";
          // A child kept from the previous render under "cc" is reused with fresh parameters, so
          // its component state survives re-rendering. A new one is built only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MobileCommentsContent_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is built with its default template name and gets
          // its parameters afterwards.
          childTemplateComponent = new MobileCommentsContent_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("cc");
        templateComponent = builderContext.getCurrentTemplateComponent();
        if (templateComponent != null) {
          // The child is registered under its template name, which is "cc" when created from a
          // parent. addComment and load look it up by that key.
          templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The wrapper answers shouldRenderUnWrapped with the parent's showComments, read from the
        // current component at render time, so it tracks the same flag as the icon.
        new AbstractWrapper(childTemplateComponent) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return ((MobileComments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showComments;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        // Child "ac" needs only the issue. It holds the addComment widget that addComment
        // re-enables after posting.
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (templateComponent != null) {
          String childTemplateName = "ac";
          // Same reuse-or-create rule as for "cc", keyed by "ac".
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MobileAddComment_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new MobileAddComment_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("ac");
        templateComponent = builderContext.getCurrentTemplateComponent();
        if (templateComponent != null) {
          // Registered under its template name; load fetches it with the key "ac".
          templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return ((MobileComments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showComments;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @SuppressWarnings("unchecked")
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Same condition as in renderTemplate, so the component tree holds "cc" and "ac" exactly when
    // the render would emit them.
    if (total != 0 || !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("issueComments", issueComments);
        childTemplateParameters.put("all", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"));
        TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (templateComponent != null) {
          String childTemplateName = "cc";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // Mirrors renderTemplate's reuse of an earlier child. No ref name is set here, and
          // without a current component the parameters go straight to the constructor.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new MobileCommentsContent_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
          }
          templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // The constructor without a parent gives the child its default template name.
          childTemplateComponent = new MobileCommentsContent_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (templateComponent != null) {
          String childTemplateName = "ac";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new MobileAddComment_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
          }
          templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new MobileAddComment_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  // Runs as the outermost transaction when the thread has no session, or has one other than the
  // executor's; otherwise it joins the running transaction and leaves start, error handling and
  // epilog to it.
  public void addComment(String text) {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean isOutermostTransaction;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    if (session == null || session != transactionExecutor.getSession()) {
      // prolog supplies the session that epilog receives in the finally block.
      session = transactionExecutor.prolog();
      isOutermostTransaction = true;
    } else {
      isOutermostTransaction = false;
    }
    try {
      if (isOutermostTransaction) {
        transactionExecutor.start();
      }
      // Creates the comment with the current user as author on the issue from the template
      // parameters. intermediateCommit then commits it inside the transaction before any response
      // is queued.
      IssueCommentImpl.constructor(text, CurrentUserResidence.getResident(), (Entity) getTemplateParameters().get("issue"));
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // Queues a refresh of the "cc" child so the list is re-rendered. The child component is
      // passed alongside its refresh response.
      Widget.addCommandResponseSafe((MobileCommentsContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cc"), HtmlTemplate.refresh((MobileCommentsContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cc")));
      // Queues a script that calls cr.findGlobal with the escaped id of the "addComment" widget
      // inside "ac" and sets its disabled property to false. stringLiteral escapes the id for use
      // inside the JavaScript string.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ac"), "addComment"))));
          builderContext.append("\", []).disabled = false;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));

    } catch (Throwable t) {
      // Only the outermost level passes the error to the executor and ends with
      // DoNothingException. Nested calls rethrow so the enclosing transaction decides, wrapping
      // checked throwables in RuntimeException.
      if (isOutermostTransaction) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      // epilog runs only for a session this call opened with prolog, on success and on failure
      // alike.
      if (isOutermostTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }

  // Uses the same transaction handling as addComment but changes no data. It only queues load
  // responses for both children and re-enables the collapser.
  public void load() {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean isOutermostTransaction;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      isOutermostTransaction = true;
    } else {
      isOutermostTransaction = false;
    }
    try {
      if (isOutermostTransaction) {
        transactionExecutor.start();
      }

      // Responses are queued in order: "cc" load, then "ac" load, then the script.
      Widget.addCommandResponseSafe((MobileCommentsContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cc"), HtmlTemplate.load((MobileCommentsContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cc")));
      Widget.addCommandResponseSafe((MobileAddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ac"), HtmlTemplate.load((MobileAddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ac")));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // Unlike addComment, the widget here is this component's own "collapser" button, not one
          // inside "ac".
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "collapser"))));
          builderContext.append("\", []).disabled = false;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));

    } catch (Throwable t) {
      if (isOutermostTransaction) {
        // Same split as in addComment: the outermost level reports and stops, while nested calls
        // rethrow.
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      if (isOutermostTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }

}
