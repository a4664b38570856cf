/*
 * Renders a bundle picker: an outer div, a "Select bundle" label, and a combobox whose text input
 * shows the selected bundle's name and carries its converted id. The selected bundle lives in the
 * "bundle" template parameter. A value populator writes a posted value back into that parameter,
 * and getSelectedBundle reads it. The "disabled" parameter gets a default on entry, is read while
 * rendering, and is changed by setDisabled, which also queues a refresh. When the picker fires its
 * Load event, the handler builds a JavaScript snippet that lists the bundles from the
 * "fieldBundles" parameter and sends it back to be evaluated.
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class BundleSelector_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  // constructors
  public BundleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController) null, parentTemplateComponent, templateName);
  }

  public BundleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent) null, templateName, templateParameters);
  }

  public BundleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither a controller nor a parent, the template name is fixed to "BundleSelector". The
   * other constructors take the name from the caller.
   */
  public BundleSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "BundleSelector", templateParameters);
  }

  public BundleSelector_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "BundleSelector");
  }

  protected void initEventHandlers() {
    // events handlers
    final jetbrains.charisma.customfields.complex.common.BundleSelector_HtmlTemplateComponent itc = this;
    // The handler is keyed to the Load event name of the "existingBundle" widget. It reads
    // "prefix" and "skip" from the event parameters as String and Integer and hands them to
    // getexistingBundleData.
    addEventHandler(new TemplateEventHandler(getWidget("existingBundle").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String data = itc.getexistingBundleData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));

        // The generated script goes back as an eval response, so the client runs it to fill the
        // combobox list.
        itc.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void createExecutor() {
    // create executor
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // init default template parameter values
    if (getTemplateParameters().get("disabled") == null) {
      getTemplateParameters().put("disabled", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // set refresh element id
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(("fbs")));

    setRefreshElementId(id);
    // try render hidden elements
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // start building content

    // template tag
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(("fbs")));
    builderContext.append("\"");

    // add parameters
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(("fbs")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // tag
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // label template tag

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(("existingBundleLabel")));
    builderContext.append("\"");

    // add parameters
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(("existingBundleLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same parameter lookup as the picker, so it points at the
    // picker element.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(("existingBundle"))));
    builderContext.append("\">Select bundle</label>");
    builderContext.appendNewLine();
    // Binds the current "bundle" parameter to the posted input named after "existingBundle". When
    // a value is posted, the populator converts it to an Entity and stores it back under "bundle".
    // The returned value is the one rendered below as the current selection.
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Entity>create((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;

        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("bundle", typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(("existingBundle")), true), false);
    // comboboxpicker template tag
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(("existingBundle")));
    builderContext.append("\"");

    // add parameters
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(("existingBundle")))));
    builderContext.append("\"");
    // The container's _valueId holds the string form of the selected entity, and the input below
    // repeats it as valueId.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Entity>toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    // Unboxing the cast Boolean depends on onEnter having put a non-null default under "disabled".
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled")) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(("existingBundle")))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no bundle selected, the input gets class "empty" and an empty value. Otherwise the
    // value is the bundle's "name" property, HTML-escaped.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity bundle) {
        return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Entity>toString(value)));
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

    // end building content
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
    // wrap method to execute with appropriate transaction
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;

    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // body

      getTemplateParameters().put("disabled", value);
      // After the flag is stored, a refresh of this whole component is queued as a command
      // response, so the client re-renders the input with or without disabled.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the exception and a
      // DoNothingException is thrown in its place. Otherwise runtime exceptions pass through
      // unchanged and checked ones are wrapped in a RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs after both success and failure, closing the session that prolog opened in this
      // call.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns whatever is stored under "bundle": either the initial parameter or the Entity the
   * populator wrote after a post. It returns null when the parameter holds no bundle.
   */
  public Entity getSelectedBundle() {
    // wrap method to execute with appropriate transaction
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;

    // Same ownership check as in setDisabled. A call made from inside the component's own
    // transaction does not open a second one.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // body

      return (Entity) getTemplateParameters().get("bundle");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds a script that fills the client combobox. It runs inside the same kind of
   * owned-or-inherited transaction as the other public methods.
   */
  public String getexistingBundleData(final String prefix, final Integer skip) {
    // wrap method to execute with appropriate transaction
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;

    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // method start
      final Iterable<Entity> records = (Iterable<Entity>) getTemplateParameters().get("fieldBundles");

      final boolean remote = false;

      final int step = 20;

      // The window covers every record: from is 0 and to is the size. For example, with 45 bundles
      // the code skips 0 and takes 45 - 0 = 45, so all 45 go into one array.
      final int size = QueryOperations.getSize(records);

      // The bounds are held in Wrappers._int so that the anonymous builder below can read them.
      final Wrappers._int to = new Wrappers._int(size);

      final Wrappers._int from = new Wrappers._int(0);

      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          // f marks the first element, so commas go only between entries. Three bundles render as
          // {…},{…},{…} with no leading or trailing comma.
          boolean f = true;
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity bundle) {
              return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
            }
          };
          // take and skip are applied to the query from "fieldBundles". A null or empty sequence
          // yields "var a = [];" as long as the size and paging calls accept it.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(f)) {
              builderContext.append(",");
            } else {
              f = false;
            }
            builderContext.append("{text: \"");
            // text is the bundle's name and id is the entity converted by the "typeConvertManager"
            // bean. Both are escaped as string literals because they sit inside double quotes in
            // the script.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The script looks up the client widget by the id of the "existingBundle" widget and
          // passes the array to its update call. Two bundles give a line such as: var a = [{text:
          // "A", id: "…", empty: false},{…}]; cr.findGlobal("…", []).update(a);
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "existingBundle"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      // The script text is returned to the Load handler, which sends it as an eval response.
      return data;
    } catch (Throwable ex) {
      // Failures are handled the same way as in setDisabled. An owned transaction turns them into
      // a DoNothingException, so the handler adds no response.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
