/*
 * Renders and drives a mobile multi-select editor for a custom field on an issue. onEnter builds a
 * MultiBundleFieldWrapper from the "issue" and "cf" template parameters and registers a callback
 * that highlights the select with a message. renderTemplate then writes a span, and it puts a
 * multiple select inside only when the wrapper reports write access; submitted entities are bound
 * back into the wrapper's fake value. A change on the "valueSelector" widget, allowed under the
 * same access check, commits the transient session and sends the client JavaScript that calls the
 * mobile propertyChange hook.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlSelectComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and read by the handler's enabling check, the value populator and
   * renderTemplate, so all of them assume onEnter has already run.
   */
  private MultiBundleFieldWrapper wrapper;
  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "MultiBuildFieldSelectorEditorMobile" with neither an action
   * controller nor a parent component.
   */
  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBuildFieldSelectorEditorMobile", templateParameters);
  }
  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "MultiBuildFieldSelectorEditorMobile");
  }
  @Override
  protected void initEventHandlers() {
    // Reacts to the select's "change" event; the second function passed below decides whether the
    // handler may run at all.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Commits pending changes of the current transient session, such as the selection written
        // by the populator, while the session stays usable.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The eval response is plain script text built through ContentBuilder and queued on this
        // component for the client to execute.
        MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Applies the same write-access test that renderTemplate uses to decide whether the select
        // is drawn.
        return MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
  }
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  @Override
  protected void onEnter() {
    // Both parameters are cast to Entity, so a value of another type fails here with a
    // ClassCastException.
    wrapper = new MultiBundleFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Links the wrapper back to this editor before any callback can fire.
    wrapper.setFieldEditor(this);
    // Keeps a named reference to this component for use inside the anonymous callback.
    final MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // Looks up the "valueSelector" widget by its parameter name and adds a highlight command
        // carrying the wrapper's message to that widget's response.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlSelectComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Without write access only an empty span is written, so there is no input to bind.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      {
        // Registers the wrapper's fake value as the bound input and gets back the current
        // selection, which is used below to mark options as selected. On submit, the populator
        // turns the posted values back into entities and stores them with setFakeValue.
        Iterable<Entity> selectedOptions = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Iterable<Entity>> typedValue = boundValue;
            MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.setFakeValue(typedValue.getParameterValues(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), false);
        // An option's label is the entity's "name" property read as a String, with null as its
        // default.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
          }
        };
        builderContext.appendIndent();
        builderContext.append("<select");
        builderContext.append(" name=\"");
        // The name is the labeled input name with its post form and is HTML-escaped; it must match
        // the name the bound value was registered under for the posted values to reach the
        // populator.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id goes through checkId and is escaped before it is written into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input jt-input multi m-select\"");
        builderContext.append(" data-role=\"none\"");
        builderContext.append(" multiple=\"multiple\">");
        // The blank option with value "" is written only when the wrapper supplies text for it.
        final String emptyOptionText = wrapper.getEmptyElementText();
        if (emptyOptionText != null) {
          builderContext.appendIndent();
          builderContext.append("<option value=\"\">");
          builderContext.append(HtmlStringUtil.html(emptyOptionText));
          builderContext.append("</option>");
          builderContext.appendNewLine();
        }
        // Candidates come from the current template component's wrapper and are sorted by their
        // "ordinal" property, so the order on screen follows that property and not insertion
        // order.
        for (Entity currentOption : QueryOperations.query(((MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getPossibleValues(), "Field", new SortByProperty(null, "ordinal", true))) {
          builderContext.appendIndent();
          builderContext.append("<option");
          // An option is pre-selected when its entity is contained in the bound selection returned
          // above.
          if (QueryOperations.contains(selectedOptions, currentOption)) {
            builderContext.append(" selected=\"selected\"");
          }
          builderContext.append(" value=\"");
          // The option value is the entity converted to a string by the "typeConvertManager" bean;
          // the populator turns these strings back into entities through
          // getParameterValues(Entity.class).
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
          builderContext.append("</option>");
          builderContext.appendNewLine();
        }
        builderContext.append("</select>");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }
    // Closes the indentation opened after the span, and the span itself, whether or not the select
    // was written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
