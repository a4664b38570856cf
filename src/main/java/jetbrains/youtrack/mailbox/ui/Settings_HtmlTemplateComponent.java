/*
 * Renders a "Common Settings" link and, only when the application runs in debug mode, a separator
 * and a "Processed Messages" link, then builds and renders a nested
 * SettingsDialog_HtmlTemplateComponent right after that markup. A click on the "settings" widget
 * finds that child by the key "settingsDialog" and calls its showDlg, so the child must be
 * registered under that key before the event fires. renderTemplate and doBuildComponentTree share
 * the same child lookup: a child kept from the previous build is reused with a fresh empty
 * parameter map, otherwise a new one is created under the current component.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Settings_HtmlTemplateComponent extends TemplateComponent {
  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no template name use "Settings" and have neither a controller nor a
   * parent component.
   */
  public Settings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Settings", templateParameters);
  }

  public Settings_HtmlTemplateComponent() {
    super(null, null, "Settings");
  }

  protected void initEventHandlers() {
    // The lookup by "settingsDialog" matches the name under which renderTemplate and
    // doBuildComponentTree add the child when a current component exists.
    addEventHandler(new TemplateEventHandler(getWidget("settings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SettingsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Settings_HtmlTemplateComponent.this).get("settingsDialog")).showDlg();
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" parameter wins over the default, which is the full labeled input name of
    // "settings"; the same value serves as the refresh element id, for the hidden-render check
    // and, through checkId, for the anchor's id attribute.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settings"));
    setRefreshElementId(id);
    // When hidden rendering succeeds the method returns early, so neither the links nor the dialog
    // child are rendered.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("settings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settings"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Common Settings</a>");
    builderContext.appendNewLine();
    // The CentralManager bean is fetched from the ServiceLocator on every render, so the
    // debug-only link follows the current mode.
    if (((CentralManager)ServiceLocator.getBean("centralManager")).isAppDebugMode()) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"lightText\"> | </span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("MailboxSeenMessages", "")));
      builderContext.append("\">Processed Messages</a>");
      builderContext.appendNewLine();
    }
    // The child always receives a new empty map, so a reused child loses whatever parameters it
    // held before.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "settingsDialog";
      // A child from the previous build is reused, so the same object, with its own fields,
      // survives a re-render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is built standalone, and the null check below means
      // it is not attached to any parent either.
      childTemplateComponent = new SettingsDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set in both branches, whether the child is new or reused.
    childTemplateComponent.setRefName("settingsDialog");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Building the child with the same builderContext places its output directly after the links.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  /**
   * Builds the component tree without emitting markup; unlike renderTemplate, it uses the
   * parameter constructor when there is no current component and sets no ref name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "settingsDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // The child was created with the name "settingsDialog", and registering it under its
      // template name is what lets the click handler in initEventHandlers find it.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SettingsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
