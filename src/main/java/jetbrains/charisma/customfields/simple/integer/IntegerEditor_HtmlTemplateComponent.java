/*
 * Renders and edits an integer custom field of one issue through an IntegerFieldWrapper, which
 * onEnter builds from the "issue" and "cf" template parameters. Every render and event handler
 * reads that wrapper, so onEnter must run before any of them. renderTemplate emits either an
 * editable block (an inline-editor span plus a value div) or a read-only link. Handlers answer
 * client events with JavaScript eval responses: "createeditor" sends a text input bound to the
 * wrapper, and "submit" redraws the value div. The wrapper callback marks the outer div with a red
 * underline class.
 */
package jetbrains.charisma.customfields.simple.integer;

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

public class IntegerEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Null until onEnter assigns it; the handlers and renderTemplate dereference it without a check.
   */
  private IntegerFieldWrapper wrapper;

  public IntegerEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String instanceName, Map<String, Object> instanceParams) {
    super(null, parentTemplateComponent, instanceName, instanceParams);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String instanceName) {
    super(null, parentTemplateComponent, instanceName);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String instanceName, Map<String, Object> instanceParams) {
    super(templateActionController, null, instanceName, instanceParams);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String instanceName, Map<String, Object> instanceParams) {
    super(templateActionController, parentTemplateComponent, instanceName, instanceParams);
  }

  /**
   * The two constructors without an instance name fall back to the fixed name "IntegerEditor".
   */
  public IntegerEditor_HtmlTemplateComponent(Map<String, Object> instanceParams) {
    super(null, null, "IntegerEditor", instanceParams);
  }

  public IntegerEditor_HtmlTemplateComponent() {
    super(null, null, "IntegerEditor");
  }

  /**
   * Each handler is keyed by a widget name plus a client event name; the widget names match the cn
   * refs written in renderTemplate and the nested HTML.
   */
  protected void initEventHandlers() {
    // The action is paired with a Boolean closure that returns wrapper.isWriteAccessible() at the
    // time the event arrives.
    addEventHandler(new TemplateEventHandler(getWidget("clearValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Null is the empty value; renderTemplate and the submit markup hide the clear link
        // whenever getValue() is null.
        IntegerEditor_HtmlTemplateComponent.this.wrapper.setValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return IntegerEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
    // Builds a JavaScript call setEditor("<input .../>") on the inline-editor widget, so the input
    // markup exists only after the client asks for it.
    addEventHandler(new TemplateEventHandler(getWidget("integerContentInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IntegerEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext $ctx) {
            $ctx.appendIndent();
            $ctx.appendIndent();
            $ctx.append("cr.findGlobal(\"");
            $ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($ctx.getCurrentTemplateComponent(), "integerContentInlineEditor"))));
            $ctx.append("\", []).setEditor(\"");
            // The input HTML is rendered by a nested ContentBuilder, then escaped with
            // stringLiteral so quotes and newlines survive inside the JavaScript string.
            $ctx.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext $ctx1) {
                $ctx1.appendIndent();
                $ctx1.append("<input");
                $ctx1.append(" name=\"");
                // The input name is the post-parameter form of the "intValue" input name;
                // registerInputValue below uses the same name, which ties the posted field to the
                // populator.
                $ctx1.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost($ctx1.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
                $ctx1.append("\"");
                $ctx1.append(" cn=\"");
                $ctx1.append($ctx1.getCurrentTemplateComponent().getRefPath("intValue"));
                $ctx1.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes($ctx1);
                $ctx1.append(" id=\"");
                $ctx1.append(HtmlStringUtil.html($ctx1.checkId("id", $ctx1.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
                $ctx1.append("\"");
                $ctx1.append(" class=\"jt-input cf-input\"");
                $ctx1.append(" type=\"text\" value=\"");
                // Registers the current value as a BoundValue; when the form posts, the populator
                // reads the parameter as an Integer and writes it back through wrapper.setValue.
                $ctx1.append(HtmlStringUtil.html($ctx1.getCurrentTemplateComponent().registerInputValue(BoundValue.create(IntegerEditor_HtmlTemplateComponent.this.wrapper.getValue(), new ValuePopulator() {
                  public void populate(BoundValue _bv, ITemplateComponentProvider $ctx) {
                    BoundValue<Integer> __bv = (BoundValue<Integer>)_bv;
                    IntegerEditor_HtmlTemplateComponent.this.wrapper.setValue(__bv.getParameterValue(Integer.class));
                  }
                }), ParameterUtil.getParameterStringWithPost($ctx1.getCurrentTemplateComponent().getFullLabeledInputName("intValue"), true, new Object[0]), false)));
                $ctx1.append("\"/>");
                $ctx1.appendNewLine();
              }
            }, false, IntegerEditor_HtmlTemplateComponent.this)));
            $ctx.append("\");");
            $ctx.appendNewLine();
            $ctx.appendNewLine();
          }
        }, false, IntegerEditor_HtmlTemplateComponent.this)));
      }
    }));
    // Runs after the inline editor posts; it pushes fresh presentation HTML so the value div shows
    // the value the populator just stored.
    addEventHandler(new TemplateEventHandler(getWidget("integerContentInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IntegerEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext $ctx) {
            $ctx.appendIndent();
            $ctx.appendIndent();
            // The editor lookup may find nothing, so the generated script only calls
            // setPresentation inside the if (editor) guard.
            $ctx.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            $ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($ctx.getCurrentTemplateComponent(), "integerContentInlineEditor"))));
            $ctx.append("\", []));");
            $ctx.appendNewLine();
            $ctx.appendIndent();
            $ctx.append("if (editor) {");
            $ctx.appendNewLine();
            $ctx.increaseIndent();
            $ctx.appendIndent();
            $ctx.append("editor.setPresentation(\"");
            $ctx.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext $ctx1) {
                $ctx1.appendIndent();
                // This markup repeats the "integerContent" div from renderTemplate, with the same
                // cn, id and class, so the redraw replaces it one for one.
                $ctx1.append("<div");
                $ctx1.append(" cn=\"");
                $ctx1.append($ctx1.getCurrentTemplateComponent().getRefPath("integerContent"));
                $ctx1.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes($ctx1);
                $ctx1.append(" id=\"");
                $ctx1.append(HtmlStringUtil.html($ctx1.checkId("id", $ctx1.getCurrentTemplateComponent().getFullLabeledInputName("integerContent"))));
                $ctx1.append("\"");
                $ctx1.append(" class=\"cf-wrapper\"");
                $ctx1.append(">");
                // The clear link appears only when a value exists, the same rule renderTemplate
                // applies.
                if (IntegerEditor_HtmlTemplateComponent.this.wrapper.getValue() != null) {
                  $ctx1.appendIndent();
                  $ctx1.append("<a");
                  $ctx1.append(" cn=\"");
                  $ctx1.append($ctx1.getCurrentTemplateComponent().getRefPath("clearValue"));
                  $ctx1.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes($ctx1);
                  $ctx1.append(" id=\"");
                  $ctx1.append(HtmlStringUtil.html($ctx1.checkId("id", $ctx1.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
                  $ctx1.append("\"");
                  $ctx1.append(" title=\"");
                  $ctx1.append(HtmlStringUtil.html("Clear"));
                  $ctx1.append("\"");
                  $ctx1.append(" class=\"clearValue\"");
                  $ctx1.append(" href=\"javascript:void(0)\">&times;</a>");
                  $ctx1.appendNewLine();
                }
                // The presentation text is HTML-escaped here and then escaped again as a
                // JavaScript literal by the enclosing stringLiteral call.
                $ctx1.append(HtmlStringUtil.html(IntegerEditor_HtmlTemplateComponent.this.wrapper.getPresentation()));
                $ctx1.append("</div>");
                $ctx1.appendNewLine();
              }
            }, false, IntegerEditor_HtmlTemplateComponent.this)));
            $ctx.append("\");");
            $ctx.appendNewLine();
            $ctx.decreaseIndent();
            $ctx.appendIndent();
            $ctx.append("}");
            $ctx.appendNewLine();
            $ctx.appendNewLine();
            $ctx.appendNewLine();
          }
        }, false, IntegerEditor_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {
    // Assigns the inherited executor field an InheritTransactionExecutor instance.
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // The casts throw ClassCastException if either parameter holds something other than an Entity;
    // a missing parameter passes null into the wrapper.
    wrapper = new IntegerFieldWrapper((Entity)getTemplateParameters().get("issue"), (Entity)getTemplateParameters().get("cf"));
    // Gives the wrapper a back-reference to this component.
    wrapper.setFieldEditor(this);
    // Captures this component under a plain name so the nested closures can call
    // addCommandResponse on it.
    final IntegerEditor_HtmlTemplateComponent it = this;
    // When the wrapper fires the callback, the response adds the "red-wavy-underline" class to the
    // outer "intField" div; the message text is not written into the script.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext $ctx) {
            $ctx.appendIndent();
            $ctx.appendIndent();
            $ctx.append("$(cr.findGlobal(\"");
            $ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($ctx.getCurrentTemplateComponent(), "intField"))));
            $ctx.append("\", [])).addClass(\"red-wavy-underline\");");
            $ctx.appendNewLine();
            $ctx.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> instanceParams, TBuilderContext $ctx) {
    // The element id comes from the "intField" input name and is also the refresh target, so a
    // partial refresh replaces this whole outer div.
    String id = ParameterUtil.getParameterString("id", $ctx.getCurrentTemplateComponent().getFullLabeledInputName("intField"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, it has already produced the output and nothing below is
    // written.
    if (tryRenderHidden(instanceParams, $ctx, id)) {
    } else {
      $ctx.appendIndent();
      $ctx.append("<div");
      $ctx.append(" cn=\"");
      $ctx.append($ctx.getCurrentTemplateComponent().getRefPath("intField"));
      $ctx.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes($ctx);
      $ctx.append(" id=\"");
      $ctx.append(HtmlStringUtil.html($ctx.checkId("id", $ctx.getCurrentTemplateComponent().getFullLabeledInputName("intField"))));
      $ctx.append("\"");
      $ctx.append(" title=\"");
      // The tooltip reads "<field name>: <presentation>", HTML-escaped as one string.
      $ctx.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + wrapper.getPresentation()));
      $ctx.append("\"");
      // The class list always ends with a space; "disabled" is appended only for read-only users,
      // giving "attribute cf-wrapper disabled".
      $ctx.append(" class=\"attribute cf-wrapper ");
      if (!wrapper.isWriteAccessible()) {
        $ctx.append("disabled");
      }
      $ctx.append("\"");
      $ctx.append(">");
      $ctx.appendNewLine();
      $ctx.increaseIndent();
      // Write access decides the layout: writable users get the inline-editor span and value div,
      // and others get a plain link.
      if (wrapper.isWriteAccessible()) {
        $ctx.appendIndent();
        $ctx.append("<span");
        $ctx.append(" class=\"cf-input-container\"");
        $ctx.append(">");
        $ctx.appendNewLine();
        $ctx.increaseIndent();
        $ctx.appendIndent();
        $ctx.appendIndent();
        // The span starts empty; the "createeditor" handler supplies its input on demand.
        $ctx.append("<span cn=\"");
        $ctx.append($ctx.getCurrentTemplateComponent().getRefPath("integerContentInlineEditor"));
        $ctx.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes($ctx);
        $ctx.append(" id=\"");
        $ctx.append(HtmlStringUtil.html($ctx.checkId("id", $ctx.getCurrentTemplateComponent().getFullLabeledInputName("integerContentInlineEditor"))));
        // The pid attribute points at the "integerContent" div and eid at the "intValue" input id,
        // so the client can connect the editor to its display and its input.
        $ctx.append("\" pid=\"");
        $ctx.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", $ctx.getCurrentTemplateComponent().getFullLabeledInputName("integerContent"))));
        $ctx.append("\" eid=\"");
        $ctx.append(HtmlStringUtil.html($ctx.checkId("id", $ctx.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
        $ctx.append("\"></span>");
        $ctx.appendNewLine();
        $ctx.appendNewLine();
        $ctx.decreaseIndent();
        $ctx.appendIndent();
        $ctx.append("</span>");
        $ctx.appendNewLine();
        $ctx.appendIndent();
        $ctx.append("<div");
        $ctx.append(" cn=\"");
        $ctx.append($ctx.getCurrentTemplateComponent().getRefPath("integerContent"));
        $ctx.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes($ctx);
        $ctx.append(" id=\"");
        $ctx.append(HtmlStringUtil.html($ctx.checkId("id", $ctx.getCurrentTemplateComponent().getFullLabeledInputName("integerContent"))));
        $ctx.append("\"");
        $ctx.append(" class=\"cf-wrapper\"");
        $ctx.append(">");
        $ctx.appendNewLine();
        $ctx.increaseIndent();
        // Renders the clear link, whose click event runs the "clearValue" handler and sets the
        // value to null.
        if (wrapper.getValue() != null) {
          $ctx.appendIndent();
          $ctx.append("<a");
          $ctx.append(" cn=\"");
          $ctx.append($ctx.getCurrentTemplateComponent().getRefPath("clearValue"));
          $ctx.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes($ctx);
          $ctx.append(" id=\"");
          $ctx.append(HtmlStringUtil.html($ctx.checkId("id", $ctx.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
          $ctx.append("\"");
          $ctx.append(" title=\"");
          $ctx.append(HtmlStringUtil.html("Clear"));
          $ctx.append("\"");
          $ctx.append(" class=\"clearValue\"");
          $ctx.append(" href=\"javascript:void(0)\">&times;</a>");
          $ctx.appendNewLine();
        }
        $ctx.appendIndent();
        $ctx.append(HtmlStringUtil.html(wrapper.getPresentation()));
        $ctx.appendNewLine();
        $ctx.decreaseIndent();
        $ctx.appendIndent();
        $ctx.append("</div>");
        $ctx.appendNewLine();
      } else {
        $ctx.appendIndent();
        $ctx.append("<a");
        $ctx.append(" title=\"");
        $ctx.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + wrapper.getPresentation()));
        $ctx.append("\"");
        $ctx.append(" href=\"javascript:void(0)\">");
        $ctx.append(HtmlStringUtil.html(wrapper.getPresentation()));
        $ctx.append("</a>");
        $ctx.appendNewLine();
      }
      $ctx.decreaseIndent();
      $ctx.appendIndent();
      $ctx.append("</div>");
      $ctx.appendNewLine();
    }
  }


}
