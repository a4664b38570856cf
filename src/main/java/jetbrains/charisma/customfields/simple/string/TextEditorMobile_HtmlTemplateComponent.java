/*
 * Renders a mobile editor for one string custom field of an issue and handles its Save and Cancel
 * clicks. onEnter builds a StringFieldWrapper from the "issue" and "cf" template parameters.
 * renderTemplate uses that wrapper to emit either an editable text input with hidden Save and
 * Cancel buttons, or a read-only value block. The click handlers write the typed text, or the
 * value last recorded by saveValue, back through the wrapper. They then call updateView, which
 * sends JavaScript that resets the input and hides both buttons, so onEnter must run before
 * rendering or any handler.
 */
package jetbrains.charisma.customfields.simple.string;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Keeps per-component state in two fields, both written outside the constructors: the wrapper is
 * set in onEnter and revertValue in saveValue.
 */
public class TextEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Value captured by saveValue; the cancel handler writes it back through the wrapper.
   */
  private String revertValue;
  /**
   * Created in onEnter; renderTemplate, every click handler, updateView and the error callback
   * dereference it.
   */
  private StringFieldWrapper wrapper;
  public TextEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TextEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TextEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TextEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a parent or controller fix the template name to "TextEditorMobile";
   * the others take it from the caller.
   */
  public TextEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TextEditorMobile", templateParameters);
  }

  public TextEditorMobile_HtmlTemplateComponent() {
    super(null, null, "TextEditorMobile");
  }

  /**
   * Registers three handlers: two click handlers whose third argument, a condition on
   * wrapper.isWriteAccessible(), gates them, and one event-path handler that calls saveValue with
   * no such condition.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the labeled "text" input twice and stores it only if it is non-empty; for null or
        // "" the wrapper's empty-element text is stored instead, so clearing the box saves that
        // text rather than an empty string.
        wrapper.setValue((StringUtils.isNotEmpty(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("text")).getWidgetId(), String.class))
          ? ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("text")).getWidgetId(), String.class)
          : wrapper.getEmptyElementText()
        ));
        // Pushes the stored value back to the input so the client shows what the wrapper actually
        // holds, for example the empty-element text after a cleared input.
        updateView();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Restores whatever saveValue last recorded: if saveValue ran while the value was "abc"
        // and the user then typed "xyz", Cancel sets "abc" again.
        wrapper.setValue(revertValue);
        updateView();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    // Binds the "methodCall_saveValue" event path to saveValue, letting the client ask the server
    // to record the current value as the revert point.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_saveValue")) {
      public void handle() {
        saveValue();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // updateView and saveValue get their transaction session, prolog, start, epilog and
    // handleException from this executor.
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Both template parameters are cast to Entity, so "issue" and "cf" must hold entities or be
    // null.
    wrapper = new StringFieldWrapper((Entity)getTemplateParameters().get("issue"), (Entity)getTemplateParameters().get("cf"));
    // Links the wrapper back to this component before the callback is registered.
    wrapper.setFieldEditor(this);
    final TextEditorMobile_HtmlTemplateComponent it = this;
    // The callback ignores its message and only queues JavaScript that adds the
    // "red-wavy-underline" class to the container span.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The widget id is passed through stringLiteral so it can sit inside the double-quoted
            // JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "textEditorContainer"))));
            builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Uses a request parameter "id" when present, otherwise the full labeled name of
    // "textEditorContainer"; registering it as the refresh id ties later refreshes to this span.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditorContainer"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, it has already handled this render, so none of the markup
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textEditorContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditorContainer"))));
    builderContext.append("\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getListTheme()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Users with write access get an input and buttons; others get the escaped presentation text
    // in a plain div.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("text"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("text"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("text"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input m-input-txt\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(" type=\"text\" value=\"");
      // Registers the wrapper's current value as the input's value under the posted "text" name,
      // and writes the returned string HTML-escaped into the value attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(wrapper.getValue()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("text"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
      builderContext.append("\"");
      builderContext.append(" class=\"m-btn\"");
      // Both buttons start hidden, and updateView hides them again after each save or cancel.
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" type=\"button\"");
      builderContext.append(" value=\"Save\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append("></input>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"m-btn\"");
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" type=\"button\"");
      builderContext.append(" value=\"Cancel\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append("></input>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"m-stat-property-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Shows the wrapper's presentation rather than its raw value, escaped for HTML.
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Opens its own transaction only when the thread has no session or a session other than the
   * executor's; otherwise it runs inside the caller's transaction and leaves prolog and epilog to
   * it.
   */
  private void updateView() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession == null || txSession != txExecutor.getSession()) {
      useExecutor = true;
      txSession = txExecutor.prolog();
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // Queues one eval response that sets the "text" input to the wrapper's value and hides the
      // Save and Cancel buttons.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "text"))));
          builderContext.append("\", [])).val(\"");
          // The value is escaped as a JavaScript string literal, so quotes or backslashes in user
          // text stay inside the val("...") argument.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(wrapper.getValue()));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "save"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancel"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable t) {
      // With its own transaction, the executor handles the failure and DoNothingException ends the
      // request's action; inside a caller's transaction, runtime exceptions propagate unchanged
      // and checked ones are wrapped in RuntimeException.
      if (useExecutor) {
        txExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException)t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      // Epilog runs only when this method called prolog, closing exactly the session it opened.
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Records the wrapper's current value as the revert point for Cancel, using the same
   * open-or-join transaction pattern as updateView.
   */
  public void saveValue() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession == null || txSession != txExecutor.getSession()) {
      useExecutor = true;
      txSession = txExecutor.prolog();
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // Reads the value inside the transaction, because the wrapper's getValue is read from the
      // issue and custom-field entities.
      revertValue = wrapper.getValue();
    } catch (Throwable t) {
      if (useExecutor) {
        txExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException)t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
