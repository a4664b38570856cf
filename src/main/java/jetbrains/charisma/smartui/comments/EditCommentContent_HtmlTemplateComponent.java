/*
 * Renders an in-place editor for an issue comment: a panel holding a textarea bound to a shared
 * CommentWrapper, a nested settings component named "cs", Save and Cancel links, and a nested
 * preview component named "cp". onEnter builds the wrapper from the "comment" template parameter
 * and its issue; renderTemplate and doBuildComponentTree both hand that same wrapper to the two
 * children, so onEnter has to run before either of them. Posted textarea text reaches the wrapper
 * through a ValuePopulator, and a valuechange event on the textarea refreshes the preview. submit
 * commits the current transient session and asks the parent component to leave edit mode, while
 * cancel only leaves edit mode; both run under the LongTransactionExecutor unless the thread
 * already holds its session.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditCommentContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and null before it. The textarea populator and both child components use this
   * same object, so text typed here is what the preview and settings see.
   */
  private CommentWrapper wrapper;

  /**
   * Constructors differ only in which of action controller, parent and template name are supplied;
   * the missing ones are passed to the superclass as null.
   */
  public EditCommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or name, the component takes the template name "EditCommentContent" and has
   * no action controller.
   */
  public EditCommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditCommentContent", templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent() {
    super(null, null, "EditCommentContent");
  }

  @Override
  protected void initEventHandlers() {
    // A click on the widget named "submitButton" (the Save link rendered below) runs submit; the
    // widget name must match the one used with getRefPath and getFullLabeledInputName in
    // renderTemplate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("submitButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        EditCommentContent_HtmlTemplateComponent.this.submit();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        EditCommentContent_HtmlTemplateComponent.this.cancel();
      }
    }));
    // On each valuechange of the textarea, the child registered as "cp" is re-rendered, so the
    // preview follows the wrapper text. The lookup depends on renderTemplate or
    // doBuildComponentTree having added the preview under the name "cp"; the cast assumes that
    // child is a CommentPreview_HtmlTemplateComponent.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("textEditArea").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Widget.addCommandResponseSafe(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp")), HtmlTemplate.refresh(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp"))));
      }
    }));

    // These event paths let submit and cancel be triggered by name, without a widget event, and
    // they run the same methods as the button clicks.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        EditCommentContent_HtmlTemplateComponent.this.submit();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditCommentContent_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  @Override
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    wrapper = new CommentWrapper(((Entity) getTemplateParameters().get("comment")), ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment")).getIssue(((Entity) getTemplateParameters().get("comment"))));
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // A request parameter "id" overrides the element id; otherwise the full labeled input name of
    // "commentTextEditor" is used. Recording it as the refresh element id is what lets a later
    // refresh replace this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextEditor"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, it has already written whatever output is needed, and
    // nothing more is rendered.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextEditor"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextEditor"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel addComment\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("table");
    builderContext.append(" cellpadding=\"0\"");
    builderContext.append(" cellspacing=\"0\"");
    builderContext.append(" class=\"jt-tbl\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("td");
    builderContext.append(" colspan=\"2\"");
    builderContext.append(" class=\"jt-tbl-north\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();


    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("textarea");
    builderContext.append(" name=\"");
    // The textarea's form name is the labeled input name of "textEditArea", looked up through the
    // posted parameters and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textEditArea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"))));
    builderContext.append("\"");
    builderContext.append(" cols=\"");
    builderContext.append(HtmlStringUtil.html(30));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(HtmlStringUtil.html(10));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input commentArea\"");
    builderContext.append(">");
    // Registers a BoundValue that starts from wrapper.getText() and passes along the posted
    // parameter for this textarea. When the framework populates it, the string value is written
    // back through wrapper.setText. The returned value becomes the escaped textarea body.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getText(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
        // Unchecked assignment from the raw BoundValue; the value is read as a String just below.
        BoundValue<String> stringValue = boundValue;
        EditCommentContent_HtmlTemplateComponent.this.wrapper.setText(stringValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"), true, new Object[0]), false)));
    builderContext.append("</");
    builderContext.append("textarea");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("tr");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("td");
    builderContext.append(" class=\"jt-tbl-center commentSettingsR\"");
    builderContext.append(">");
    // The settings child gets the shared wrapper and showSettings set to true;
    // doBuildComponentTree builds the same map, and the two must stay in step.
    Map<String, Object> settingsParameters = new StringHashMap<Object>();
    settingsParameters.put("wrapper", wrapper);
    settingsParameters.put("showSettings", true);

    TemplateComponent settingsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent settingsComponent;
    if (settingsParent != null) {
      String settingsName = "cs";
      // A child named "cs" from the previous build is reused and given fresh parameters, so its
      // state carries over between renders; a new one is created only when none exists.
      settingsComponent = builderContext.getOldChildTemplateComponent(settingsName);
      if (settingsComponent == null) {
        settingsComponent = new CommentSettings_HtmlTemplateComponent(settingsParent, settingsName, settingsParameters);
      } else {
        settingsComponent.setTemplateParameters(settingsParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so a standalone instance is
      // made and its parameters are set after construction.
      settingsComponent = new CommentSettings_HtmlTemplateComponent();
      settingsComponent.setTemplateParameters(settingsParameters);
    }
    // The ref name "cs" scopes the child's widget paths under this component.
    settingsComponent.setRefName("cs");

    TemplateComponent settingsCurrent = builderContext.getCurrentTemplateComponent();
    if (settingsCurrent != null) {
      // In the parented case the template name is "cs", because it was passed to the constructor,
      // so the child is registered under that name.
      settingsCurrent.addChildTemplateComponent(settingsComponent.getTemplateName(), settingsComponent);
    }

    // The child writes its markup straight into the open table cell through the same
    // builderContext.
    TemplateComponent.buildTemplateComponent(settingsComponent, builderContext);
    builderContext.append("</");
    builderContext.append("td");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("td");
    builderContext.append(" class=\"jt-tbl-east commentButtonsR\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("ul");
    builderContext.append(" class=\"buttons\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"submit-btn\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("Save");
    builderContext.append("</");
    builderContext.append("a");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"btn\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("Cancel");
    builderContext.append("</");
    builderContext.append("a");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("ul");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("tr");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("td");
    builderContext.append(" colspan=\"2\"");
    builderContext.append(" class=\"jt-tbl-south south\"");
    builderContext.append(">");
    // The preview gets only the wrapper; since it is the same object the textarea populator
    // updates, a refresh shows the latest text.
    Map<String, Object> previewParameters = new StringHashMap<Object>();
    previewParameters.put("wrapper", wrapper);

    TemplateComponent previewParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent previewComponent;
    if (previewParent != null) {
      // The name "cp" is the key the valuechange handler uses to find this child, so the two must
      // match.
      String previewName = "cp";
      previewComponent = builderContext.getOldChildTemplateComponent(previewName);
      if (previewComponent == null) {
        previewComponent = new CommentPreview_HtmlTemplateComponent(previewParent, previewName, previewParameters);
      } else {
        previewComponent.setTemplateParameters(previewParameters);
      }
    } else {
      previewComponent = new CommentPreview_HtmlTemplateComponent();
      previewComponent.setTemplateParameters(previewParameters);
    }
    previewComponent.setRefName("cp");

    TemplateComponent previewCurrent = builderContext.getCurrentTemplateComponent();
    if (previewCurrent != null) {
      // Registering the preview as a child is what makes it reachable through
      // getChildrenTemplateComponents in the valuechange handler.
      previewCurrent.addChildTemplateComponent(previewComponent.getTemplateName(), previewComponent);
    }

    TemplateComponent.buildTemplateComponent(previewComponent, builderContext);
    builderContext.append("</");
    builderContext.append("td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("table");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script placed in the JavaScript content block focuses the textarea once the page runs it;
    // stringLiteral escapes the widget id before it is embedded in the quoted literal.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "textEditArea"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();

    builderContext.endContentBlock();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> settingsParameters = new StringHashMap<Object>();
    settingsParameters.put("wrapper", wrapper);
    settingsParameters.put("showSettings", true);
    TemplateComponent settingsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent settingsComponent;
    if (settingsParent != null) {
      String settingsName = "cs";
      settingsComponent = builderContext.getOldChildTemplateComponent(settingsName);
      // Reusing the old child keeps its state; only its parameters are replaced, with the current
      // wrapper.
      if (settingsComponent != null) {
        settingsComponent.setTemplateParameters(settingsParameters);
      }
      else {
        settingsComponent = new CommentSettings_HtmlTemplateComponent(settingsParent, settingsName, settingsParameters);
      }

      settingsParent.addChildTemplateComponent(settingsComponent.getTemplateName(), settingsComponent);
    }
    else {
      // Without a parent the new child is not registered anywhere; it is only built.
      settingsComponent = new CommentSettings_HtmlTemplateComponent(settingsParameters);
    }

    TemplateComponent.buildComponentTree(settingsComponent, builderContext);

    Map<String, Object> previewParameters = new StringHashMap<Object>();
    previewParameters.put("wrapper", wrapper);
    TemplateComponent previewParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent previewComponent;
    if (previewParent != null) {
      String previewName = "cp";
      previewComponent = builderContext.getOldChildTemplateComponent(previewName);
      if (previewComponent != null) {
        previewComponent.setTemplateParameters(previewParameters);
      }
      else {
        previewComponent = new CommentPreview_HtmlTemplateComponent(previewParent, previewName, previewParameters);
      }

      previewParent.addChildTemplateComponent(previewComponent.getTemplateName(), previewComponent);
    }
    else {
      previewComponent = new CommentPreview_HtmlTemplateComponent(previewParameters);
    }

    // The preview is added last, as in renderTemplate, so the child order matches the markup.
    TemplateComponent.buildComponentTree(previewComponent, builderContext);
  }

  /**
   * Joins the executor's session when the thread already holds it; otherwise it opens one with
   * prolog and start and closes it with epilog in finally. Example: when this runs inside an outer
   * call that is already using executor.getSession(), useExecutor stays false and neither prolog
   * nor epilog runs here.
   */
  private void submit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExecutor = false;
    // The empty branch is the reuse case: the thread session is the executor's own, so no new
    // session is opened.
    if (session != null && session == exec.getSession()) {
    } else {
      session = exec.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        exec.start();
      }
      // Commits the changes made so far in the current transient session, including text the
      // populator stored through the wrapper. Only after that does it ask the parent to toggle out
      // of edit mode. The parent must be a CommentText_HtmlTemplateComponent, or the cast throws.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((CommentText_HtmlTemplateComponent) getParentTemplateComponent()).toggleEdit();
    } catch (Throwable ex) {
      // When this call owns the session, the executor handles the failure and DoNothingException
      // is thrown in its place. Otherwise the error goes to the caller unchanged, and checked
      // throwables are wrapped in RuntimeException.
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened through prolog, and it runs even after a
      // failure.
      if (useExecutor) {
        exec.epilog(session);
      }

    }
  }

  /**
   * Uses the same session handshake as submit but makes no commit, so leaving edit mode this way
   * does not go through the intermediate commit that submit performs.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExecutor = false;
    if (session != null && session == exec.getSession()) {
    } else {
      session = exec.prolog();
      useExecutor = true;
    }
    // Only the parent's toggleEdit runs here; the parent must be a
    // CommentText_HtmlTemplateComponent.
    try {
      if (useExecutor) {
        exec.start();
      }
      ((CommentText_HtmlTemplateComponent) getParentTemplateComponent()).toggleEdit();
    } catch (Throwable ex) {
      // Error handling matches submit: owned sessions route failures to the executor and throw
      // DoNothingException, and joined sessions rethrow.
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        exec.epilog(session);
      }

    }
  }
}
