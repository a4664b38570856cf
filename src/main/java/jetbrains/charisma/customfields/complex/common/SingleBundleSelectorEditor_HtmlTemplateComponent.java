/*
 * Renders the editor for one issue's single-value bundle custom field. It shows the current value
 * as a link and, when the field is writable, adds a combobox element bound to the wrapper's fake
 * value. onEnter resolves the field wrapper from the "cf" and "issue" template parameters. The
 * render handler and the event handlers all read that wrapper, so onEnter must run before any of
 * them. The combobox's option list is built as JavaScript by getvalueSelectorData, either on the
 * widget's "Load" event or inline at render time when the issue is a draft.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleBundleSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and read by the render code and every handler, so it is null until onEnter has
   * run.
   */
  private SingleBundleFieldWrapper wrapper;
  /**
   * Cached by the before-render handler and used for both the link text and its title, so both
   * show the same value within one render.
   */
  private String presentation;

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with no controller and no parent, under the fixed template name
   * "SingleBundleSelectorEditor".
   */
  public SingleBundleSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleBundleSelectorEditor", templateParameters);
  }

  public SingleBundleSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "SingleBundleSelectorEditor");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Re-read on every render, so a value changed by an earlier event is shown rather than the
        // one from onEnter.
        presentation = wrapper.getPresentation();
      }
    };
    // The change action does nothing itself; the selected value reaches the wrapper through the
    // ValuePopulator registered in renderTemplate. The third function gates the handler on
    // wrapper.isWriteAccessible().
    this.addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Passes the client's "prefix" and "skip" event parameters through, then returns the
        // generated script as an eval response for the client to run.
        final String data = getvalueSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void createExecutor() {
    // getvalueSelectorData compares this executor's session with the thread's session to decide
    // whether it must open its own transaction.
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Follows the "prototype" link of the "cf" entity, asks that prototype's type for a field
    // wrapper over the "issue" and "cf" entities, and casts the result; a type returning any other
    // wrapper class fails here with ClassCastException.
    wrapper = (SingleBundleFieldWrapper) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("cf")), "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("cf")), "prototype")).getFieldWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")));
    wrapper.setFieldEditor(this);
    // The callback runs later, possibly outside this method, so the component is captured in a
    // final local for the anonymous class.
    final SingleBundleSelectorEditor_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // Lets the wrapper push a highlight command with its message onto the valueSelector
        // widget.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlComboBoxComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Writable fields wrap the link in a div whose onclick calls regCC2 with the element and
    // event; read-only fields get the bare link in the else branch.
    if (((SingleBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" title=\"");
      // Title is the HTML-escaped "field name: presentation", for example "Priority: Major".
      builderContext.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + (presentation)));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      builderContext.append(wrapper.getCssClass());
      builderContext.append(" ");
      if (!(((SingleBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible())) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.append("</a></div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + (presentation)));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      builderContext.append(wrapper.getCssClass());
      builderContext.append(" ");
      // This branch is reached only for read-only fields, so "disabled" is added to the link's
      // classes here.
      if (!(((SingleBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible())) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    if (((SingleBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      // Binds the wrapper's fake value to the labeled "valueSelector" input. On a post, the
      // populator converts the parameter to an Entity and stores it with setFakeValue. The
      // returned current value feeds the _valueId attribute below.
      final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((SingleBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedValue = boundValue;
          ((SingleBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.setFakeValue(typedValue.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id is derived from the same labeled input name that the value was bound under,
      // passed through checkId.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // Draft issues are marked local so the client uses the embedded list instead of loading
      // options.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.appendIndent();
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        // Embeds the full option script, HTML-escaped, in a hidden div, using an empty prefix and
        // a null skip.
        builderContext.append(HtmlStringUtil.html(((SingleBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getvalueSelectorData("", null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds a script that declares an array "a" of option objects and passes it to the
   * valueSelector widget's update call. The result is returned as a string; this method does not
   * send it.
   */
  public String getvalueSelectorData(String prefix, Integer skip) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // If the thread already runs in this executor's session, the work runs inline. Otherwise
    // prolog opens a session, start begins a transaction, and the finally block closes it.
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      Iterable<Entity> records = wrapper.getPossibleValues();
      boolean remote = false;
      final int step = 25;
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      // With from at 0 and to at the full size, the take/skip below yields every possible value;
      // for 40 values, all 40 are emitted.
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = wrapper.getEmptyElementText();
          // An optional leading "empty" entry with id "" is written only when the wrapper supplies
          // non-empty text; clearing first makes the next entry get a comma.
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity entity) {
              // Option text is the entity's "name" property, with null as the default.
              return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
            }
          };
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity field) {
              // Option style class comes from the Field's getMyColor.
              return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            // Writes a comma before every entry except the first one, keeping the array literal
            // valid.
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Each value is escaped with stringLiteral because it is placed inside a double-quoted
            // JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The option id is the entity's string form from the "typeConvertManager" bean.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false, styleClass: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(styleRenderer.invoke(r)));
            builderContext.append("\"}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();

          // The full output looks like var a = [{text: "Major", id: "...", empty: false,
          // styleClass: "..."}]; followed by cr.findGlobal("<widget id>", []).update(a);.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();

          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      // Inside its own transaction, the executor handles the error and DoNothingException ends the
      // request quietly. When running inline, the error propagates, with checked exceptions
      // wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only when prolog opened the session, so an inherited session is left open.
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
