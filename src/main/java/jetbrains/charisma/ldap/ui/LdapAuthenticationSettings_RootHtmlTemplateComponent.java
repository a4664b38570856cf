/*
 * Builds the root "LdapAuthenticationSettings" page. It sets the page title and only allows
 * administrators when the LDAP feature is licensed. Both rendering and tree-building embed one
 * child, LdapServerSettings_HtmlTemplateComponent, with an empty parameter map. Each reuses a
 * child from an earlier pass if there is one and otherwise creates it. Rendering writes the
 * child's output. doBuildComponentTree only builds the component tree.
 */
package jetbrains.charisma.ldap.ui;

import java.util.Map;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

public class LdapAuthenticationSettings_RootHtmlTemplateComponent extends TemplateComponent {

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LdapAuthenticationSettings", templateParameters);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent() {
    super(null, null, "LdapAuthenticationSettings");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title joins the fixed page name and the application name from the "centralManager" bean
    // with " | ".
    MapSequence.fromMap(templateParameters).put("title", "LDAP Authentication Settings" + " | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Both conditions must hold: the current user has the ADMIN_APP permission, and the LDAP
    // license flag is set, as checked through GLOBAL's available. Because && stops early, the
    // license is only checked for admins.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()) && ((LdapServerSettingsImpl) (DnqUtils.getPersistentClassInstance((LdapServerSettingsImpl.GLOBAL.get()), "LdapServerSettings"))).available(LdapServerSettingsImpl.GLOBAL.get());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The child gets an empty parameter map, so it reads everything it needs from the stored
    // settings, not from this page.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "LdapServerSettings";
      // Reuses the child from the earlier pass if one exists under this name, and gives it the
      // fresh parameters. Otherwise it builds a new child attached to this component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new LdapServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is created on its own and gets the parameters through
      // a setter instead of the constructor.
      childTemplateComponent = new LdapServerSettings_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set on every pass, whether the child was reused or new.
    childTemplateComponent.setRefName("LdapServerSettings");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Attaches the child only when a current component exists. For a standalone child this step
      // is skipped.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Builds and renders the child into the same builder context, then ends the line.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child lookup in renderTemplate but only builds the tree. Here the child is
   * attached inside the non-null branch. Without a current component, the Map constructor is used
   * instead of a setter.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // create and init new component
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "LdapServerSettings";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LdapServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new LdapServerSettings_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected Map<String, Object> initTemplateParameters() {
    // When an action controller is present, it starts from a new empty map. Otherwise the
    // superclass supplies the parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
