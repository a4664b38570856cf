/*
 * Renders a mobile selector for one custom field of an issue as an HTML select inside a span, and
 * handles changes to it. The wrapper field is built in onEnter from the "issue" and "cf" template
 * parameters and is then shared by renderTemplate, the change handler and the highlight callback.
 * renderTemplate emits the select only when the wrapper reports write access, and binds the posted
 * choice back into the wrapper's fake value. The change handler has the same write-access guard:
 * it commits the transient session and answers with a script that calls the mobile property-change
 * hook.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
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

public class BuildFieldSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Assigned only in onEnter. renderTemplate and the handler guard dereference it without a null
   * check, so they depend on onEnter having run first.
   */
  private SingleBundleFieldWrapper wrapper;

  /**
   * The overloads pass null for whichever of the action controller and the parent component is not
   * supplied.
   */
  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }


  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }


  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }



  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }



  /**
   * Without a template name, the fixed name "BuildFieldSelectorEditorMobile" is used.
   */
  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BuildFieldSelectorEditorMobile", templateParameters);
  }



  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "BuildFieldSelectorEditorMobile");
  }



  protected void initEventHandlers() {
    {
      final BuildFieldSelectorEditorMobile_HtmlTemplateComponent it = this;
      // The third argument is a condition, so the change handler is tied to the wrapper still
      // granting write access.
      addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Commits the session's pending work, including the value the bound input populated into
          // the wrapper, before the client is told the property changed.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("youtrack.mobile.Mobile.propertyChange();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, it)));
        }
      }, new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return wrapper.isWriteAccessible();
        }
      }));
    }

  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }


  protected void onEnter() {
    // A missing "issue" or "cf" key reaches the wrapper as null, since Map.get returns null for
    // absent keys.
    wrapper = new SingleBundleFieldWrapper((Entity)getTemplateParameters().get("issue"), (Entity)getTemplateParameters().get("cf"));
    wrapper.setFieldEditor(this);

    // Lets the wrapper report a message, which is shown by highlighting the valueSelector widget
    // with that text.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlSelectComponent.highlight(getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }





  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Without write access, only an empty span is produced.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      // Registers the wrapper's current fake value as the input's initial value and keeps the
      // returned entity as the one to mark selected. On submit, the populator converts the posted
      // parameter to an Entity and stores it with setFakeValue.
      final Entity selectedOption = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
          final BoundValue<Entity> boundValue = bv;
          wrapper.setFakeValue(boundValue.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), false);
      // Option labels come from each entity's "name" property, with null as the default.
      final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          return ((String)PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      };
      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      // The HTML-escaped name and the id below both derive from the same labeled input name, so
      // the posted parameter matches what the bound value reads.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-input m-select\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      // A null text means no blank option is offered, so the field cannot be cleared here.
      // Otherwise an option with an empty value is listed first.
      String emptyOptionText = wrapper.getEmptyElementText();
      if (emptyOptionText != null) {
        builderContext.appendIndent();
        builderContext.append("<option value=\"\">");
        builderContext.append(HtmlStringUtil.html(emptyOptionText));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      // Reaches this component's wrapper through the current template component. The possible
      // values are listed in order of their "ordinal" property.
      for (Entity option : QueryOperations.query(((BuildFieldSelectorEditorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getPossibleValues(), "Field", new SortByProperty(null, "ordinal", true))) {
        {
          builderContext.appendIndent();
          builderContext.append("<option");
          // If selectedOption is null, no entity option is marked, so the browser shows the first
          // option, which is the blank one when present.
          if (equalsNullSafe(option, selectedOption)) {
            builderContext.append(" selected=\"selected\"");
          }
          builderContext.append(" value=\"");
          // The value is the entity's string form from the typeConvertManager bean.
          // getParameterValue(Entity.class) must be able to turn this string back into the entity
          // on submit.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(option)));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(optionText.invoke(option)));
          builderContext.append("</option>");
          builderContext.appendNewLine();
        }
      }
      builderContext.append("</select>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }
    // Balances the increaseIndent above on both the writable and the read-only path.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Two nulls are equal, and null against non-null is false. For example, (null, null) gives true,
   * (null, e) gives false, and (e, null) calls e.equals(null).
   */
  private static boolean equalsNullSafe(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
