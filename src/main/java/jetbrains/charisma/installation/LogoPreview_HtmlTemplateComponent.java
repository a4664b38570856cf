/*
 * Renders the application logo setting as a refreshable row showing the current logo, a "Change"
 * link and, when a logo entity is linked, a "Set to default" link, followed by a nested
 * ChangeAppLogoDialog named "cald". Two template parameters drive it: "amd", the application
 * metadata entity, and "onLogoSubmit", a one-argument callback. initEventHandlers wires the
 * behavior: "Change" opens the dialog with both parameters, and "Set to default" calls the
 * callback with null and then refreshes. The dialog's submit also refreshes this component. Both
 * renderTemplate and doBuildComponentTree register the dialog child so that the handlers can find
 * it by name.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LogoPreview_HtmlTemplateComponent extends TemplateComponent {



  /**
   * The constructors differ only in which of the controller and the parent they receive; the one
   * not given is passed to TemplateComponent as null.
   */
  public LogoPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LogoPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LogoPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LogoPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a supplied name, the component uses the fixed template name "LogoPreview".
   */
  public LogoPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LogoPreview", templateParameters);
  }

  public LogoPreview_HtmlTemplateComponent() {
    super(null, null, "LogoPreview");
  }

  /**
   * The handlers are keyed by widget event names. "uploadFile" and "removeLogo" are the same
   * strings that renderTemplate uses for the links' cn paths and ids.
   */
  protected void initEventHandlers() {

    addEventHandler(new TemplateEventHandler(this.getWidget("uploadFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The dialog is fetched from this component's children under "cald". The cast assumes that
        // child is a ChangeAppLogoDialog, which is the only type both registration paths create.
        ChangeAppLogoDialog_HtmlTemplateComponent cald = (ChangeAppLogoDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(LogoPreview_HtmlTemplateComponent.this).get("cald");
        // Both template parameters are handed to the dialog as they are, so the dialog receives
        // the same entity and callback this component was given.
        cald.showDlg((Entity) LogoPreview_HtmlTemplateComponent.this.getTemplateParameters().get("amd"), (_FunctionTypes._void_P1_E0) LogoPreview_HtmlTemplateComponent.this.getTemplateParameters().get("onLogoSubmit"));
      }
    }));

    addEventHandler(new TemplateEventHandler(this.getWidget("removeLogo").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P1_E0) LogoPreview_HtmlTemplateComponent.this.getTemplateParameters().get("onLogoSubmit")).invoke(null);
        // Adds a refresh of this whole component to the command response.
        Widget.addCommandResponseSafe(LogoPreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(LogoPreview_HtmlTemplateComponent.this));
      }
    }));

    // This handler listens on the submit widget of the "cald" child. It does not touch the
    // metadata itself; it only queues a refresh so the preview shows the state after the submit.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cald").getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(LogoPreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(LogoPreview_HtmlTemplateComponent.this));
      }
    }));

  }

  /**
   * Replaces the executor field with an InheritTransactionExecutor for this component.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> usedCurrentTemplateParameters, TBuilderContext builderContext) {

    // cid is computed from the "id" key and the labeled name of the applicationLogo widget, the
    // same labeled name the div's id is built from below.
    String cid = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("applicationLogo"));
    this.setRefreshElementId(cid);
    // The refresh element id is set before this check, so it is in place even when tryRenderHidden
    // returns true and the rest of the markup is skipped.
    if (tryRenderHidden(usedCurrentTemplateParameters, builderContext, cid)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("applicationLogo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("applicationLogo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"field-content\"");
    builderContext.append(">");
    {
      builderContext.appendNewLine();
      {
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        {
          builderContext.appendNewLine();
          {
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td");
            builderContext.append(" class=\"");
            // The label cell's class is looked up in InlineClassIdMap by a fixed key instead of
            // being written as a literal class name.
            builderContext.append(InlineClassIdMap.getInstance().getId("LogoPreview_n2oqr7_a0a0a0a0a0a0a0a"));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append("Application logo");
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<td");
            builderContext.append(">");
            {
              builderContext.appendNewLine();
              {
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<img");
                builderContext.append(" src=\"");
                // The logo URL is obtained by resolving amd to its ApplicationMetaDataImpl
                // persistent class and asking it for that entity's logo URL. The result is then
                // HTML-escaped.
                builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"), "ApplicationMetaData")).getLogoUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"))));
                builderContext.append("\"");
                builderContext.append(" width=\"");
                // The image is always sized to the fixed maximum logo width and height constants.
                builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
                builderContext.append("\"");
                builderContext.append(" height=\"");
                builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
                builderContext.append("\"");
                builderContext.append(" alt=\"");
                // The alt and title attributes both take the application name from the
                // centralManager bean, which is looked up separately for each attribute.
                builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
                builderContext.append("\"");
                builderContext.append("/>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
              }
              builderContext.appendIndent();
            }
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<td");
            builderContext.append(">");
            {
              builderContext.appendNewLine();
              {
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFile"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFile"))));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html("Set your application logo"));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\"");
                builderContext.append(">");
                builderContext.append("Change");
                builderContext.append("</a>");
                builderContext.appendNewLine();
                // The "or" separator and the "Set to default" link are written only when amd's
                // to-one "logo" association is not null. While no logo entity is linked, the
                // removeLogo widget is absent from the page.
                if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"), "logo"), null))) {
                  builderContext.appendIndent();
                  builderContext.append("<span");
                  builderContext.append(">");
                  builderContext.append("or");
                  builderContext.append("</span>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeLogo"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeLogo"))));
                  builderContext.append("\"");
                  builderContext.append(" title=\"");
                  builderContext.append(HtmlStringUtil.html("Revert application logo to default"));
                  builderContext.append("\"");
                  builderContext.append(" href=\"javascript:void(0)\"");
                  builderContext.append(">");
                  builderContext.append("Set to default");
                  builderContext.append("</a>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
              }
              builderContext.appendIndent();
            }
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
          }
          builderContext.appendIndent();
        }
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
      }
      builderContext.appendIndent();
    }
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // The dialog child gets an empty parameter map. The entity and the callback reach it later,
    // through showDlg in the Change handler.
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    TemplateComponent childTemplateComponent4 = null;
    TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent13 != null) {
      String childTemplateName3 = "cald";
      // A dialog kept from an earlier build under "cald" is reused with fresh parameters.
      // Otherwise a new one is created with this component as its parent.
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName3);
      if (childTemplateComponent4 == null) {
        childTemplateComponent4 = new ChangeAppLogoDialog_HtmlTemplateComponent(currentTemplateComponent13, childTemplateName3, childTemplateParameters3);
      } else {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      // With no current component, a standalone dialog is created and is not registered below.
      childTemplateComponent4 = new ChangeAppLogoDialog_HtmlTemplateComponent();
      childTemplateComponent4.setTemplateParameters(childTemplateParameters3);
    }
    // The ref name is set to "cald". When the child is created above, its template name is also
    // "cald", and addChildTemplateComponent registers it under that template name, which is the
    // key the Change handler looks up.
    childTemplateComponent4.setRefName("cald");
    TemplateComponent currentTemplateComponent22 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent22 != null) {
      currentTemplateComponent22.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    // The dialog's markup is written inside the outer div, after the table.
    TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  protected void doBuildComponentTree(Map<String, Object> usedCurrentTemplateParameters, TBuilderContext builderContext) {

    // Same lookup as in renderTemplate, but without writing markup. When there is no current
    // component, the dialog is created through the parameter constructor, and no ref name is set
    // here.
    Map<String, Object> childTemplateParameters4 = new StringHashMap();
    TemplateComponent childTemplateComponent5 = null;
    TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent14 != null) {
      String childTemplateName4 = "cald";
      childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName4);
      if (childTemplateComponent5 != null) {
        childTemplateComponent5.setTemplateParameters(childTemplateParameters4);
      } else {
        childTemplateComponent5 = new ChangeAppLogoDialog_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName4, childTemplateParameters4);
      }
      // Registering the child under its template name is what lets the Change handler find it
      // through getChildrenTemplateComponents.
      currentTemplateComponent14.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
    } else {
      childTemplateComponent5 = new ChangeAppLogoDialog_HtmlTemplateComponent(childTemplateParameters4);
    }
    // Recurses into the dialog's own component tree.
    TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);

  }


}
