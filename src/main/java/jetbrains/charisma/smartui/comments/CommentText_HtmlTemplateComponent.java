/*
 * Renders one issue comment's text cell and switches between a read-only child component named
 * "cc" (CommentContent) and an editing child named "ecc" (EditCommentContent), depending on the
 * Boolean "edit" template parameter. onEnter fills in false for a missing "edit" or "printView"
 * before renderTemplate and doBuildComponentTree unbox those values. Click handlers on the edit
 * and restore links of the "cc" child either flip edit mode or restore the comment; each handler
 * is paired with a predicate that checks access on the "comment" entity. toggleEdit and update run
 * their work in the executor's session, reusing it when it is already bound to the thread. They
 * then queue a refresh of this component plus a JavaScript snippet that refreshes the selected
 * comment on the client.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentText_HtmlTemplateComponent extends TemplateComponent {

  public CommentText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentText_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentText_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "CommentText"; those that take no parent or
   * controller pass null for it to the base class.
   */
  public CommentText_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentText", templateParameters);
  }

  public CommentText_HtmlTemplateComponent() {
    super(null, null, "CommentText");
  }

  @Override
  protected void initEventHandlers() {
    // The event name comes from the "editCommentLink" widget of the child whose ref name is "cc",
    // which is the read-only content child built in the non-edit branch below.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cc").getWidget("editCommentLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // While CustomIssueExecutor reports a long transaction for this component, the click is
        // ignored and edit mode stays as it is.
        if (CustomIssueExecutor.isInLongTransaction(CommentText_HtmlTemplateComponent.this)) {
          return;
        }
        toggleEdit();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // The predicate resolves the persistent IssueComment class for the "comment" entity and asks
      // whether UPDATE is allowed on that entity; its Boolean result is passed to the handler
      // together with the action.
      public Boolean invoke() {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) getTemplateParameters().get("comment")));
      }
    }));
    // The restore link restores the comment through its IssueComment class and then calls update()
    // so the cell and client list are redrawn; unlike the edit link, its predicate checks DELETE
    // rather than UPDATE access.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cc").getWidget("restoreCommentLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment"))).restore(((Entity) getTemplateParameters().get("comment")));
        update();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment")).isAccessible(OperationImpl.DELETE.get(), ((Entity) getTemplateParameters().get("comment")));
      }
    }));
  }

  protected void createExecutor() {
    // toggleEdit and update both use this InheritTransactionExecutor, comparing its thread session
    // with its own session to decide whether to open a new one.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Defaults are needed because renderTemplate, doBuildComponentTree and toggleEdit cast these
    // values to Boolean and unbox them, and a null would throw NullPointerException.
    if (getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext __context__) {
    // The id is derived from "comment_text" and the comment entity and is registered as the
    // refresh element id, so HtmlTemplate.refresh in update targets this cell. When
    // tryRenderHidden reports that it handled the render, nothing more is written.
    String id = ParameterUtil.getParameterString("comment_text", ((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, __context__, id)) {
      return;
    }
    __context__.appendIndent();
    __context__.append("<td id=\"");
    // The id goes through checkId and is then HTML-escaped before it is placed in the attribute
    // value.
    __context__.append(HtmlStringUtil.html(__context__.checkId("comment_text", ((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
    __context__.append("\" class=\"comment\">");
    __context__.appendNewLine();
    // Four increaseIndent calls open the td, table, tr and inner td; they are matched by four
    // decreaseIndent calls after the branch, so the closing tags line up.
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<table class=\"tableCommentText\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<tr>");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<td>");
    __context__.appendNewLine();
    __context__.increaseIndent();
    // When edit is true the "ecc" child is built with only the comment. When it is false the "cc"
    // child is built with the comment and a "show" flag.
    if ((Boolean) __context__.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      __context__.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("comment", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ecc";
        // A child with the same name from the previous render is reused and given the new
        // parameters instead of being constructed again.
        childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditCommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, a detached child is made with the default constructor and
        // receives its parameters through a setter.
        childTemplateComponent = new EditCommentContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is the name that child lookups such as FakeTemplateComponent.getChild use, so
      // the event handlers depend on the read-only child keeping the ref name "cc".
      childTemplateComponent.setRefName("ecc");
      TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, __context__);
      __context__.appendNewLine();
    } else {
      __context__.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("comment", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      // "show" is the negation of "printView": printView false, the default set in onEnter, gives
      // show true.
      childTemplateParameters.put("show", !(Boolean) __context__.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cc";
        childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("cc");
      TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, __context__);
      __context__.appendNewLine();
    }
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</td>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</tr>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</table>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</td>");
    __context__.appendNewLine();
  }

  /**
   * Makes the same edit/read-only choice as renderTemplate but only builds the child component
   * tree and writes no HTML. Keep the two in step so the same child names exist in both. Here a
   * detached child receives its parameters through its constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext __context__) {
    if ((Boolean) __context__.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("comment", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ecc";
        childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditCommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditCommentContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, __context__);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("comment", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      childTemplateParameters.put("show", !(Boolean) __context__.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cc";
        childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommentContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, __context__);
    }
  }

  /**
   * Flips "edit" and calls update. For example, edit false becomes true, so the next render builds
   * "ecc" instead of "cc" and the content switches to the editing view.
   */
  public void toggleEdit() {
    ITransactionExecutor exec = executor;
    boolean useExec;
    // reuse the session the executor already owns on this thread, otherwise open a new one
    TransientStoreSession tran = exec.getThreadSession();
    // A new session is opened with prolog when the thread has no session or has one other than the
    // executor's. start then begins the work and epilog closes the session in finally. Otherwise
    // the work runs in the existing session with no prolog or epilog.
    if ((tran == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      getTemplateParameters().put("edit", !(Boolean) getTemplateParameters().get("edit"));
      // update runs the same session check itself before it queues its responses.
      update();
    } catch (Throwable ex) {
      // When this method opened the session, the failure is passed to handleException and replaced
      // by DoNothingException. In an inherited session, a RuntimeException is rethrown as it is
      // and any other Throwable is wrapped in a RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (((RuntimeException) ex));
        } else {
          throw (new RuntimeException(ex));
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same session handling as toggleEdit, then queues two command responses: a server-side
   * refresh of this component and a JavaScript eval.
   */
  public void update() {
    ITransactionExecutor exec = executor;
    boolean useExec;
    TransientStoreSession tran = exec.getThreadSession();
    if ((tran == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // addCommandResponseSafe queues the HTML refresh that HtmlTemplate.refresh builds for this
      // component, using the refresh element id set in renderTemplate.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // The script is assembled as text. If the app object exists and the full-issue screen is not
      // active, it refreshes the selected comment of the selected issue in the issues list. It
      // also refreshes the selected comment in the full-screen issue's comments list when that
      // instance exists, so both refreshes run when both conditions hold.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext ctx) {
          ctx.appendIndent();
          ctx.appendIndent();
          ctx.append("if (charisma.smartui.App.APP && !charisma.smartui.App.APP.fullIssueScreen) {");
          ctx.appendNewLine();
          ctx.increaseIndent();
          ctx.appendIndent();
          ctx.append("charisma.smartui.App.APP.issuesList.getSelected().getComments().getSelected().refresh();");
          ctx.appendNewLine();
          ctx.decreaseIndent();
          ctx.appendIndent();
          ctx.append("}");
          ctx.appendNewLine();
          ctx.appendNewLine();
          ctx.appendIndent();
          ctx.append("if (charisma.smartui.FullScreenIssue.instance) {");
          ctx.appendNewLine();
          ctx.increaseIndent();
          ctx.appendIndent();
          ctx.append("charisma.smartui.FullScreenIssue.instance.commentsList.getSelected().refresh();");
          ctx.appendNewLine();
          ctx.decreaseIndent();
          ctx.appendIndent();
          ctx.append("}");
          ctx.appendNewLine();
          ctx.appendNewLine();
          ctx.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (((RuntimeException) ex));
        } else {
          throw (new RuntimeException(ex));
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

}
