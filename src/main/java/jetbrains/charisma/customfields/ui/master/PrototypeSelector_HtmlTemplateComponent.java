/*
 * Renders a combobox for choosing a custom field prototype and keeps the chosen entity in
 * selectedPrototype. onEnter fills in defaults and seeds the choice from the "initialField"
 * parameter. renderTemplate emits the label and the combobox markup, and binds the posted value
 * back into selectedPrototype. When the client widget fires its Load event, getselectPrototypeData
 * runs a query and returns JavaScript that pushes a list of {text, id} items into that widget. The
 * public methods run their bodies through the executor made in createExecutor, joining the
 * thread's current session when it matches.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrototypeSelector_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The current choice. It is null when nothing is chosen or when initialField was a new entity.
   * onEnter sets it, and the ValuePopulator in renderTemplate overwrites it when the form is
   * posted back.
   */
  private Entity selectedPrototype;
  public PrototypeSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public PrototypeSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public PrototypeSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public PrototypeSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no name passed, the template name defaults to "PrototypeSelector".
   */
  public PrototypeSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrototypeSelector", templateParameters);
  }
  public PrototypeSelector_HtmlTemplateComponent() {
    super(null, null, "PrototypeSelector");
  }
  /**
   * Wires the Load event of the "selectPrototype" widget. The handler reads the "prefix" string
   * and "skip" integer event parameters and passes them to getselectPrototypeData. It then sends
   * the returned script back as an eval response, so the client runs it.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("selectPrototype").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = PrototypeSelector_HtmlTemplateComponent.this.getselectPrototypeData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        PrototypeSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }
  /**
   * setDisabled, getSelectedPrototype and getselectPrototypeData all read this executor to decide
   * whether to open their own transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  protected void onEnter() {
    // The default is needed because renderTemplate casts this parameter to Boolean and unboxes it.
    // A missing key would give a NullPointerException there.
    if (this.getTemplateParameters().get("disabled") == null) {
      this.getTemplateParameters().put("disabled", false);
    }
    // A new, not yet saved initialField is not taken as a selection, so the combobox starts empty
    // in that case.
    this.selectedPrototype = (!(EntityOperations.isNew((Entity)this.getTemplateParameters().get("initialField"))) ? (Entity)this.getTemplateParameters().get("initialField") : null);
  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" template parameter, or else the labeled name of "selectInput", becomes the id of
    // the outer div. It is also registered as the refresh element, so HtmlTemplate.refresh
    // replaces this whole block.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectInput"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, none of the markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectInput"))));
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectPrototypeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototypeLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Points the label at the combobox div, whose id is derived from "selectPrototype" in the same
    // way.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototype")));
    builderContext.append("\">Select custom field</label>");
    builderContext.appendNewLine();
    // Registers the current selection under the posted parameter name for "selectPrototype". The
    // value returned here drives _valueId, the "empty" class and the visible text below. On
    // submission the populator converts the posted parameter to an Entity and stores it in
    // selectedPrototype of the component found through the provider.
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Entity>create(((PrototypeSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).selectedPrototype, new ValuePopulator() {
      public void populate(final BoundValue boundValue, ITemplateComponentProvider componentProvider) {
        BoundValue<Entity> typedBoundValue = (BoundValue<Entity>)boundValue;
        ((PrototypeSelector_HtmlTemplateComponent)componentProvider.getCurrentTemplateComponent()).selectedPrototype = typedBoundValue.getParameterValue(Entity.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototype"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectPrototype"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototype"))));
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
    builderContext.append("<input");
    // This relies on onEnter having stored a non-null Boolean for "disabled".
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled")) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototype"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // Only an empty selection gets the "empty" class. Otherwise the class attribute is left blank.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // With no selection the input shows "". Otherwise it shows the prototype's "name" property,
    // escaped for HTML.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity prototype) {
        return (String)PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    // valueId carries the same converted id as _valueId on the enclosing div.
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
    // The closing tags unwind in reverse order: inputWrapper, combobox div, jt-fieldset-pair, then
    // the outer div. Each close is paired with a decreaseIndent.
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
  public void setDisabled(final boolean value) {
    // When the thread already holds the executor's session, the body runs inside it directly.
    // Otherwise prolog opens a session and start begins it, and epilog in finally closes it on
    // every path.
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      this.getTemplateParameters().put("disabled", value);
      // After the parameter changes, the component is re-rendered so the disabled attribute on the
      // input reflects the new value.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      // If this call opened the transaction, the executor handles the failure and
      // DoNothingException is thrown. If it joined an existing one, RuntimeExceptions pass through
      // unchanged and any other Throwable is wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Reads selectedPrototype under the same transaction pattern as setDisabled. It returns null
   * when nothing is selected.
   */
  public Entity getSelectedPrototype() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return this.selectedPrototype;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Builds the script that fills the client combobox. It reads the "project" template parameter,
   * so that parameter must be set before the Load event fires. The prefix and skip arguments are
   * accepted as given.
   */
  public String getselectPrototypeData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // prototypes not yet used by any field of the project
      final Iterable<Entity> records = QueryOperations.exclude(QueryOperations.queryGetAll("CustomFieldPrototype"), QueryOperations.selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany((Entity)this.getTemplateParameters().get("project"), "fields")), "prototype"));
      boolean remote = false;
      int step = 20;
      // With from at 0 and to at size, skip(records, 0) followed by take(size) yields every
      // matching record. For example, 45 unused prototypes produce a single array of 45 items.
      int size = QueryOperations.getSize(records);
      // The bounds are wrapped in mutable holders because the anonymous builder below can only
      // capture final locals.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          // The flag puts a comma before every item except the first. Two records give "var a =
          // [{...},{...}];", and no records give "var a = [];".
          boolean first = true;
          // The renderer supplies each item's text from the prototype's "name" property, as the
          // input's value does in renderTemplate.
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity prototype) {
              return (String)PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Both text and id pass through stringLiteral before they are placed inside double
            // quotes in the generated script.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The item id is the entity converted to a string by the "typeConvertManager" bean,
            // looked up anew for each record.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The generated script finds the client object registered under the "selectPrototype"
          // widget id and calls update with the array built above.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectPrototype"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      // The script is returned as a string. initEventHandlers sends it back as an eval response.
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // Same exception handling as in setDisabled.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
