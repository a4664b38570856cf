/*
 * Renders a mobile editor for a multi-user custom field of an issue. onEnter builds a
 * MultiUserFieldWrapper from the "issue" and "cf" template parameters. renderTemplate then writes
 * either a multiple-choice select bound to the wrapper's value or a read-only list of user names,
 * chosen by the wrapper's write access. The select's change handler commits the session and sends
 * a script call back to the page. The wrapper is assigned only in onEnter and is read by
 * rendering, the handler's condition and the highlight callback, so onEnter has to run before any
 * of them.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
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

public class MultiUserSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Shared state for rendering, event handling and the highlight callback; it stays null until
   * onEnter assigns it.
   */
  private MultiUserFieldWrapper wrapper;

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }


  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "MultiUserSelectorEditorMobile"; those without an
   * action controller or parent pass null for it.
   */
  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiUserSelectorEditorMobile", templateParameters);
  }

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "MultiUserSelectorEditorMobile");
  }

  @Override
  protected void initEventHandlers() {
    final MultiUserSelectorEditorMobile_HtmlTemplateComponent component = this;
    // Handles the "change" event of the "multiSelector" widget; the third argument is a condition
    // read from the wrapper's write access each time it is invoked, not when the handler is
    // registered.
    addEventHandler(new TemplateEventHandler(
        getWidget("multiSelector").getEventName("change"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Flushes pending changes of the current transient session without closing it, before
            // the script response is queued.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            // Builds the script text with two indents and two newlines around a single
            // propertyChange() call and sends it back as an eval response.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("youtrack.mobile.Mobile.propertyChange();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, component)));
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          @Override
          public Boolean invoke() {
            return wrapper.isWriteAccessible();
          }
        }
    ));
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Both entities are cast straight from the template parameters; a missing key passes null into
    // the wrapper.
    wrapper = new MultiUserFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Hands this component to the wrapper as its field editor.
    wrapper.setFieldEditor(this);

    final MultiUserSelectorEditorMobile_HtmlTemplateComponent component = this;
    // The wrapper can report a message through this callback, which highlights the "multiSelector"
    // widget with that message.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("multiSelector")),
            HtmlSelectComponent.highlight(component.getWidget(ParameterUtil.getParameterString("multiSelector")).getWidgetId(), message));
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Takes the "id" request parameter if present, otherwise the full labeled input name of "gEC";
    // registering it as the refresh element lets later refreshes target this outer span.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, rendering stops here and no markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return ;
    }

    builderContext.appendIndent();
    builderContext.append("<span");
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
    // Only a write-accessible field gets an editable select; otherwise the current users are
    // listed as plain text.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      // Binds the wrapper's current value to the posted "multiSelector" input name and receives
      // the selection used to mark options below. On submit, the populator reads the posted values
      // as entities and stores them through wrapper.setValue.
      Iterable<Entity> selectedOption = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> bv = (BoundValue<Iterable<Entity>>) boundValue;
          wrapper.setValue(bv.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true), false);
      // Display text for an option is the user's visible name, taken from the entity's "User"
      // persistent class instance.
      final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity e) {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(e, "User")).getVisibleName(e);
        }
      };

      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"))));
      builderContext.append("\"");
      // data-role "none" is set together with the multiple attribute on the select.
      builderContext.append(" class=\"jt-input jt-input m-select multi\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(" multiple=\"multiple\">");
      // Reads the wrapper through the component currently being rendered, cast to this class; a
      // null text means no empty option is written.
      String emptyOptionText = ((MultiUserSelectorEditorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getEmptyElementText();
      if (emptyOptionText != null) {
        builderContext.appendIndent();
        // The empty option carries an empty value, ahead of all user options.
        builderContext.append("<option value=\"\">");
        builderContext.append(HtmlStringUtil.html(emptyOptionText));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      // Writes one option per possible value; an option is marked selected only when its entity is
      // contained in the bound selection.
      for (Entity currentOption : wrapper.getPossibleValues()) {
        builderContext.appendIndent();
        builderContext.append("<option");
        if (QueryOperations.contains(selectedOption, currentOption)) {
          builderContext.append(" selected=\"selected\"");
        }
        builderContext.append(" value=\"");
        // The option value is the entity converted to text by the "typeConvertManager" bean and
        // HTML-escaped, which is the form the populator converts back on submit.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      builderContext.append("</select>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    } else {
      // Read-only branch: each current user's escaped visible name is followed by two non-breaking
      // spaces, inside an indented span.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"m-stat-property-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Entity user : wrapper.getValue()) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)));
        builderContext.append("&nbsp;&nbsp;");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // Undoes the indent added after the outer span opened, then closes the span whose id was
    // registered for refresh.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
