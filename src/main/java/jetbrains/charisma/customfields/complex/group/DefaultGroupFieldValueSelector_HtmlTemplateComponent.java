/*
 * Renders an HTML panel for picking default user groups, either as one multi-value combobox or as
 * one single-value combobox, and answers each combobox's Load event with JavaScript that fills its
 * list. onEnter fills in missing flags before rendering. renderTemplate reads "initialValues" and
 * registers it as the chosen selector's input value. The two data methods read every "UserGroup"
 * entity and emit a cr.findGlobal(...).update(...) script. getSelectedValues reads the posted
 * choice back. getSelectedValues and both data methods run inside the executor's transaction: they
 * reuse the thread's session when it is the executor's own, and otherwise open and close one
 * themselves.
 */
package jetbrains.charisma.customfields.complex.group;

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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose template name is "DefaultGroupFieldValueSelector" when built with no
 * explicit name; the "multivalue" template parameter picks which of its two widgets is rendered
 * and read.
 */
public class DefaultGroupFieldValueSelector_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child constructor: no action controller is given, so the parent component supplies the
   * context.
   */
  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Top-level constructors such as this one fix the template name, so callers only pass
   * parameters.
   */
  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultGroupFieldValueSelector", templateParameters);
  }

  public DefaultGroupFieldValueSelector_HtmlTemplateComponent() {
    super(null, null, "DefaultGroupFieldValueSelector");
  }

  /**
   * Registers one handler per widget Load event. Each reads the "prefix" and "skip" event
   * parameters, builds a script string with the matching data method and sends it back as an eval
   * response, so the browser runs the script and refreshes the combobox list.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("defaultValueMultiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getdefaultValueMultiSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("defaultValueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getdefaultValueSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * The executor set here is the one getSelectedValues and both data methods copy into txExecutor
   * for their transaction handling.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Puts false into "canBeEmpty" and "multivalue" only when they are absent, so a caller's
   * explicit value is kept. renderTemplate and getSelectedValues cast "multivalue" to Boolean and
   * unbox it, so a missing entry would raise a NullPointerException there without this default.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("canBeEmpty") == null) {
      getTemplateParameters().put("canBeEmpty", false);
    }
    if (getTemplateParameters().get("multivalue") == null) {
      getTemplateParameters().put("multivalue", false);
    }
  }

  /**
   * Writes an outer jt-panel div holding one label, combobox and description group. The combobox
   * is multi-value when "multivalue" is true and single-value otherwise.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, falling back to the labeled input name
    // "dgfvs". It is also set as the refresh element id, so a refresh targets this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dgfvs"));
    setRefreshElementId(id);

    // When tryRenderHidden reports that it handled rendering, none of the visible markup is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dgfvs"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dgfvs"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-panel\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Only one branch is rendered, so the page holds either defaultValueMultiSelector or
      // defaultValueSelector, never both. getSelectedValues reads whichever the same flag selects.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multivalue")) {
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair\"");

          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          {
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
            // Points the label at the selector through the "id" parameter, with the selector's
            // labeled input name as the fallback.
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector")));
            builderContext.append("\"");

            builderContext.append(">");

            builderContext.append("Default values");
            builderContext.append("</label>");
            builderContext.appendNewLine();
          }
          // Wraps the whole "initialValues" iterable as the input value under the selector's
          // posted parameter name. The trailing true marks it as multi-valued. The returned value
          // feeds both the combobox's _valueId and the inner input's valueId.
          Iterable<Entity> value = (Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue((new InputValue<Iterable<Entity>>(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValues")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true), true);
          {
            builderContext.appendIndent();
            builderContext.append("<div");

            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueMultiSelector"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"))));
            builderContext.append("\"");

            builderContext.append(" class=\"combobox\"");

            builderContext.append(" _valueId=\"");
            // The selection is written as a string through TypeConverterUtil and HTML-escaped so
            // it can sit inside a quoted attribute.
            builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Iterable<Entity>>toString(value)));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"inputWrapper\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();

              {
                builderContext.appendIndent();
                // The multi-value input carries only a name and a valueId. Unlike the single-value
                // branch, it has no value text or "empty" class.
                builderContext.append("<input name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"))));
                builderContext.append("\" autocomplete=\"off\" valueId=\"");
                builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Iterable<Entity>>toString(value)));
                builderContext.append("\"");

                builderContext.append("/>");
                builderContext.appendNewLine();
              }

              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
            {
              builderContext.appendIndent();
              // The arrow anchor holds only a non-breaking space, so it has content to display.
              builderContext.append("<a class=\"arrow\">");
              builderContext.append("&nbsp;");
              builderContext.append("</a>");
              builderContext.appendNewLine();
            }

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }

          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.append("Values, that will be set in the field for new issues.");
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      } else {
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair\"");

          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          {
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
            builderContext.append("\"");

            builderContext.append(">");

            builderContext.append("Default value");
            builderContext.append("</label>");
            builderContext.appendNewLine();
          }
          // The single-value selector starts from the first entity of "initialValues", taken with
          // QueryOperations.getFirst. The trailing false registers it as a single value, unlike
          // the multi branch.
          Entity value = builderContext.getCurrentTemplateComponent().registerInputValue((new InputValue<Entity>(QueryOperations.getFirst(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValues"))))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"), true), false);
          {
            builderContext.appendIndent();
            builderContext.append("<div");

            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueSelector"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"))));
            builderContext.append("\"");

            builderContext.append(" class=\"combobox\"");

            builderContext.append(" _valueId=\"");
            builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Entity>toString(value)));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"inputWrapper\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();

              {
                builderContext.appendIndent();
                builderContext.append("<input name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"))));
                builderContext.append("\" autocomplete=\"off\"");

                builderContext.append(" class=\"");
                // Adds the "empty" class only when no group is selected. A selected group leaves
                // the class attribute as an empty string.
                if (EntityOperations.equals(value, null)) {
                  builderContext.append("empty");
                }
                builderContext.append("\"");

                builderContext.append(" value=\"");
                // When no group is selected the visible text is "". Otherwise it is the group's
                // "name" read through the same PrimitiveAssociationSemantics call the data methods
                // use for their list text, so the initial text matches a list entry.
                builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
                  public String invoke(Entity group) {
                    return PrimitiveAssociationSemantics.<String>get(group, "name", String.class, "All Users");
                  }
                }.invoke(value)));
                builderContext.append("\"");

                builderContext.append(" valueId=\"");
                builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Entity>toString(value)));
                builderContext.append("\"");

                builderContext.append("/>");
                builderContext.appendNewLine();
              }

              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
            {
              builderContext.appendIndent();
              builderContext.append("<a class=\"arrow\">");
              builderContext.append("&nbsp;");
              builderContext.append("</a>");
              builderContext.appendNewLine();
            }

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }

          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.append("Values, that will be set in the field for new issues.");
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }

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
   * Returns the posted selection as an Iterable in both modes. The multi-value widget yields all
   * its labeled input values, while the single-value widget's one entity is wrapped with
   * QueryOperations.singleton, so callers handle one shape.
   */
  public Iterable<Entity> getSelectedValues() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere;

    // Reuses the running transaction only when the thread's session is the executor's own.
    // Otherwise prolog opens a session, startedHere records that this method owns it, and the
    // finally block closes it with epilog.
    if (txSession != null && txSession == txExecutor.getSession()) {
      startedHere = false;
    } else {
      txSession = txExecutor.prolog();
      startedHere = true;
    }
    try {
      if (startedHere) {
        txExecutor.start();
      }

      if ((Boolean) getTemplateParameters().get("multivalue")) {
        // The widget is looked up by the "defaultValueMultiSelector" parameter name and read by
        // its widget id, matching the name used when rendering.
        return ControllerOperations.<Entity>getLabeledInputValues(getWidget(ParameterUtil.getParameterString("defaultValueMultiSelector")).getWidgetId(), Entity.class, true);
      } else {
        return QueryOperations.singleton(ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("defaultValueSelector")).getWidgetId(), Entity.class));
      }
    } catch (Throwable ex) {
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // Closes the session only if this call opened it, so an outer transaction stays open.
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds one script line that updates the multi-value combobox with every UserGroup, each marked
   * checked or unchecked. For groups A and B with only B selected it yields cr.findGlobal("<widget
   * id>", []).update([{checked: false, text: "A", id: "<A id>"},{checked: true, text: "B", id: "<B
   * id>"}]); and the Load handler sends it to the browser for evaluation.
   */
  public String getdefaultValueMultiSelectorData(String prefix, Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere;
    if (txSession != null && txSession == txExecutor.getSession()) {
      startedHere = false;
    } else {
      txSession = txExecutor.prolog();
      startedHere = true;
    }
    try {
      if (startedHere) {
        txExecutor.start();
      }

      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          {
            builderContext.append("cr.findGlobal(\"");
            // The widget id is escaped as a JavaScript string literal because it sits inside
            // double quotes in the script.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueMultiSelector"))));
            builderContext.append("\", []).update([");
          }

          // first suppresses the comma before the first object, so the array literal has no
          // leading comma and an empty group list gives update([]).
          boolean first = true;
          // Registers the input value the same way renderTemplate does, then turns it into a
          // sequence. The checked flags therefore follow the same value that the rendered _valueId
          // shows.
          final Iterable<Entity> checkedItems = InputUtil.<Entity>toSequence(builderContext.getCurrentTemplateComponent().registerInputValue((new InputValue<Iterable<Entity>>((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValues"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true), true));
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity group) {
              return PrimitiveAssociationSemantics.<String>get(group, "name", String.class, "All Users");
            }
          };

          // Reads every UserGroup with no paging, so the script grows with the number of groups.
          for (Entity r : Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("UserGroup"))) {
            final String v = renderer.invoke(r);
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            {
              builderContext.append("{checked: ");
              // contains tests each group against the registered selection, which sets the group's
              // checked flag.
              builderContext.append(Boolean.toString(QueryOperations.<Entity>contains(checkedItems, r)));
              builderContext.append(", text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id field is the group converted to a string by the "typeConvertManager" bean,
              // escaped for a JavaScript string.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
              builderContext.append("\"}");
            }
          }

          builderContext.append("]);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;

    } catch (Throwable ex) {
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }

    } finally {
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds a script that first declares an array a of every UserGroup as {text, id, empty: false}
   * objects and then calls cr.findGlobal("<widget id>", []).update(a) on the single-value
   * combobox. It uses the same transaction and exception handling as getSelectedValues.
   */
  public String getdefaultValueSelectorData(String prefix, Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere;
    if (txSession != null && txSession == txExecutor.getSession()) {
      startedHere = false;
    } else {
      txSession = txExecutor.prolog();
      startedHere = true;
    }
    try {
      if (startedHere) {
        txExecutor.start();
      }

      final Iterable<Entity> records = QueryOperations.<Entity>queryGetAll("UserGroup");
      boolean remote = false;
      int step = 20;
      // from starts at 0 and to at the full size, so the window covers every group. For 3 groups,
      // skip(records, 0) then take 3 - 0 = 3 emits all three.
      int size = QueryOperations.getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);

      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          {
            builderContext.append("var a = [");
          }

          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity group) {
              return PrimitiveAssociationSemantics.<String>get(group, "name", String.class, "All Users");
            }
          };

          // Emits only the slice from from.value up to to.value, reading the same records query
          // whose size was measured above.
          for (Entity r : Sequence.fromIterable(QueryOperations.<Entity>take(QueryOperations.<Entity>skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            {
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
              // Every entry is marked empty: false, because each one comes from an existing group.
              builderContext.append("\", empty: false}");
            }
          }

          // Closes the array literal before the update call, so update(a) receives the complete
          // array.
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          {
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueSelector"))));
            // Passes a to the single-value widget's update. The statement's semicolon is added
            // after this block.
            builderContext.append("\", []).update(a)");
          }

          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;

    } catch (Throwable ex) {
      // A failure in a transaction opened here goes to the executor and is replaced by a
      // DoNothingException. Otherwise RuntimeExceptions pass through and other throwables are
      // wrapped.
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }

    } finally {
      // The epilog runs only for a session this call opened, leaving an inherited transaction to
      // its owner.
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
