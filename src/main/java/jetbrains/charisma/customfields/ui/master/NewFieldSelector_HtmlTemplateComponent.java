/*
 * Renders the form part for creating a custom field: a text input for the field name and a
 * combobox for the field type. Its state lives in the template parameters, under the keys
 * "selectedName", "selectedTypeName", "disabled" and "types". onEnter and the before-render
 * handler fill in defaults, then renderTemplate writes the HTML and registers bound values whose
 * populators write submitted input back into those parameters. When the combobox fires its Load
 * event, getselectTypeData turns the "types" list into JavaScript that is sent back for the client
 * to evaluate. Each public accessor runs inside the executor's transaction unless the calling
 * thread already holds that executor's session.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The template parameters map is the only state shared between rendering, the event handler and
 * the public accessors, so the parameter keys must match exactly across all of them.
 */
public class NewFieldSelector_HtmlTemplateComponent extends TemplateComponent {
  public NewFieldSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewFieldSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewFieldSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewFieldSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller and no parent, the template name is fixed as "NewFieldSelector".
   */
  public NewFieldSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewFieldSelector", templateParameters);
  }

  public NewFieldSelector_HtmlTemplateComponent() {
    super(null, null, "NewFieldSelector");
  }

  /**
   * Sets up a defaulting step that runs before each render and a handler for the combobox's Load
   * event.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // When no name was passed in, the input is seeded with the label text itself.
        // getSelectedName then returns that text unless the user changes it.
        if (((String) NewFieldSelector_HtmlTemplateComponent.this.getTemplateParameters().get("selectedName")) == null) {
          NewFieldSelector_HtmlTemplateComponent.this.getTemplateParameters().put("selectedName", "New field name");
        };
      }
    };
    // The event name comes from the "selectType" widget, so this handler answers that widget's
    // Load event. Its "prefix" and "skip" request parameters are passed through to
    // getselectTypeData.
    addEventHandler(new TemplateEventHandler(getWidget("selectType").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = NewFieldSelector_HtmlTemplateComponent.this.getselectTypeData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        // The returned string is JavaScript source, so it is queued as an eval response for the
        // client to execute.
        NewFieldSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * This executor is the one that setDisabled, getSelectedType, getSelectedName and
   * getselectTypeData use for their session and transaction handling.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // renderTemplate casts "disabled" to Boolean and unboxes it, so a missing value would throw a
    // NullPointerException while rendering. Defaulting it to false here prevents that.
    if (getTemplateParameters().get("disabled") == null) {
      getTemplateParameters().put("disabled", false);
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An "id" request parameter overrides the default id, which is the full labeled name of
    // "input". That id becomes the refresh target, so HtmlTemplate.refresh(this) in setDisabled
    // replaces this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("input"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    };
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("input"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "input"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prototypeNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "prototypeNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is resolved the same way as the input's id, so the two stay
    // linked.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeName")));
    builderContext.append("\">New field name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "prototypeName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prototypeName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "prototypeName"))));
    builderContext.append("\"");
    // This unboxing relies on onEnter having stored a non-null Boolean under "disabled".
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled")) {
      builderContext.append(" disabled=\"true\"");
    };
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Registers the current "selectedName" as the input's bound value. The populator stores the
    // submitted text back under "selectedName", and the string returned here is HTML-escaped into
    // the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) ((NewFieldSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("selectedName")), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>) _bv;
        ((NewFieldSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("selectedName", __bv.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Only static descriptive text follows. The indent is then decreased to match the increase
    // made for this fieldset pair.
    builderContext.append("<div class=\"jt-fieldset-descr\">Select name for the new custom field</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTypeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "selectTypeLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectType")));
    builderContext.append("\">Field type</label>");
    builderContext.appendNewLine();
    // The bound type value is kept in a local because it feeds the _valueId attribute, the "empty"
    // class, the visible value and valueId. Its populator writes submitted input back under
    // "selectedTypeName".
    String value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) ((NewFieldSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("selectedTypeName")), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>) _bv;
        ((NewFieldSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("selectedTypeName", __bv.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectType"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectType"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "selectType"))));
    builderContext.append("\"");
    // The combobox widget is a div whose _valueId carries the selected type.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<String>toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled")) {
      builderContext.append(" disabled=\"true\"");
    };
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "selectType"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no type chosen the inner input gets the class "empty", for example class="" becomes
    // class="empty".
    if (value == null) {
      builderContext.append("empty");
    };
    builderContext.append("\" value=\"");
    // A null value renders as an empty string. Otherwise the identity renderer returns the type
    // string unchanged before escaping.
    builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String,String>() {
      public String invoke(String type) {
        return type;
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<String>toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The arrow anchor is a non-breaking space inside the combobox div, alongside the input
    // wrapper.
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Select type for the new custom field</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the outer div opened with the refresh id. Each increaseIndent above is matched by a
    // decreaseIndent so nesting stays balanced.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Stores the new flag and queues a refresh of this component, so the client re-renders both
   * inputs with or without disabled="true".
   */
  public void setDisabled(boolean value) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // If the thread already runs inside this executor's session, the work runs directly. Otherwise
    // prolog opens a session that is started here and closed in the finally block.
    if(session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if(useExecutor) {
      transactionExecutor.start();
    }
    getTemplateParameters().put("disabled", value);
      // addCommandResponseSafe queues the refresh response. The disabled flag must be set first so
      // the refresh renders the new state.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch(Throwable ex) {
      // With the executor's own transaction, the executor handles the failure and a
      // DoNothingException is thrown. Otherwise runtime exceptions propagate unchanged and checked
      // ones are wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a session this call opened through prolog, whether the body finished
      // or threw.
      if(useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Returns the raw "selectedTypeName" parameter, which is null when it is absent.
   */
  public String getSelectedType() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if(session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if(useExecutor) {
      transactionExecutor.start();
    }
    // Reading the value inside the transaction block keeps it under the same session handling as
    // the other accessors.
    return (String) getTemplateParameters().get("selectedTypeName");
    } catch(Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Returns "selectedName" with surrounding whitespace removed, for example "  Priority " becomes
   * "Priority". StringUtils.trim returns null for a null value.
   */
  public String getSelectedName() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if(session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if(useExecutor) {
      transactionExecutor.start();
    }
    return StringUtils.trim((String) getTemplateParameters().get("selectedName"));
    } catch(Throwable ex) {
      // The exception handling and the epilog below follow the same pattern as setDisabled.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Builds the JavaScript that fills the "selectType" combobox with every entry of the "types"
   * parameter. The Load event handler sends this script as an eval response.
   */
  public String getselectTypeData(final String prefix, final Integer skip) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if(session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if(useExecutor) {
      transactionExecutor.start();
    }
    // "types" is expected to hold strings. The cast is unchecked, so a different element type
    // fails only when the elements are iterated.
    final Iterable<String> records = (Iterable<String>) getTemplateParameters().get("types");
    final boolean remote = false;
    final int step = 20;
    // The page runs from 0 to the full count, so every record is emitted. For example, three types
    // give page(0, 3).
    int size = Sequence.<String>fromIterable(records).count();
    // The bounds are wrapped because the anonymous builder below can read only final variables.
    final Wrappers._int to = new Wrappers._int(size);
    final Wrappers._int from = new Wrappers._int(0);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String,String>() {
          public String invoke(String type) {
            return type;
          }
        };
        // A comma goes before every record except the first. Two types "A" and "B" give var a =
        // [{text: "A", ...},{text: "B", ...}];.
        for (String r : Sequence.<String>fromIterable(records).page(from.value, to.value)) {
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // The text is the type string itself. stringLiteral escapes it so it is safe inside the
          // double-quoted JavaScript string.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the string form produced by the "typeConvertManager" bean for the same
          // record.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").toString(r)));
          builderContext.append("\", empty: false}");
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Looks up the client-side widget by the "selectType" widget id and calls update(a) to
        // replace its option list with the array built above.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectType"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    // The returned script is produced inside the transaction, so reading the "types" records and
    // converting them share one session.
    return data;
    } catch(Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
