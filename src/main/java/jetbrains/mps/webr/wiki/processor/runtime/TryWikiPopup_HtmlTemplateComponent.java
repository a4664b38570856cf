/*
 * Renders a "Sandbox" popup with a Clear link, a textarea holding the text field, and a child
 * WikiText component named "w" that shows that text through the "processor" template parameter.
 * Before each render, the beforeRenderHandler sizes the textarea from the text's line breaks. The
 * Clear click sets text to null and refreshes the whole popup. A textarea value change only pushes
 * the new value into the child's "text" parameter and refreshes just that child.
 * doBuildComponentTree creates or reuses the child without writing markup, the same way
 * renderTemplate does.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TryWikiPopup_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Current sandbox text. Null means empty: Clear sets it to null, and it is read when rendering
   * the textarea, passing the child's "text" parameter and sizing the rows.
   */
  private String text;
  /**
   * Textarea row count, recomputed by the beforeRenderHandler before each render and written into
   * the rows attribute.
   */
  private int rows;

  /**
   * Every constructor passes the parent component and/or action controller up to
   * TemplateComponent; the ones without a name use the template name "TryWikiPopup".
   */
  public TryWikiPopup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TryWikiPopup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TryWikiPopup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TryWikiPopup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TryWikiPopup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TryWikiPopup", templateParameters);
  }

  public TryWikiPopup_HtmlTemplateComponent() {
    super(null, null, "TryWikiPopup");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // A null text counts as zero line breaks, so it still gets the minimum row count.
        String t = TryWikiPopup_HtmlTemplateComponent.this.text;
        // Counts '\n' characters, not lines: "a\nb\nc" has 2, so rows becomes 4; text with 9
        // breaks (10 lines) gets 9 rows.
        int lineCount = 0;
        if (t != null) {
          for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) == '\n') {
              lineCount++;
            }
          }
        }

        // the textarea grows with the text's line breaks, but keeps at least 4 rows
        TryWikiPopup_HtmlTemplateComponent.this.rows = Math.max(lineCount, 4);
      }
    };
    // The widget name "clearSandboxLink" must match the ref path given to the Clear anchor in
    // renderTemplate, or the click event name will not line up.
    addEventHandler(new TemplateEventHandler(
      getWidget("clearSandboxLink").getEventName("click"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Only the field is reset here; the re-render refreshes the textarea, the row count and
          // the child from this null value.
          TryWikiPopup_HtmlTemplateComponent.this.text = null;
          Widget.addCommandResponseSafe(
            TryWikiPopup_HtmlTemplateComponent.this,
            HtmlTemplate.refresh(TryWikiPopup_HtmlTemplateComponent.this)
          );
        }
      }
    ));
    // Reacts to the textarea named "textEditor", the same name used for its cn, name and id in
    // renderTemplate.
    addEventHandler(new TemplateEventHandler(
      getWidget("textEditor").getEventName("valuechange"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Relies on the child having been registered under the name "w" by renderTemplate or
          // doBuildComponentTree.
          WikiText_HtmlTemplateComponent w = (WikiText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TryWikiPopup_HtmlTemplateComponent.this).get("w");
          // Only the child's "text" parameter changes; this handler does not assign the popup's
          // own text field.
          w.getTemplateParameters().put("text", ControllerOperations.getEventParameter("value", String.class));
          // Refreshes just the child, so the preview updates while the textarea keeps its content
          // and focus.
          Widget.addCommandResponseSafe(
            w,
            HtmlTemplate.refresh(w)
          );
        }
      }
    ));
  }

  @Override
  protected void createExecutor() {
    // setText runs its body through this executor.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The resolved id is used both as the refresh target and, through checkId, as the outer div's
    // id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("TryWikiPopup"));
    // Sets the element that HtmlTemplate.refresh(this) re-renders, which is how the Clear handler
    // and setText update the popup.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing of the popup's markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn ref path ties this element to the component; the anchors and textarea below use the
    // widget names that the event handlers look up.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("TryWikiPopup"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("TryWikiPopup"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel tryWikiPopup jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    // Empty anchor with the ref "getFocus", emitted before the Clear link.
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearSandboxLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearSandboxLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"wikiPopupClearTool\"");
    builderContext.append(" href=\"javascript:void(0)\">Clear</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Sandbox</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    // The name comes from the posted parameter for this component's "textEditor" input,
    // HTML-escaped like the id.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditor"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textEditor"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditor"))));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    // Uses the rows value the beforeRenderHandler set just before rendering.
    builderContext.append(HtmlStringUtil.html(rows));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input wikiPopupTextTool\"");
    builderContext.append(">");
    // The body is the current text, registered as the textarea's input value and HTML-escaped
    // before it is written between the tags.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((TryWikiPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).text), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditor"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    // Child parameters are rebuilt on every render: the processor comes from the popup's own
    // parameters and the text from the field.
    Map<String, Object> __templateParameters_1 = new StringHashMap();
    __templateParameters_1.put("processor", (WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor"));
    __templateParameters_1.put("text", ((TryWikiPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).text);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "w";
      // Reuses the child from the previous render if there is one, giving it the new parameters;
      // otherwise it creates one named "w".
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new WikiText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __templateParameters_1);
      } else {
        childTemplateComponent.setTemplateParameters(__templateParameters_1);
      }
    } else {
      // Without a current component the child gets the no-argument constructor and receives the
      // parameters afterwards.
      childTemplateComponent = new WikiText_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(__templateParameters_1);
    }
    // Ref name "w" is set on both paths, whether the child was reused or newly created.
    childTemplateComponent.setRefName("w");
    TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_4 != null) {
      // Registers the child so that getChildrenTemplateComponents(...).get("w") finds it in the
      // value-change handler.
      currentTemplateComponent_4.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child's markup inline, inside the panel content under the textarea.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script emitted into the "__JAVASCRIPT_CONTENT__" block finds the textarea widget by id on
    // the client and focuses it.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    // The widget id is turned into a JavaScript string literal before being placed inside the
    // quotes.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "textEditor"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The south panel content is left empty; only its wrapper divs are written.
    builderContext.appendNewLine();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same "w" child with the same two parameters as renderTemplate but writes no
    // markup, so changes to the child setup must be made in both places.
    Map<String, Object> __templateParameters_1 = new StringHashMap();
    __templateParameters_1.put("processor", (WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor"));
    __templateParameters_1.put("text", ((TryWikiPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).text);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "w";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(__templateParameters_1);
      } else {
        childTemplateComponent = new WikiText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __templateParameters_1);
      }
      // Registered under its template name, which is "w" for a child created here.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component the child is created with the parameters but is not registered
      // or given a ref name.
      childTemplateComponent = new WikiText_HtmlTemplateComponent(__templateParameters_1);
    }
    // Recurses into the child's own component tree.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Assigns the text and queues a refresh of the popup, inside a transaction from the executor
   * when needed.
   */
  public void setText(String text) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session;
    boolean useExecutor;
    // If the thread already holds this executor's session, the body runs in it and no
    // prolog/epilog is done.
    session = transactionExecutor.getThreadSession();
    // reuse the thread's session when it already belongs to this executor
    if (session == null || session != transactionExecutor.getSession()) {
      // Opens a session; it is handed back to epilog in the finally block, so start, body and
      // epilog always pair with this prolog.
      session = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      this.text = text;
      // Queues a refresh of the popup's refresh element, so the textarea, rows and child re-render
      // with the new text.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        // With its own session, the exception goes to the executor and the caller gets a
        // DoNothingException instead of the original.
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // In a borrowed session, runtime exceptions are rethrown unchanged and checked ones are
      // wrapped in a RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        // Runs on success and on failure, but only for a session this call opened.
        transactionExecutor.epilog(session);
      }
    }
  }
}
