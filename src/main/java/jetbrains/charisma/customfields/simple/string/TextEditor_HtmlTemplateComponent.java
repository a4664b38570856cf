/*
 * Renders an editor for a single string custom field of an issue, backed by a StringFieldWrapper
 * built from the "issue" and "cf" template parameters. onEnter must run first: it creates the
 * wrapper that rendering and both event handlers read. renderTemplate outputs a container with a
 * read-only presentation div, plus an empty inline-editor span when the field is writable. The
 * "createeditor" event answers with JavaScript that fills that span with a text input, whose
 * posted value is written back through the wrapper. The "submit" event answers with JavaScript
 * that redraws the presentation div, and a wrapper callback answers with JavaScript that marks the
 * container as errored.
 */
package jetbrains.charisma.customfields.simple.string;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Widget names used here ("textEditorContainer", "textContent", "textContentInlineEditor",
 * "textValue") must match across renderTemplate and the handlers, because ids and ref paths are
 * derived from them.
 */
public class TextEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Assigned only in onEnter. Until then it is null, and renderTemplate and both handlers would
   * fail on it.
   */
  private StringFieldWrapper wrapper;

  public TextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Template name defaults to "TextEditor" when no parent or controller is supplied.
   */
  public TextEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TextEditor", templateParameters);
  }

  public TextEditor_HtmlTemplateComponent() {
    super(null, null, "TextEditor");
  }

  /**
   * Both handlers are keyed by event names obtained from the "textContentInlineEditor" widget, so
   * they fire only for the span that renderTemplate outputs when the field is writable.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("textContentInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The response is a script for the client to evaluate, not HTML. The script text is built
        // with a nested ContentBuilder bound to this component.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id is embedded inside a double-quoted JavaScript string, so it goes
            // through stringLiteral rather than html().
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "textContentInlineEditor"))));
            builderContext.append("\", []).setEditor(\"");
            // The input markup is rendered to a string by an inner builder, then escaped with
            // stringLiteral to sit inside the setEditor("...") argument. A quote in the field
            // value is therefore escaped twice: first by html() for the attribute, then for the
            // JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              @Override
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                // The name comes from the same labeled input name ("textValue") that is later
                // passed to registerInputValue, so the posted parameter can be matched back to the
                // bound value.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textValue"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input cf-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // registerInputValue binds the wrapper's current value to this input, and its
                // String result fills the value attribute. The false argument and the true passed
                // to getParameterStringWithPost are handed to the framework unchanged.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.<String>create(wrapper.getValue(), new ValuePopulator() {
                  @Override
                  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    // Called when the posted form is processed. It copies the submitted text, read
                    // as a String, into the field through the wrapper.
                    wrapper.setValue(__bv.<String>getParameterValue(String.class));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"), true), false)));
                builderContext.append("\"/>");
                builderContext.appendNewLine();
              }
            }, false, TextEditor_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, TextEditor_HtmlTemplateComponent.this)));
      }
    }));
    // Sent after the inline editor submits, so the read-only view can be rebuilt from the
    // wrapper's state after populate has run.
    addEventHandler(new TemplateEventHandler(getWidget("textContentInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The editor lookup may yield nothing, so the script guards with if (editor) before
            // using it.
            builderContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "textContentInlineEditor"))));
            builderContext.append("\", []));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("if (editor) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("editor.setPresentation(\"");
            // The div below repeats the cn, id, title and class of the textContent div in
            // renderTemplate. The replacement presentation therefore keeps the same identity on
            // the page.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              @Override
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                // <div>
                builderContext.append("<div");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textContent"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textContent"))));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                // The title shows the field name and the presentation, for example "Summary:
                // draft", escaped for use in an attribute.
                builderContext.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + wrapper.getPresentation()));
                builderContext.append("\"");
                builderContext.append(" class=\"cf-wrapper\"");
                builderContext.append(">");

                // presentation
                builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
                // </div>
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            }, false, TextEditor_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, TextEditor_HtmlTemplateComponent.this)));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Replaces the executor the base class would otherwise create; executor is a field inherited
    // from TemplateComponent.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Runs before rendering and prepares the shared wrapper; every other method depends on it.
   */
  @Override
  protected void onEnter() {
    // Both entities come from the template parameters by key and are cast without checks. A
    // missing key passes null to the wrapper.
    wrapper = new StringFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Gives the wrapper a reference back to this component as its editor.
    wrapper.setFieldEditor(this);
    final TextEditor_HtmlTemplateComponent it = TextEditor_HtmlTemplateComponent.this;
    // The wrapper calls this with a message string. The response only adds the
    // "red-wavy-underline" class to the container; the message text is not put into the script.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      @Override
      public void invoke(String message) {
        // Uses the captured "it" rather than this, because inside the anonymous class this would
        // refer to the callback object.
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "textEditorContainer"))));
            builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  /**
   * Writes an outer container div, the presentation div, and, only for writable fields, an empty
   * span for the inline editor, then closes the container.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The container's id is also registered as the element to refresh, so re-rendering this
    // component replaces this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditorContainer"));
    setRefreshElementId(id);
    // If the framework renders the component hidden, no markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // <div>
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textEditorContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditorContainer"))));
    builderContext.append("\"");
    // The class is always "attribute ", with "disabled" appended only when the wrapper reports no
    // write access. The output is then "attribute " or "attribute disabled".
    builderContext.append(" class=\"attribute ");
    if (!(wrapper.isWriteAccessible())) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // <div>
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textContent"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The same title format is used in the submit handler, so a redraw keeps an identical tooltip.
    builderContext.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + wrapper.getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"cf-wrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // presentation
    builderContext.appendIndent();
    // The presentation text is HTML-escaped, so markup in the field value shows as text.
    builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // </div>
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Read-only fields get no inline-editor span, so the createeditor and submit handlers have no
    // widget to fire from.
    if (wrapper.isWriteAccessible()) {
      // <span>
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("<span cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textContentInlineEditor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textContentInlineEditor"))));
      // pid points at the presentation div's id and eid at the id the input will get once
      // createeditor renders it. These attributes tie the span to both elements on the client.
      builderContext.append("\" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textContent"))));
      builderContext.append("\" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }

    // Balances the increaseIndent after the container's opening tag before closing it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // </div>
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
