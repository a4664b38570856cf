/*
 * Renders the settings fragment where a default value is chosen for a user custom field, and
 * serves the option lists its comboboxes request. The "multivalue" template parameter selects one
 * of two layouts: a multi-select combobox seeded with every entry of "initialValues", or a
 * single-select combobox seeded with its first entry. onEnter defaults "canBeEmpty" and
 * "multivalue" to false. renderTemplate writes the HTML. Each combobox's "Load" event calls its
 * data method, which turns the "users" parameter into a JavaScript snippet the client evaluates.
 * getSelectedValues reads the posted choice back as entities. It and both data methods reuse the
 * thread's store session when it is the executor's own, and otherwise open and close one around
 * their work.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Constructors that take no template name use "DefaultUserFieldValueSelector". Constructors
 * without a controller or parent pass null for it to TemplateComponent.
 */
public class DefaultUserFieldValueSelector_HtmlTemplateComponent  extends TemplateComponent {
  public DefaultUserFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultUserFieldValueSelector", templateParameters);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent() {
    super(null, null, "DefaultUserFieldValueSelector");
  }

  @Override
  protected void initEventHandlers() {
    // The multi-select widget's Load event passes its "prefix" and "skip" event parameters to
    // getdefaultValueMultiSelectorData. The returned script goes back as an eval response, so the
    // client runs it and refills the combobox.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("defaultValueMultiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getdefaultValueMultiSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // The single-select widget gets the same wiring, using getdefaultValueSelectorData to build
    // the script.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("defaultValueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getdefaultValueSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // The three public methods below consult this executor. They call prolog/start/epilog on it
    // only when the current thread has no session or has a different one.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // renderTemplate, getSelectedValues and the data methods unbox these parameters with a
    // (Boolean) cast. Without these defaults, a missing "canBeEmpty" or "multivalue" would throw a
    // NullPointerException there.
    if (getTemplateParameters().get("canBeEmpty") == null) {
      getTemplateParameters().put("canBeEmpty", false);
    }
    if (getTemplateParameters().get("multivalue") == null) {
      getTemplateParameters().put("multivalue", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil with "id" and the labeled input name of
    // "userSelector". It is recorded as the refresh element id before the hidden check, so it is
    // set whether or not the full markup is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, no markup is appended at all, not even the outer div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      // The outer div's cn attribute carries the ref path of "userSelector", and its id is passed
      // through checkId and HTML-escaped. Every nested element below repeats this cn/id pattern
      // with its own widget name.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // This is a hard cast of the parameter that onEnter defaulted. A non-Boolean value here
      // throws ClassCastException.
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
            // The label's for attribute is resolved the same way as the selector's id. This ties
            // the label to the combobox div rendered just after it.
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector")));
            builderContext.append("\">Default values</label>");
            builderContext.appendNewLine();
            // Registers the multi-select input under its labeled name with the whole
            // "initialValues" iterable as its starting value and the trailing flag true. The
            // single-select branch passes false. The returned Iterable is what gets serialized
            // into both the div's _valueId and the input's valueId.
            final Iterable<Entity> value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Iterable<Entity>>((Iterable<Entity>) ((DefaultUserFieldValueSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("initialValues")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true, new Object[]{}), true);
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
              builderContext.append(" class=\"combobox\" _valueId=\"");
              // TypeConverterUtil turns the value, an entity sequence here, into the id string the
              // client widget reads. HtmlStringUtil.html escapes it for use inside the attribute
              // quotes.
              builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
              builderContext.append("\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<div class=\"inputWrapper\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<input name=\"");
                // The input's name uses the same labeled input name passed to registerInputValue
                // above, so the posted field matches the registered input.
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
                // The arrow anchor follows the input wrapper inside the combobox div. It is
                // emitted identically in both branches.
                builderContext.append("<a class=\"arrow\">&nbsp;</a>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">Values that will be set in the field for new issues.</div>");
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
            builderContext.append("\">Default value</label>");
            builderContext.appendNewLine();
            // The single-select branch registers only the first element of "initialValues", taken
            // via QueryOperations.getFirst, and passes false as the trailing flag. For
            // initialValues [alice, bob], only alice is shown.
            final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(QueryOperations.getFirst(((Iterable<Entity>) ((DefaultUserFieldValueSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("initialValues")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"), true, new Object[]{}), false);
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
              builderContext.append(" class=\"combobox\" _valueId=\"");
              builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
              builderContext.append("\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<div class=\"inputWrapper\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<input name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"))));
                builderContext.append("\" autocomplete=\"off\" class=\"");
                // With no value, the input gets class "empty". Otherwise the class attribute is
                // written empty, as class="".
                if (EntityOperations.equals(value, null)) {
                  builderContext.append("empty");
                }
                builderContext.append("\" value=\"");
                // The visible text is chosen in three cases. A null value with canBeEmpty true
                // shows "No default value". A null value with canBeEmpty false passes null to
                // HtmlStringUtil.html. Any other value is looked up as a "User" persistent
                // instance and shown via getVisibleNameWithLogin.
                builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? 
                  ((Boolean) ((DefaultUserFieldValueSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("canBeEmpty")) ?
                    "No default value":
                  null
                 :
                  new _FunctionTypes._return_P1_E0<String, Entity>() {
                    public String invoke(Entity it) {
                      return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLogin(it);
                    }
                  }.invoke(value)));
                builderContext.append("\" valueId=\"");
                // valueId carries the converted id of the single entity, so the client knows which
                // user the displayed text stands for.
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
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            // This description is singular, matching the single-value layout; the multi-value
            // branch uses the plural wording.
            builderContext.append("<div class=\"jt-fieldset-descr\">Value that will be set in the field for new issues.</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    }
    // Closes the outer userSelector div. The indent decrease balances the increase made after its
    // opening tag, whichever branch ran.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the posted default selection as entities. In multi-value mode it returns every value
   * posted for the multi-select widget. In single-value mode it wraps the single posted value in a
   * one-element sequence via QueryOperations.singleton.
   */
  public Iterable<Entity> getSelectedValues() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // useExec is true when the thread has no session, or has one other than the executor's. In
    // that case prolog supplies a session, start is called, and epilog in the finally block closes
    // it even when reading fails.
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The widget is looked up through ParameterUtil.getParameterString with the widget name, and
      // its widget id is what ControllerOperations uses to find the labeled input values.
      if ((Boolean) getTemplateParameters().get("multivalue")) {
        return ControllerOperations.getLabeledInputValues(this.getWidget(ParameterUtil.getParameterString("defaultValueMultiSelector")).getWidgetId(), Entity.class, true);
      } else {
        return QueryOperations.singleton(ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("defaultValueSelector")).getWidgetId(), Entity.class));
      }
    } catch (Throwable ex) {
      // When this method opened the session, the executor handles the failure and
      // DoNothingException is thrown instead. Otherwise the exception propagates to the caller's
      // transaction, with checked exceptions wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
    finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds a script of the form cr.findGlobal("<widget id>", []).update([...]); with one entry per
   * user in "users", in their order. Each entry has checked, text and id fields. prefix and skip
   * are accepted from the Load event handler. The transaction and exception handling match
   * getSelectedValues.
   */
  public String getdefaultValueMultiSelectorData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // ContentBuilder.toString runs the closure against a fresh builder context and returns the
      // accumulated text. That text is the script the Load handler sends back.
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>(){
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueMultiSelector"))));
            builderContext.append("\", []).update([");
            // The first flag puts a comma before every entry except the first, so the array
            // literal stays valid JavaScript. With users [alice, bob] and only bob selected, the
            // output is update([{checked: false, text: "...", id: "..."},{checked: true, ...}]).
            boolean first = true;
            // The values are registered with the same input name, initial "initialValues" and flag
            // true as in renderTemplate. The list therefore marks the same users that the rendered
            // combobox was seeded with.
            final Iterable<Entity> checkedItems = InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Iterable<Entity>>((Iterable<Entity>) getTemplateParameters().get("initialValues")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true, new Object[]{}), true));
            // Each entry's text is the user's visible name with login, the same format the
            // single-select input shows.
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity it) {
                return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLogin(it);
              }
            };
            for (Entity r : Sequence.fromIterable(((Iterable<Entity>) getTemplateParameters().get("users")))) {
              String v = renderer.invoke(r);
              if (first == false) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{checked: ");
              // An entry is checked when the user occurs in checkedItems, as tested by
              // QueryOperations.contains.
              builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
              builderContext.append(", text: \"");
              // stringLiteral escapes the name so quotes or backslashes in it cannot break out of
              // the JavaScript string.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id is produced by the "typeConvertManager" bean fetched from ServiceLocator
              // for each user. The client sends this string back as the chosen value.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
    finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds a script that fills a variable a with the options and then calls update(a) on the
   * single-select widget. The optional empty option comes first, then one entry per user. The
   * transaction and exception handling match getSelectedValues.
   */
  public String getdefaultValueSelectorData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Iterable<Entity> records = (Iterable<Entity>) getTemplateParameters().get("users");
      boolean remote = false;
      int step = 20;
      // The window spans from 0 to the full size of "users". skip(records, 0) followed by
      // take(records, size - 0) yields every user. For 45 users, all 45 entries are written.
      int size = QueryOperations.getSize(records);
      // Wrappers._int holds the bounds in mutable boxes so the anonymous closure below can read
      // them. A Java inner class can only capture effectively final locals.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>(){
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var a = [");
            boolean first = true;
            // emptyValue is null unless canBeEmpty is true. StringUtils.isNotEmpty treats null as
            // empty, so the "No default value" entry is only added when empty values are allowed.
            final String emptyValue = ((Boolean) getTemplateParameters().get("canBeEmpty")) ?
              "No default value"
             :
              null;
            if (StringUtils.isNotEmpty(emptyValue)) {
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
              // The empty entry has id "" and empty: true. Setting first to false makes the first
              // user entry get a leading comma after it.
              builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
              first = false;
            }
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity it) {
                return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLogin(it);
              }
            };
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
              if (first == false) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              // User entries are marked empty: false, which distinguishes them from the
              // placeholder entry.
              builderContext.append("\", empty: false}");
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueSelector"))));
            // The array is passed to the widget's update by variable name. The widget id comes
            // from the "defaultValueSelector" widget of the current template component.
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
    finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
