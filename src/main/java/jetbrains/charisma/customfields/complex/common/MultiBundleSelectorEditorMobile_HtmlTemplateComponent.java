/*
 * Renders a mobile multi-select editor for one custom field of an issue, driven by a field wrapper
 * that the field's prototype type builds from the "cf" and "issue" template parameters. onEnter
 * creates that wrapper and registers a highlight callback on it. The before-render handler then
 * loads the wrapper's possible values into fields, and renderTemplate writes a span holding a
 * multiple select over those values. Posted selections flow back into the wrapper's fake value
 * through a value populator. A change event on the select commits the session and tells the mobile
 * client a property changed. Rendering and the event code both dereference wrapper, so onEnter has
 * to run first.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiBundleSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Possible values shown as options, refreshed by the before-render handler on every render;
   * renderTemplate iterates it, so it depends on that handler having run.
   */
  private Iterable<Entity> fields;
  /**
   * Set in onEnter and shared by the render code, the change handler, the event condition and the
   * populator.
   */
  private MultiBundleFieldWrapper wrapper;

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used without a controller or parent, so the template name is fixed to
   * "MultiBundleSelectorEditorMobile".
   */
  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBundleSelectorEditorMobile", templateParameters);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "MultiBundleSelectorEditorMobile");
  }

  protected void initEventHandlers() {
    // Reloads the options right before each render, so a re-render reflects the wrapper's current
    // possible values.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        MultiBundleSelectorEditorMobile_HtmlTemplateComponent.this.fields = MultiBundleSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.getPossibleValues();
      }
    };
    // Handles the "change" event of the "multiBundleSelector" widget, the same widget name
    // renderTemplate uses for the select.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("multiBundleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Flushes the changes made so far in the current transient session before the client is
        // told to react to the property change.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Builds a JavaScript snippet through ContentBuilder and queues it as an eval response, so
        // the client calls youtrack.mobile.Mobile.propertyChange().
        MultiBundleSelectorEditorMobile_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiBundleSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Condition passed with the handler, returning whether the wrapper currently allows writing.
      public Boolean invoke() {
        return MultiBundleSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Follows the cf entity's "prototype" link, loads it as a CustomFieldPrototypeImpl, asks its
    // type for a field wrapper for this issue and field, and casts that to
    // MultiBundleFieldWrapper; a type returning another wrapper kind makes the cast throw
    // ClassCastException.
    this.wrapper = (MultiBundleFieldWrapper) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("cf"), "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("cf"), "prototype")).getFieldWrapper((Entity) this.getTemplateParameters().get("issue"), (Entity) this.getTemplateParameters().get("cf"));
    // Gives the wrapper a back-reference to this editor.
    this.wrapper.setFieldEditor(this);
    // Captures this component so the anonymous callback below can reach its widget.
    final MultiBundleSelectorEditorMobile_HtmlTemplateComponent it = this;
    this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // Whenever the wrapper reports a message, queues a response that highlights the select
        // widget with that message.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.<String>getParameterString("multiBundleSelector")), HtmlSelectComponent.highlight(it.getWidget(ParameterUtil.<String>getParameterString("multiBundleSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" parameter if given, otherwise the full labeled input name for
    // "mEE"; it is also registered as the refresh target so a refresh replaces this span.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mEE"));
    this.setRefreshElementId(id);
    // When the hidden variant is rendered instead, nothing else is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<span");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mEE"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mEE"))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Without write access only an empty span is written, with no select.
    if (this.wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      // Binds the wrapper's fake value to the posted "multiBundleSelector" parameter and returns
      // the current selection, which marks options as selected; on submit the populator writes the
      // posted entities back through setFakeValue.
      Iterable<Entity> __selectedOption = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> __bv = (BoundValue<Iterable<Entity>>) _bv;
          MultiBundleSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.setFakeValue(__bv.getParameterValues(Entity.class));
        }
      }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiBundleSelector"), true), false);
      // Option label is the entity's "name" property, with null as the default.
      _FunctionTypes._return_P1_E0<? extends String, ? super Entity> __optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity f) {
          return (String) PrimitiveAssociationSemantics.get(f, "name", String.class, null);
        }
      };

      builderContext.appendIndent();
      builderContext.append("<select");

      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiBundleSelector"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiBundleSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiBundleSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-input m-select multi\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(" multiple=\"multiple\"");

      builderContext.append(">");
      // An empty option with value "" is offered only when the wrapper supplies non-null
      // empty-element text.
      String emptyOptionText = ((MultiBundleSelectorEditorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getEmptyElementText();
      if (emptyOptionText != null) {
        builderContext.appendIndent();
        builderContext.append("<option value=\"\">");
        builderContext.append(HtmlStringUtil.html(emptyOptionText));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      // One option per possible value, in the order fields yields them.
      for (Entity __currentOption : this.fields) {
        builderContext.appendIndent();
        builderContext.append("<option");

        // An option is marked selected only if the bound selection contains that entity.
        if (QueryOperations.<Entity>contains(__selectedOption, __currentOption)) {
          builderContext.append(" selected=\"selected\"");
        }
        builderContext.append(" value=\"");
        // Option value is the entity converted to a string by the "typeConvertManager" bean,
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(__currentOption)));
        builderContext.append("\"");

        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(__optionText.invoke(__currentOption)));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      builderContext.append("</select>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }

    // Undoes the increaseIndent done after the opening span tag; it runs whether or not the select
    // was written, so the closing tag stays at the span's level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
