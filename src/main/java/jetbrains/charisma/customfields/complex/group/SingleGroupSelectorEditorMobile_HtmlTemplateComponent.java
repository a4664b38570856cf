/*
 * Renders the mobile editor for one issue's single-group custom field. When the wrapper reports
 * write access, it writes a select that lists every UserGroup sorted by name, with the current
 * value preselected. Otherwise it writes a read-only span holding the wrapper's presentation text.
 * onEnter must run before rendering or event handling, because it builds the
 * SingleGroupFieldWrapper from the "issue" and "cf" template parameters, and both renderTemplate
 * and the change handler's guard read it. A posted selector value is written back to the wrapper
 * by the ValuePopulator registered while rendering.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleGroupSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Replaced on every onEnter and null before the first one, so renderTemplate and the
   * change-handler guard both depend on onEnter having run.
   */
  private SingleGroupFieldWrapper wrapper;

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "SingleGroupSelectorEditorMobile" with no action controller or
   * parent; the other constructors take these from the caller.
   */
  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "SingleGroupSelectorEditorMobile", templateParameters);
  }

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "SingleGroupSelectorEditorMobile");
  }

  @Override
  protected void initEventHandlers() {
    // The third argument makes this handler conditional on wrapper write access, the same check
    // that decides whether the select is rendered at all.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("singleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          // Commits the changes made so far in the current transient session while keeping the
          // session open, before the client script is queued.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // The script text is built with ContentBuilder and sent as an eval response, so the
          // browser runs youtrack.mobile.Mobile.propertyChange() when the request returns.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("youtrack.mobile.Mobile.propertyChange();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, SingleGroupSelectorEditorMobile_HtmlTemplateComponent.this)));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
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
    wrapper = new SingleGroupFieldWrapper((Entity)this.getTemplateParameters().get("issue"), (Entity)this.getTemplateParameters().get("cf"));
    wrapper.setFieldEditor(this);
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is the "id" parameter when one is given, otherwise the full labeled input name of
    // "gEC". It is also registered as the refresh element id, so the outer div and refreshes share
    // one identifier.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method stops here and writes none of the markup
    // below.
    if(this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gEC"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Write access chooses between an editable select and plain read-only text.
    if (wrapper.isWriteAccessible()) {
      Entity selectedOption;
      builderContext.appendIndent();
      // registerInputValue binds the wrapper's current value to the posted "singleSelector"
      // parameter name. Its return value is what the option loop compares against to mark the
      // selected option. The populator writes a posted entity back through wrapper.setValue.
      selectedOption = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedValue = boundValue;
          wrapper.setValue(typedValue.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"), true), false);

      _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity g) {
          // The option label is the group's "name" property, with "All Users" passed as the
          // default for that lookup.
          return (String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
        }
      };
      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("singleSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-input m-select\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      // The query runs on every render, so the options always reflect the current set of groups,
      // ordered by name.
      for (Entity currentOption : QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true))) {
        builderContext.appendIndent();
        builderContext.append("<option");
        // With no current value (selectedOption null), currentOption.equals(null) is false, so no
        // option gets the selected attribute.
        if (equalsNullSafe(currentOption, selectedOption)) {
          builderContext.append(" selected=\"selected\"");
        }
        builderContext.append(" value=\"");
        // The value is the entity's string form from the "typeConvertManager" bean, HTML-escaped
        // for the attribute.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      builderContext.append("</select>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"m-stat-property-value\"");
      builderContext.append(">");
      // The read-only text is HTML-escaped, like every other dynamic value written here.
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * True when both are null, or when a is non-null and a.equals(b). For example, (null, x) with x
   * non-null gives false.
   */
  private static boolean equalsNullSafe(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
