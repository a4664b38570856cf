/*
 * Renders the admin page for OpenID integration settings: a titled panel whose body embeds an
 * OpenIdSettings child component. Only users holding the ADMIN_APP permission pass the access
 * check, and fillLayoutParameters hands the page title to the enclosing layout. renderTemplate and
 * doBuildComponentTree attach the same child in the same way, reusing the child built on the
 * previous pass when the builder context still has it, so a rebuild keeps that instance instead of
 * replacing it. initTemplateParameters starts from an empty map when an action controller drives
 * the component, and otherwise defers to the superclass.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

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

public class OpenIdIntegrationSettings_RootHtmlTemplateComponent extends TemplateComponent {
  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with no controller and no parent; the template name is fixed to
   * OpenIdIntegrationSettings.
   */
  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdIntegrationSettings", templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent() {
    super(null, null, "OpenIdIntegrationSettings");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title is the fixed text joined with the application name from the centralManager bean,
    // for an application named X giving "OpenID Integration Settings | X".
    MapSequence.fromMap(templateParameters).put("title", "OpenID Integration Settings | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Loads the current resident as a persistent User and asks whether it has ADMIN_APP, passing
    // the same resident again as the second argument.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indentation goes up one level for the panel's inner lines and comes back down before the
    // closing div, so the two calls must stay paired.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append("OpenID Integration");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    {
      // Each pass builds a fresh empty parameter map, so the child never receives parameters from
      // this page.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "OpenIdSettings";
        // A child built on an earlier pass is looked up by name and reused with the new
        // parameters; a new one is made only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created standalone and is not registered with
        // any parent below.
        childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("OpenIdSettings");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        // Registers the child with the current component under its template name, the same name
        // looked up above.
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its HTML here, between the opening and closing jt-bl-north div, so this
      // call must stay between those two appends.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Picks or creates the child just as renderTemplate does, but only builds the component tree and
   * writes no HTML.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "OpenIdSettings";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Unlike renderTemplate, the standalone child gets its parameter map through the
        // constructor.
        childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    Map<String, Object> rootMap = null;
    // With an action controller the parameters start empty and the superclass defaults are
    // skipped.
    if (action != null) {
      rootMap = new StringHashMap();
      return rootMap;
    } else {
      rootMap = super.initTemplateParameters();
    }
    return rootMap;
  }
}
