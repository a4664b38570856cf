/*
 * Renders a "Common Settings" link and a nested settings dialog, and shows that dialog when the
 * link is clicked. renderTemplate writes the anchor markup, then takes a dialog child (reused from
 * the previous render when one exists, otherwise new), registers it with the current component and
 * builds it into the same output. doBuildComponentTree repeats the same child lookup and
 * registration without writing markup. The click handler fetches the child stored under
 * "settingsDialog", so it depends on one of those two passes having registered it first.
 */
package jetbrains.charisma.teamcity.ui.settings;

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

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Settings_HtmlTemplateComponent extends TemplateComponent {

  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController controller, String templateName, Map<String, Object> templateParameters) {
    super(controller, null, templateName, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller and no parent, the template name defaults to "Settings"; the no-argument
   * constructor below does the same without parameters.
   */
  public Settings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Settings", templateParameters);
  }

  public Settings_HtmlTemplateComponent() {
    super(null, null, "Settings");
  }

  @Override
  protected void initEventHandlers() {
    // The handler listens for the "click" event of the "settings" widget, which is the anchor
    // written in renderTemplate, and casts the registered child to the dialog type before calling
    // showDlg.
    addEventHandler(new TemplateEventHandler(getWidget("settings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((SettingsDialog_HtmlTemplateComponent) (getChildrenTemplateComponents(Settings_HtmlTemplateComponent.this).get("settingsDialog"))).showDlg();
      }
    }));
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> arguments, final TBuilderContext context) {
    // A caller-supplied "id" parameter wins; otherwise the id falls back to the full labeled input
    // name of "settings". Setting it as the refresh element id ties partial refreshes to this
    // anchor.
    String id = ParameterUtil.<String>getParameterString("id", context.getCurrentTemplateComponent().getFullLabeledInputName("settings"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, neither the link nor the dialog child is produced.
    if (tryRenderHidden(arguments, context, id)) {
      return;
    }
    context.appendIndent();
    context.append("<a");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("settings"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    // The same id goes through checkId and HTML escaping, so attribute-breaking characters in a
    // caller's id cannot end the attribute early.
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("settings"))));
    context.append("\"");
    context.append(" href=\"javascript:void(0)\">Common Settings</a>");
    context.appendNewLine();
    // The dialog receives a new, empty parameter map on each render, replacing whatever a reused
    // child held.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent parentTemplateComponent = context.getCurrentTemplateComponent();
    TemplateComponent dialogComponent;
    if (parentTemplateComponent != null) {
      // reuse the dialog component from the previous render if there is one
      dialogComponent = context.getOldChildTemplateComponent("settingsDialog");
      if (dialogComponent == null) {
        dialogComponent = new SettingsDialog_HtmlTemplateComponent(parentTemplateComponent, "settingsDialog", childTemplateParameters);
      } else {
        dialogComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, a fresh dialog is made every time under its default template
      // name, and nothing registers it.
      dialogComponent = new SettingsDialog_HtmlTemplateComponent();
      dialogComponent.setTemplateParameters(childTemplateParameters);
    }
    dialogComponent.setRefName("settingsDialog");
    TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Registration uses the dialog's template name, "settingsDialog" when it was built with a
      // parent, which is the key the click handler reads.
      currentTemplateComponent.addChildTemplateComponent(dialogComponent.getTemplateName(), dialogComponent);
    }
    new AbstractWrapper(dialogComponent) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext context) {
        return false;
      }
    };
    buildTemplateComponent(dialogComponent, context);
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> arguments, final TBuilderContext context) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent parentTemplateComponent = context.getCurrentTemplateComponent();
    TemplateComponent dialogComponent;
    if (parentTemplateComponent != null) {
      // Mirrors renderTemplate's lookup, except that the parentless case hands the parameters to
      // the constructor and registration goes through the parent found here.
      dialogComponent = context.getOldChildTemplateComponent("settingsDialog");
      if (dialogComponent != null) {
        dialogComponent.setTemplateParameters(childTemplateParameters);
      } else {
        dialogComponent = new SettingsDialog_HtmlTemplateComponent(parentTemplateComponent, "settingsDialog", childTemplateParameters);
      }
      parentTemplateComponent.addChildTemplateComponent(dialogComponent.getTemplateName(), dialogComponent);
    } else {
      dialogComponent = new SettingsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    buildComponentTree(dialogComponent, context);
  }
}
