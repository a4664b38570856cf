/*
 * Renders a mobile editor for an issue's multi-group custom field. With write access it shows an
 * HTML multi-select of every user group, with the current value preselected; without it, a
 * read-only list of group names. onEnter builds the MultiGroupFieldWrapper from the "issue" and
 * "cf" template parameters and loads the sorted group list, and renderTemplate reads both, so
 * onEnter must run before rendering. On submit, the registered ValuePopulator writes posted
 * entities back through the wrapper. The change handler commits the transient session and replies
 * with a script calling the mobile property-change hook.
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

public class MultiGroupSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * All groups from onEnter, iterated on each render to emit one option per group; it is null
   * until onEnter has run.
   */
  private Iterable<Entity> ug;
  /**
   * Shared by rendering, the value populator and the event handler's condition; it supplies the
   * current value, the write-access check and setValue.
   */
  private MultiGroupFieldWrapper wrapper;

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The map and no-argument constructors fix the template name to "MultiGroupSelectorEditorMobile"
   * and pass no action controller and no parent.
   */
  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiGroupSelectorEditorMobile", templateParameters);
  }

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "MultiGroupSelectorEditorMobile");
  }

  protected void initEventHandlers() {
    // The widget label "multiGroupSelector" is the same label used for the select's input name and
    // ref path, which ties this change event to that select.
    addEventHandler(new TemplateEventHandler(getWidget("multiGroupSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Pending changes of the current transient session are committed before the client is told
        // the property changed, so a refresh triggered by the script can see them.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiGroupSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // The handler is paired with this condition, which re-reads write access from the wrapper
      // each time it is asked.
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {

    // Both parameters are cast to Entity, so a value of another type fails here with
    // ClassCastException.
    wrapper = new MultiGroupFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));

    // Links the wrapper back to this component as its editor.
    wrapper.setFieldEditor(this);

    // Every UserGroup, sorted by name ascending; the list feeds the selector options.
    ug = QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));

  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter wins if given; otherwise the id is the full labeled input name for "gEC",
    // and it also becomes the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing of the editor markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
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
    if (wrapper.isWriteAccessible()) {

      builderContext.appendIndent();

      // Binds the wrapper's value to the posted parameter name for "multiGroupSelector"; the
      // returned iterable is what each option is later tested against for selection.
      Iterable<Entity> __selectedOption = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> __bv = (BoundValue<Iterable<Entity>>) _bv;

          // Posted option values are converted back to entities and stored through the wrapper, so
          // they must match the string form written into each option's value.
          wrapper.setValue(__bv.<Entity>getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiGroupSelector"), true), false);

      final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> __optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity ug) {
          // Uses the group's "name" property, with "All Users" passed as the fallback text.
          return PrimitiveAssociationSemantics.<String>get(ug, "name", String.class, "All Users");
        }
      };

      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      // The name is built from the same label as the registration above, which lets the posted
      // values reach the populator.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiGroupSelector"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiGroupSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiGroupSelector"))));
      builderContext.append("\"");


      builderContext.append(" class=\"jt-input jt-input m-select multi\"");



      builderContext.append(" data-role=\"none\"");





      builderContext.append(" multiple=\"multiple\">");

      // With no groups the select is written with no options at all.
      for (final Entity __currentOption : ug) {

        builderContext.appendIndent();
        builderContext.append("<option");

        //  selected == contains
        if (QueryOperations.contains(__selectedOption, __currentOption)) {
          builderContext.append(" selected=\"selected\"");
        }
        builderContext.append(" value=\"");
        // The value is the entity's string form from the "typeConvertManager" bean, fetched again
        // for each option, and it is HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(__currentOption)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(__optionText.invoke(__currentOption)));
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
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Entity group : wrapper.getValue()) {
        builderContext.appendIndent();
        // Each name gets ", " appended, the last one included; groups A and B render as "A, " then
        // "B, ", each on its own line and escaped.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(group, "name", String.class, "All Users") + ", "));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Appending an empty string leaves only an indent and a newline after the closing div.
    builderContext.append("");
    builderContext.appendNewLine();
  }

}
