/*
 * Renders a default-value picker for a custom field and answers the picker's "Load" events with
 * JavaScript that fills its option list. The "multivalue" template parameter picks between a
 * multi-select combobox and a single-select combobox, both in renderTemplate and in the public
 * methods. Options come from the "fields" parameter and the preselection from "initialValues";
 * each option shows an entity's "name" property and carries an id produced by the
 * "typeConvertManager" bean. getSelectedValues and the two data methods share one session pattern:
 * they reuse the thread's store session when it belongs to the executor, and otherwise open one
 * with prolog/start and close it with epilog in a finally block.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DefaultFieldValueSelector_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller and parent component they pass on;
   * whichever one is missing is passed to the superclass as null.
   */
  public DefaultFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public DefaultFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public DefaultFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public DefaultFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without an explicit template name, the component registers under "DefaultFieldValueSelector".
   */
  public DefaultFieldValueSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultFieldValueSelector", templateParameters);
  }
  public DefaultFieldValueSelector_HtmlTemplateComponent() {
    super(null, null, "DefaultFieldValueSelector");
  }
  @Override
  protected void initEventHandlers() {
    // Reads the "prefix" and "skip" event parameters and hands them to the multi-select data
    // method; the returned script is queued as an eval response for the client to run.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("defaultValueMultiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = DefaultFieldValueSelector_HtmlTemplateComponent.this.getdefaultValueMultiSelectorData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        DefaultFieldValueSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Same flow as the multi-select handler, but for the single-select widget and its data method,
    // which emits a leading "No default value" entry.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("defaultValueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = DefaultFieldValueSelector_HtmlTemplateComponent.this.getdefaultValueSelectorData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        DefaultFieldValueSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }
  @Override
  protected void createExecutor() {
    // The three public methods consult this executor to decide whether the current thread session
    // can be reused or a new one must be opened.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter()  {
    // Missing entries are filled with false because later code casts "multivalue" to Boolean and
    // unboxes it, which would throw a NullPointerException on null; an explicit true is left
    // unchanged.
    if(getTemplateParameters().get("canBeEmpty")==null) {
      getTemplateParameters().put("canBeEmpty", false);
    }
    if(getTemplateParameters().get("multivalue")==null) {
      getTemplateParameters().put("multivalue", false);
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer div's id is the "id" request parameter if one is present, otherwise the labeled
    // input name of "selector"; it is also recorded as the element to refresh, and rendering stops
    // here when tryRenderHidden handles the component.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"));
    setRefreshElementId(id);
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Unboxes the Boolean that onEnter defaulted, so only one of the two fieldset variants is
    // written.
    if(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multivalue"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueMultiSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is resolved from the same "id" parameter and input name used for
      // the multi-select div, so clicking the label targets that div.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector")));
      builderContext.append("\">Default values</label>");
      builderContext.appendNewLine();
      // Registers the multi-select input under its posted parameter name with "initialValues" as
      // the starting value; the true flag marks it as multi-valued, and the returned collection is
      // what gets serialized into the markup below.
      Iterable<Entity> value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Iterable<Entity>>((Iterable<Entity>)((DefaultFieldValueSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("initialValues")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueMultiSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      // The current selection is converted to a string and HTML-escaped into _valueId; the same
      // string goes into the inner input's valueId so the client script sees it in both places.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      // The input name is the posted parameter name of the widget, so a submitted form delivers
      // the value under the name registerInputValue registered.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"))));
      builderContext.append("\" autocomplete=\"off\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The description text is fixed; only the singular wording differs from the single-select
      // branch.
      builderContext.append("<div class=\"jt-fieldset-descr\">Values that will be set in the field for new issues.</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector")));
      builderContext.append("\">Default value</label>");
      builderContext.appendNewLine();
      // Only the first element of "initialValues" is used as the single preselection, so a list
      // [A, B] preselects A; the false flag registers the input as single-valued.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(QueryOperations.<Entity>getFirst((Iterable<Entity>)((DefaultFieldValueSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("initialValues"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null selection marks the input with class "empty" and shows "No default value";
      // otherwise the class attribute is left empty and the entity's name is shown.
      if(EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // The anonymous function reads the entity's "name" property, falling back to null, and the
      // result is HTML-escaped before it is written into the value attribute.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "No default value":new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity field) {
          return PrimitiveAssociationSemantics.<String>get(field, "name", String.class, null);
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      // valueId carries the converted entity id, which is an empty string when nothing is
      // selected.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Value that will be set in the field for new issues.</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Returns the submitted selection; in single mode the one value is wrapped with singleton so
   * callers receive an Iterable in both modes.
   */
  public Iterable<Entity> getSelectedValues() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // When the thread already holds the executor's own session, the work runs inside it and no
    // start or epilog happens; otherwise prolog opens a session that this method must close.
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      if(((Boolean)getTemplateParameters().get("multivalue"))) {
        // In multi mode all posted values of the widget are converted to entities; the true
        // argument is passed along unchanged to getLabeledInputValues.
        return ControllerOperations.getLabeledInputValues(getWidget(ParameterUtil.getParameterString("defaultValueMultiSelector")).getWidgetId(), Entity.class, true);
      } else {
        return QueryOperations.<Entity>singleton(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("defaultValueSelector")).getWidgetId(), Entity.class));
      }
    } catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog was called in this method, so an inherited session is never
      // closed here.
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Produces a script of the form cr.findGlobal(widgetId, []).update([...]) listing every entity
   * in "fields", each marked checked when it appears in the current selection.
   */
  public String getdefaultValueMultiSelectorData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      // ContentBuilder renders the closure into a string; this component is passed so that the
      // builder's current template component resolves widget and input names.
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueMultiSelector"))));
          builderContext.append("\", []).update([");
          // The first flag puts a comma before every entry except the first; for fields A
          // (selected) and B the list reads {checked: true, text: "A", id: "…"},{checked: false,
          // text: "B", id: "…"}.
          boolean first = true;
          // The current selection is registered the same way as in renderTemplate and turned into
          // a sequence so that contains can test each field against it.
          Iterable<Entity> checkedItems = InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Iterable<Entity>>((Iterable<Entity>)DefaultFieldValueSelector_HtmlTemplateComponent.this.getTemplateParameters().get("initialValues")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true), true));
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity field) {
              return PrimitiveAssociationSemantics.<String>get(field, "name", String.class, null);
            }
          };
          // Iterates the whole "fields" parameter without paging, so a field that is selected but
          // not in "fields" never appears in the list.
          for(Entity r : Sequence.<Entity>fromIterable(((Iterable<Entity>)DefaultFieldValueSelector_HtmlTemplateComponent.this.getTemplateParameters().get("fields")))) {
            String v = renderer.invoke(r);
            if(!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{checked: ");
            // Membership is tested with QueryOperations.contains against the registered selection,
            // and the result is written as a JavaScript true or false.
            builderContext.append(Boolean.toString(QueryOperations.<Entity>contains(checkedItems, r)));
            builderContext.append(", text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
            builderContext.append("\", id: \"");
            // Text and id pass through stringLiteral so that quotes in names or ids stay inside
            // the JavaScript string literals.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\"}");
          }
          // The array closes with "]);" after the loop, which keeps the output valid even when
          // "fields" is empty: update([]).
          builderContext.append("]);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Produces a script that builds an array a, starting with a "No default value" entry, and then
   * calls update(a) on the single-select widget found by its id.
   */
  public String getdefaultValueSelectorData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      // The options come straight from the "fields" parameter, and its size bounds the window
      // taken below.
      final Iterable<Entity> records = (Iterable<Entity>)getTemplateParameters().get("fields");
      final boolean remote = false;
      final int step = 20;
      // from starts at 0 and to at the size, so skip/take yields every record; with 45 fields this
      // is skip 0 and take 45.
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = "No default value";
          // emptyValue is a non-empty constant, so this branch runs and the first entry has id "",
          // empty: true and styleClass "empty"; first becomes false so every field entry is
          // preceded by a comma.
          if(StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity field) {
              return PrimitiveAssociationSemantics.<String>get(field, "name", String.class, null);
            }
          };
          // Takes to.value minus from.value records after skipping from.value, which here is the
          // whole collection.
          for(Entity r : Sequence.<Entity>fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if(!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // The visible text is the entity's "name" property, escaped as a JavaScript string
            // literal; a null name is passed to stringLiteral as is.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            // Each field entry is flagged empty: false so the client can tell it apart from the
            // leading "No default value" entry.
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The widget id is looked up from this component's "defaultValueSelector" widget so the
          // script updates the combobox that renderTemplate wrote.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueSelector"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      // The finished script is returned to the Load handler, which sends it as an eval response.
      return data;
    } catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // As in the other methods, epilog closes only a session that this method opened with prolog.
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }
}
