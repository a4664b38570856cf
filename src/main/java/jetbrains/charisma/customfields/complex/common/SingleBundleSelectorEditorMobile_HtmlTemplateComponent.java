/*
 * Renders a mobile select box for a single-bundle custom field and handles changes made through
 * it. onEnter builds the field wrapper from the "cf" and "issue" template parameters. Rendering,
 * the value binding and the change handler's guard all read that wrapper, so onEnter must run
 * before any of them. On render, the select's posted value is bound back through setFakeValue. On
 * change, the handler commits the session and returns a script call to the mobile client, but only
 * while the wrapper reports write access.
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleBundleSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set in onEnter and then shared by the change handler's guard, the value populator and the
   * option loop in renderTemplate.
   */
  private SingleBundleFieldWrapper wrapper;

  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleBundleSelectorEditorMobile", templateParameters);
  }

  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "SingleBundleSelectorEditorMobile");
  }

  @Override
  protected void initEventHandlers() {
    // Listens to the "change" event of the "singleBundleSelector" widget; the second function is
    // the guard that decides whether the handler runs.
    addEventHandler(new TemplateEventHandler(getWidget("singleBundleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {

      @Override
      public void invoke() {
        // Commits the current transient session mid-transaction so the value set by the populator
        // is stored before the eval response is queued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The response is a JavaScript eval of youtrack.mobile.Mobile.propertyChange(), built with
        // the same text builder used for the markup.
        SingleBundleSelectorEditorMobile_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SingleBundleSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      @Override
      public Boolean invoke() {
        // The change is handled only when the wrapper says the field is writable for this issue.
        return wrapper.isWriteAccessible();
      }
    }));
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    final TemplateComponent component = this;

    // Takes the "prototype" of the "cf" entity, asks its CustomFieldPrototype type for a field
    // wrapper bound to the issue and the field, and casts the result. The cast assumes that type
    // produces a SingleBundleFieldWrapper.
    wrapper = (SingleBundleFieldWrapper) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("cf"), "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("cf"), "prototype")).getFieldWrapper(((Entity) getTemplateParameters().get("issue")), (Entity) getTemplateParameters().get("cf"));
    wrapper.setFieldEditor(this);
    // Messages the wrapper reports are shown by highlighting the select widget. The widget is
    // looked up through the "singleBundleSelector" parameter each time a message arrives.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      @Override
      public void invoke(String message) {
        Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("singleBundleSelector")), HtmlSelectComponent.highlight(component.getWidget(ParameterUtil.getParameterString("singleBundleSelector")).getWidgetId(), message));
      }
    });
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The element id is the "id" parameter if one is given, otherwise the full labeled input name
    // of "sEE". It also serves as the refresh target, and tryRenderHidden may end rendering before
    // any markup is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sEE"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    {

      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sEE"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sEE"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Registers the wrapper's current value as the bound input under the select's post name and
      // returns it for marking the selected option. On a post, the populator reads the parameter
      // as an Entity and writes it through setFakeValue.
      final Entity selectedOption = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
        @Override
        public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
          BoundValue<Entity> typedBoundValue = (BoundValue<Entity>) boundValue;
          wrapper.setFakeValue(typedBoundValue.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleBundleSelector"), true), false);


      // An option's label is its "name" property, or null when that property is absent.
      _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = (new _FunctionTypes._return_P1_E0<String, Entity>() {
          @Override
          public String invoke(Entity option) {
            return (String) PrimitiveAssociationSemantics.get(option, "name", String.class, null);
          }
        });
      {

        {

          builderContext.appendIndent();
          builderContext.append("<select");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleBundleSelector"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("singleBundleSelector"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleBundleSelector"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input jt-input m-select\"");
          builderContext.append(" data-role=\"none\"");
          builderContext.append(">");
          // The blank option, with an empty value, is written only when the wrapper supplies text
          // for it.
          String emptyOptionText = wrapper.getEmptyElementText();
          if (emptyOptionText != null) {
            builderContext.appendIndent();
            builderContext.append("<option value=\"\">");
            builderContext.append(HtmlStringUtil.html(emptyOptionText));
            builderContext.append("</option>");
            builderContext.appendNewLine();
          }
          // The options come from the wrapper's getPossibleValues, so they follow the bundle's
          // sorted order.
          for (final Entity currentOption : (Iterable<Entity>) ((SingleBundleSelectorEditorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getPossibleValues()) {
            builderContext.appendIndent();
            builderContext.append("<option");
            // Only an option equal to the bound value gets "selected". When the value is null, no
            // option is marked and the browser shows the first one, which is the blank option when
            // it exists.
            if (areEqual(currentOption, selectedOption)) {
              builderContext.append(" selected=\"selected\"");
            }
            builderContext.append(" value=\"");
            // The option value is the entity converted to a string by the "typeConvertManager"
            // bean, then HTML-escaped.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
            builderContext.append("</option>");
            builderContext.appendNewLine();
          }
          builderContext.append("</select>");
          builderContext.appendNewLine();
        }
        builderContext.appendNewLine();

      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Null-safe equality: two nulls compare equal, null against a non-null gives false, and
   * otherwise equals decides.
   */
  private static boolean areEqual(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

}
