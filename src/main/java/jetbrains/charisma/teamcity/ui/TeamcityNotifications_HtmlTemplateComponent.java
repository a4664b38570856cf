/*
 * Renders a panel with two checkboxes for the notification settings in the profile of the "user"
 * template parameter, and saves each box when it changes. One box is for updates made by the
 * TeamCity integration and the other for failed TeamCity commands. The widget names
 * "enableFixInBuild" and "enableCCC" tie each rendered input to its change handler. renderTemplate
 * reads the current flags through TCIntegrationMethods, and each handler writes the posted value
 * back through the matching setter. Both paths need a "user" entity in the template parameters.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityNotifications_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor only forwards to TemplateComponent, passing null for whichever of the action
   * controller or parent component it does not take.
   */
  public TeamcityNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String containerEntityName, Map<String, Object> paramObjects) {
    super(null, parentTemplateComponent, containerEntityName, paramObjects);
  }
  public TeamcityNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String containerEntityName) {
    super(null, parentTemplateComponent, containerEntityName);
  }
  public TeamcityNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, String containerEntityName, Map<String, Object> paramObjects) {
    super(templateActionController, null, containerEntityName, paramObjects);
  }
  public TeamcityNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String containerEntityName, Map<String, Object> paramObjects) {
    super(templateActionController, parentTemplateComponent, containerEntityName, paramObjects);
  }
  public TeamcityNotifications_HtmlTemplateComponent(Map<String, Object> paramObjects) {
    // Without an explicit container name, the component registers under "TeamcityNotifications".
    super(null, null, "TeamcityNotifications", paramObjects);
  }
  public TeamcityNotifications_HtmlTemplateComponent() {
    super(null, null, "TeamcityNotifications");
  }
  @Override
  protected void initEventHandlers() {
    // Fires when the "enableCCC" checkbox changes and stores its new state as the failed-command
    // notification flag on the user's profile.
    addEventHandler(new TemplateEventHandler(getWidget("enableCCC").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The user comes from the template parameters on every event, so the component must be
        // built with a "user" entry.
        final Entity user = (Entity) getTemplateParameters().get("user");
        // Reads the posted checkbox value as a Boolean, looking the widget up by its parameter
        // string.
        Boolean enabled = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableCCC")).getWidgetId(), Boolean.class);
        TCIntegrationMethods.setCCCNotificationsEnabled(AssociationSemantics.<Entity>getToOne(user, "profile"), enabled);
      }
    }));
    // Mirrors the handler above for the "enableFixInBuild" checkbox, which controls notifications
    // when the TeamCity integration updates an issue.
    addEventHandler(new TemplateEventHandler(getWidget("enableFixInBuild").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        final Entity user = (Entity) getTemplateParameters().get("user");
        Boolean enabled = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableFixInBuild")).getWidgetId(), Boolean.class);
        TCIntegrationMethods.setFixInBuildNotificationsEnabled(AssociationSemantics.<Entity>getToOne(user, "profile"), enabled);
      }
    }));
  }
  @Override
  protected void createExecutor() {
    // Event handlers and rendering run through an InheritTransactionExecutor rather than the
    // default executor.
    this.executor = new InheritTransactionExecutor();
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The markup nests an outer panel, a content div and one fieldset pair per checkbox, and each
    // level raises the indent by one step.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the component's full labeled input name for "enableFixInBuild",
    // HTML-escaped; the handler reads the posted value under this name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuild"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component reference path for this widget, which links the
    // rendered input to the component's "enableFixInBuild" widget.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableFixInBuild"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same full input name, and the label's for attribute below is derived
    // from it.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuild"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Registers an input value built from the profile's current fix-in-build flag together with
    // the posted parameter for this input, and InputUtil.toBoolean turns the result into the
    // checked state. The checked attribute is written only when that result is true, so an
    // unchecked box carries no checked attribute at all.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Object>(TCIntegrationMethods.isFixInBuildNotificationsEnabled(AssociationSemantics.<Entity>getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuild"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableFixInBuildLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuildLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is computed from the same full input name as the input's id, so
    // clicking the label toggles this checkbox.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuild")));
    builderContext.append("\">Receive notifications when issue is updated by TeamCity integration</label>");
    builderContext.appendNewLine();
    // Closes the first fieldset pair, undoing the increase made when it opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // Same name, ref path and id pattern as the first checkbox, but keyed by "enableCCC" so that
    // the failed-command handler receives the change.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCC"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableCCC"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCC"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Checked state comes from the profile's failed-command notification flag, resolved the same
    // way as for the fix-in-build checkbox.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Object>(TCIntegrationMethods.isCCCNotificationsEnabled(AssociationSemantics.<Entity>getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCC"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableCCCLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCCLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCC")));
    builderContext.append("\">Receive notifications on failed TeamCity commands</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The description block sits inside the second fieldset pair, under its label.
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("See more details on TeamCity notifications <a");
    builderContext.append(" href=\"");
    // The help link is a fixed URL, passed through HTML escaping before it goes into the href.
    builderContext.append(HtmlStringUtil.html("http://wiki.example/display/YTD3/Executing+Commands+from+Comment+to+VCS+Commit"));
    builderContext.append("\">here</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Emits an indented empty line between the last fieldset pair and the closing tags.
    builderContext.append("");
    builderContext.appendNewLine();
    // Indent stays balanced: five increases and five decreases, so any sibling markup rendered
    // after this component starts at the original indent level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
