/*
 * Builds the editor for one date custom field on an issue and handles its browser events.
 * `onEnter` creates a `DateFieldWrapper` from the "issue" and "cf" template parameters and
 * registers a callback on it. `renderTemplate` reads that wrapper to write a wrapper div. The div
 * holds a hidden read-only date input and an optional clear link, but only for writable fields. It
 * always ends with a link that shows the field's text. The event handlers store a picked or
 * cleared value through the wrapper, refresh the parent component and send JavaScript back.
 * `wrapper` is assigned only in `onEnter`, and rendering and every handler dereference it.
 */
package jetbrains.charisma.customfields.simple.date;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DateEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Wrapper around the issue and field entities. It is null until `onEnter` runs, and each
   * `onEnter` replaces it.
   */
  private DateFieldWrapper wrapper;

  public DateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * This constructor and the no-argument one fix the template name to "DateEditor" and pass no
   * action controller or parent component.
   */
  public DateEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DateEditor", templateParameters);
  }

  public DateEditor_HtmlTemplateComponent() {
    super(null, null, "DateEditor");
  }

  @Override
  protected void initEventHandlers() {
    // Handles the date chooser's DateSelected event. It stores the picked value and refreshes the
    // whole parent component, so the field re-renders with the new value. It then sends a script
    // that focuses the issues list when one exists on the page. The second function given to this
    // handler returns the wrapper's write access.
    addEventHandler(new TemplateEventHandler(this.getWidget("dateChooser").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The picked date arrives as the Long event parameter "value", and `setValue` passes it
        // straight to `setFieldValue`.
        DateEditor_HtmlTemplateComponent.this.wrapper.setValue(ControllerOperations.<Long>getEventParameter("value", Long.class));
        Widget.addCommandResponseSafe(DateEditor_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(DateEditor_HtmlTemplateComponent.this.getParentTemplateComponent()));
        DateEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (charisma.smartui.App.APP.issuesList) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.App.APP.issuesList.focus();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, DateEditor_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return DateEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));

    // Handles a click on the clear link. Storing null removes the value, and the parent refresh
    // then renders the field without the clear link, because that link is written only for a
    // non-null value. Unlike the DateSelected handler above, it sends no focus script. It is given
    // the same write-access function.
    addEventHandler(new TemplateEventHandler(this.getWidget("clearValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DateEditor_HtmlTemplateComponent.this.wrapper.setValue(null);
        Widget.addCommandResponseSafe(DateEditor_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(DateEditor_HtmlTemplateComponent.this.getParentTemplateComponent()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return DateEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));

    // A second handler on the same DateSelected event, registered without a write-access function.
    // It formats the picked value as text and sends a script that sets the date chooser's
    // client-side calendar to that text. The widget id and the text both pass through
    // `stringLiteral` before they are put inside the quoted JavaScript strings.
    addEventHandler(new TemplateEventHandler(this.getWidget("dateChooser").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String v = new _FunctionTypes._return_P1_E0<String, Long>() {
          public String invoke(Long date) {
            // Converts the Long with the current user's time zone and prints it in Joda's short
            // date style. `renderTemplate` formats the input's value attribute the same way, so
            // the calendar shows text in the same form as the rendered input.
            return DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDate(), null);
          }
        }.invoke(ControllerOperations.<Long>getEventParameter("value", Long.class));
        DateEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "dateChooser"))));
            builderContext.append("\", []), \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, DateEditor_HtmlTemplateComponent.this)));
      }
    }));

  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // The template parameters "issue" and "cf" are cast to `Entity` without any check.
    // `setFieldEditor` links the wrapper back to this component.
    this.wrapper = new DateFieldWrapper((Entity) this.getTemplateParameters().get("issue"), (Entity) this.getTemplateParameters().get("cf"));
    this.wrapper.setFieldEditor(this);
    // `it` lets the anonymous callback classes below reach this component.
    final DateEditor_HtmlTemplateComponent it = this;
    // When the wrapper invokes this callback, the component sends a script that adds the
    // "red-wavy-underline" class to the wrapper div. The message string is not used.
    this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(final String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "dateCustomFieldWrapper"))));
            builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" template parameter, with the labeled input name of
    // "dateCustomFieldWrapper" given as the default. Making it the refresh element id ties later
    // refreshes to this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomFieldWrapper"));
    this.setRefreshElementId(id);
    // When `tryRenderHidden` returns true, nothing below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateCustomFieldWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomFieldWrapper"))));
    builderContext.append("\"");
    // The class list always ends with a space, and "disabled" is appended only when the field
    // cannot be written.
    builderContext.append(" class=\"cf-wrapper attribute ");
    if (!this.wrapper.isWriteAccessible()) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only writable fields get the date input and the clear link; read-only users see just the
    // text link.
    if (this.wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"cf-input-container\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Registers the wrapper's current value as the input value under the dateChooser post
      // parameter name. The Long this returns is what the input below renders.
      final Long value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Long>(this.wrapper.getValue()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"), false, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"), false, new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateChooser"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"))));
      builderContext.append("\"");
      // The input is read-only, one character wide and hidden by style. `bid` points it at the id
      // of the "dateCustomField" link, and `config` asks for a popup.
      builderContext.append(" readonly=\"true\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(1)));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" bid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomField"))));
      builderContext.append("\" config=\"{popup: true}\" value=\"");
      builderContext.append(HtmlStringUtil.html(new _FunctionTypes._return_P1_E0<String, Long>() {
        public String invoke(Long date) {
          return DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDate(), null);
        }
      }.invoke(value)));
      // `valueId` carries the raw Long as a string from the "typeConvertManager" bean, while
      // `value` carries the formatted date text.
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // The clear link appears only when the wrapper holds a non-null value.
      if (this.wrapper.getValue() != null) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearValue"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Clear"));
        builderContext.append("\"");
        builderContext.append(" class=\"clearValue\"");
        builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
        builderContext.appendNewLine();
      }
    }
    // This link is written for every user. Its text is the wrapper's presentation, and its title
    // is the field name, a colon and a space, then that same presentation.
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateCustomField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomField"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(this.wrapper.getFieldName() + ": " + this.wrapper.getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append(HtmlStringUtil.html(this.wrapper.getPresentation()));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
