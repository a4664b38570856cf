/*
 * Renders and drives a multi-value selector for one custom field of one issue inside a web
 * template. onEnter builds a field wrapper from the "cf" and "issue" template parameters and links
 * it to this component. renderTemplate then emits a link showing the wrapper's presentation and,
 * when the wrapper is writable, a combobox div bound to the wrapper's fake value. The combobox's
 * "Load" event and the inline list for draft issues both call getvalueSelectorData, which writes a
 * JavaScript update call listing every possible value with its checked flag. All methods read the
 * shared wrapper field, so onEnter has to run before rendering or event handling, and posted
 * selections flow back into the wrapper through a ValuePopulator.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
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
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiBundleSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only in onEnter; rendering, event conditions and the data builder all dereference it, so
   * it is null until onEnter has run.
   */
  private MultiBundleFieldWrapper<Entity> wrapper;

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "MultiBundleSelectorEditor", templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiBundleSelectorEditor");
  }

  /**
   * Two handlers are registered on the "valueSelector" widget. The change handler has an empty
   * body, and its condition makes it fire only while the wrapper is write-accessible. The Load
   * handler answers the client with script to evaluate.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip event parameters are passed straight through; the result is
        // JavaScript text, so it is sent as an eval response rather than as markup.
        String data = getvalueSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void createExecutor() {
    // getvalueSelectorData compares this executor's session with the thread session to decide
    // whether it must open and close its own transaction.
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Resolves the "prototype" of the "cf" entity, asks that prototype's type for a field wrapper
    // for the given issue and field, and casts it; a type that returns another wrapper kind fails
    // here with a ClassCastException.
    wrapper = (MultiBundleFieldWrapper) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("cf"), "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("cf"), "prototype")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Registers this component with the wrapper as its field editor.
    wrapper.setFieldEditor(this);
    final MultiBundleSelectorEditor_HtmlTemplateComponent fieldEditor = this;
    // The callback lets the wrapper push a message to the client: it highlights this component's
    // combobox, found by its widget id, with that message.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(fieldEditor.getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlComboBoxComponent.highlight(fieldEditor.getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }

  /**
   * Both branches below render the same link (title, color class, escaped presentation); the
   * writable branch also wraps it in a clickable div that calls regMBC2.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    if (((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("return regMBC2(this, event);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
      builderContext.append("\"><a");
      {
        builderContext.append(" title=\"");
        // The title reads "prototype name: presentation" and is HTML-escaped as a whole, because
        // it is embedded in an attribute value.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": " + wrapper.getPresentation()));
        builderContext.append("\"");
      }
      {
        builderContext.append(" class=\"attribute ");
        // The color class comes from the first entity in wrapper.getValue(), so only one value's
        // color is shown even when several are selected.
        builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(wrapper.getValue()), "Field")).getMyColor(QueryOperations.getFirst(wrapper.getValue())));
        builderContext.append(" ");
        if (!((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
          builderContext.append("disabled");
        }
        builderContext.append("\"");
      }
      {
        builderContext.append(" href=\"javascript:void(0)\">");
      }
      {
        builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      }
      {
        builderContext.append("</a></div>");
      }
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      {
        builderContext.append(" title=\"");
        // Same title as in the writable branch, built from the project custom field's prototype
        // name.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": " + wrapper.getPresentation()));
        builderContext.append("\"");
      }
      {
        builderContext.append(" class=\"attribute ");
        builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(wrapper.getValue()), "Field")).getMyColor(QueryOperations.getFirst(wrapper.getValue())));
        builderContext.append(" ");
        // In this branch the wrapper was not write-accessible, so the link normally gets the
        // "disabled" class.
        if (!((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
          builderContext.append("disabled");
        }
        builderContext.append("\"");
      }
      {
        builderContext.append(" href=\"javascript:void(0)\">");
      }
      {
        builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      }
      {
        builderContext.append("</a>");
      }
      builderContext.appendNewLine();
    }
    // The combobox is emitted only for writable fields; read-only fields stop after the link.
    if (((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      // Binds the wrapper's fake value to the posted parameter named after the labeled
      // "valueSelector" input; on submit the populator converts the posted values to entities and
      // stores them with setFakeValue. The returned value is serialized into the _valueId
      // attribute.
      final Iterable<Entity> value = builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(BoundValue.<Iterable<Entity>>create(wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedValue = ((BoundValue<Iterable<Entity>>) boundValue);
          wrapper.setFakeValue(typedValue.<Entity>getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
        builderContext.append("\"");
      }
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      {
        builderContext.append(" id=\"");
        // checkId is given the full labeled input name, so the element id matches the name under
        // which the input value was registered above.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
        builderContext.append("\"");
      }
      {
        builderContext.append(" class=\"combobox bind\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"");
      }
      // Draft issues get local="true" on the combobox.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.append(" local=\"true\"");
      }
      {
        builderContext.append(">");
      }
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        // drafts are not stored yet, so the value list is rendered inline
        builderContext.appendIndent();
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        {
          // Calls the data builder with an empty prefix and null skip, and HTML-escapes its script
          // output because it is placed inside a hidden div rather than evaluated as a response.
          builderContext.append(HtmlStringUtil.html(((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getvalueSelectorData("", null)));
        }
        {
          builderContext.append("</div>");
        }
        builderContext.appendNewLine();
      }
      {
        builderContext.append("</div>");
      }
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds the script text that refreshes the client combobox. It opens a transaction only when
   * needed, renders through ContentBuilder with this component as the current template component,
   * and closes only what it opened.
   */
  public String getvalueSelectorData(final String prefix, final Integer skip) {
    final ITransactionExecutor transactionExecutor = executor;
    final TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    // A new transaction is started when the thread has no session or its session is not the
    // executor's own; otherwise the current one is reused.
    final boolean startTransaction = (threadSession == null || threadSession != transactionExecutor.getSession());
    // Holds the session returned by prolog when a transaction is started, so the finally block
    // closes exactly that one.
    final TransientStoreSession sessionToClose = (startTransaction ? transactionExecutor.prolog() : threadSession);
    try {
      if (startTransaction) {
        transactionExecutor.start();
      }
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          {
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
          }
          {
            builderContext.append("\", []).update([");
          }
          boolean first = true;
          // Registers the same bound input as renderTemplate, so the checked items reflect the
          // value being posted or else the wrapper's current fake value.
          final Iterable<Entity> checkedItems = InputUtil.toSequence(builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(BoundValue.<Iterable<Entity>>create(wrapper.getFakeValue(), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> typedValue = ((BoundValue<Iterable<Entity>>) boundValue);
              wrapper.setFakeValue(typedValue.<Entity>getParameterValues(Entity.class));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true));
          // Display text for an entry is its "name" property; the style class is the entity's
          // color from FieldImpl.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity f) {
              return (String) PrimitiveAssociationSemantics.get(f, "name", String.class, null);
            }
          };
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity f) {
              return ((FieldImpl) DnqUtils.getPersistentClassInstance(f, "Field")).getMyColor(f);
            }
          };
          // One object literal per possible value. For example, with possible values A and B where
          // only A is selected, the output is cr.findGlobal("<widget id>", []).update([{checked:
          // true, text: "A", ...},{checked: false, text: "B", ...}]); with no possible values it
          // becomes update([]).
          for (Entity r : Sequence.fromIterable(wrapper.getPossibleValues())) {
            final String v = renderer.invoke(r);
            // The first flag puts a comma before every entry except the first, so the array
            // literal has no leading or trailing separator.
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{checked: ");
            builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
            builderContext.append(", text: \"");
            // Text, id and style class are each escaped with stringLiteral because they are placed
            // inside double-quoted JavaScript strings.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
            builderContext.append("\", id: \"");
            // The entry id is the entity converted to a string by the typeConvertManager bean.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", styleClass: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(styleRenderer.invoke(r)));
            builderContext.append("\"}");
          }
          builderContext.append("]);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the failure and a
      // DoNothingException is thrown. Otherwise the error goes to the caller's transaction:
      // runtime exceptions are rethrown unchanged and checked ones are wrapped.
      if (startTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (startTransaction) {
        // Runs on success and failure alike, but only for a transaction that this call opened.
        transactionExecutor.epilog(sessionToClose);
      }
    }
  }
}
