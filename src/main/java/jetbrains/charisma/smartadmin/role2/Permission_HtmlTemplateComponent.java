/*
 * Renders one permission checkbox row for the role in template parameter r and the permission in
 * p, and toggles that permission on the role when the box is clicked. onEnter runs before
 * rendering: it fills a default name and sets the disabled flag from whether the current user
 * holds the permission. renderTemplate writes a div holding the checkbox, a label pointing to it
 * and a description block, with the box checked from the role's current permissions. The click
 * handler repeats the current-user check, then adds or removes the permission according to the
 * submitted box state.
 */
package jetbrains.charisma.smartadmin.role2;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Permission_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and read in renderTemplate; true when the current user does not hold permission
   * p, which marks the row unallowed and disables the checkbox.
   */
  private boolean disabled;

  public Permission_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Permission_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Permission_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Permission_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a given name the component uses the template name Permission.
   */
  public Permission_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Permission", templateParameters);
  }

  public Permission_HtmlTemplateComponent() {
    super(null, null, "Permission");
  }

  protected void initEventHandlers() {
    // Bound to the click event of the permission widget, which is the checkbox rendered below.
    addEventHandler(new TemplateEventHandler(this.getWidget("permission").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity permission = HtmlComponentUtil.getParameter(0, Entity.class);
        // The rendered box is only disabled in the page, so the holding check is made again here,
        // and a click from a user without the permission changes nothing.
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, CurrentUserResidence.getResident())) {
          return;
        }
        // Reads the submitted state of the clicked checkbox: checked adds the permission to role
        // r, unchecked removes it, and both calls also receive r as the entity argument.
        if ((boolean) ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Boolean.class)) {
          ((RoleImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("r")), "Role")).addPermission(permission, (Entity) getTemplateParameters().get("r"));
        } else {
          ((RoleImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("r")), "Role")).removePermission(permission, (Entity) getTemplateParameters().get("r"));
        }
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // A name supplied by the caller wins; only a missing one is replaced by the permission's
    // humanized name, which the label then shows.
    if (getTemplateParameters().get("name") == null) {
      getTemplateParameters().put("name", ((PermissionImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("p")), "Permission")).getHumanizedName(((Entity) getTemplateParameters().get("p"))));
    }
    disabled = !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(((Entity) getTemplateParameters().get("p")), CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" title=\"");
    // The tooltip text is empty unless the row is disabled.
    builderContext.append(HtmlStringUtil.html(disabled ? "You can't change a permission that you don't currently have" : ""));
    builderContext.append("\"");
    // The trailing space lets unallowed join the class list, giving "permission unallowed" for a
    // disabled row and "permission " otherwise.
    builderContext.append(" class=\"permission ");
    if (disabled) {
      builderContext.append("unallowed");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Child elements are indented one level until decreaseIndent before the closing div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name combines the labeled name permission with entity p, so rows for different
    // permissions on one page get distinct names.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permission"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is built from the same id prefix, labeled name and entity that the label's for
    // attribute uses further down.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    if (disabled) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Whether role r currently holds p is registered with the component as the input value under
    // the posted parameter name for this permission, and InputUtil.toBoolean of the registered
    // result decides the checked attribute.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>((boolean) ((RoleImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), "Role")).hasPermission(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), true, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionLabel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionLabel"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Points the label at the checkbox id built from the same name and entity, so clicking the
    // label text toggles the box.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"permOutline\"");
    builderContext.append(">");
    // The description is never set in this component and has to come from the caller's template
    // parameters.
    builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description"))));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
