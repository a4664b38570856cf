/*
 * A mobile editor for one date custom field of an issue, built around a DateFieldWrapper that
 * onEnter creates from the "issue" and "cf" template parameters. The event handlers, the error
 * callback and renderTemplate all read that wrapper field, so onEnter has to run before any of
 * them. The "enter" and "clearValue" events write a new value through the wrapper and then refresh
 * the parent component. "DateSelected" only formats the chosen date in the current user's time
 * zone and pushes it back into the calendar widget. Rendering emits a span holding a div with the
 * wrapper's escaped presentation text.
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
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DateEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Holds the issue and field pair being edited; it stays null until onEnter runs, and it is
   * replaced on each onEnter call.
   */
  private DateFieldWrapper wrapper;

  public DateEditorMobile_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DateEditorMobile_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DateEditorMobile_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DateEditorMobile_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no template name fall back to "DateEditorMobile"; the ones without
   * a controller or parent pass null for it.
   */
  public DateEditorMobile_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "DateEditorMobile", templateParameters);
  }

  public DateEditorMobile_HtmlTemplateComponent() {
    super(null, null, "DateEditorMobile");
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("dateChooser").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "value" event parameter is read as a Long and stored through the wrapper as the
        // field's new value.
        wrapper.setValue(ControllerOperations.<Long>getEventParameter("value", Long.class));
        // The whole parent component is refreshed rather than only this editor, so anything else
        // the parent renders from the field also shows the new value.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // This third argument to TemplateEventHandler is a Boolean predicate that returns the
        // wrapper's write access.
        return wrapper.isWriteAccessible();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("clearValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Clearing stores null through the wrapper instead of any date, and then refreshes the
        // parent exactly as the "enter" handler does.
        wrapper.setValue(null);
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("dateChooser").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The event's Long value is converted into the current user's time zone, taken from that
        // user's persistent User instance, and printed with Joda's short date format.
        final String v = new _FunctionTypes._return_P1_E0<String, Long>() {
          public String invoke(Long date) {return DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDate(), null);}
        }.invoke(ControllerOperations.<Long>getEventParameter("value", Long.class));
        // Only a script is sent back here and nothing is stored, so the calendar widget shows the
        // picked date while the field itself changes only on "enter".
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            // Both the widget id and the formatted date go through stringLiteral so that they can
            // sit inside the double-quoted JavaScript literals this script builds.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "dateChooser"))));
            builderContext.append("\", []), \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, DateEditorMobile_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {
    // Each instance installs an InheritTransactionExecutor as its executor.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    this.wrapper = new DateFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // The wrapper is handed this component as its field editor before the callback is registered.
    this.wrapper.setFieldEditor(this);
    // The component is captured as "it" because, inside the nested anonymous classes, "this" would
    // refer to the anonymous instance and not to the component.
    final DateEditorMobile_HtmlTemplateComponent it = this;this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // The script does not use the message text; it only adds the red-wavy-underline CSS class
        // to the wrapper span, which is found by its widget id.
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

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter wins over the default id, which is the full labeled input name of
    // "dateCustomFieldWrapper".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomFieldWrapper"));
    // The refresh element id is registered before the hidden check, so the component keeps its
    // refresh target even when it is rendered hidden.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, none of the visible markup
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "dateCustomFieldWrapper"; the error script finds
    // the same widget through its widget id.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateCustomFieldWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomFieldWrapper"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateCustomField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomField"))));
    builderContext.append("\"");
    builderContext.append(" class=\"m-stat-property-value\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The presentation string is HTML-escaped before output, so a value containing characters such
    // as "<" appears as text.
    builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

}
