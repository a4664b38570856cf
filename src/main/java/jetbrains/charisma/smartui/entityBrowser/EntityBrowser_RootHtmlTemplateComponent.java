/*
 * Renders the admin-only entity browser page, whose body is a single "EntityTypes" child
 * component. The page title is "Entity Browser | " followed by the application name from the
 * "centralManager" bean. Access requires the ADMIN_APP permission for the current user. Rendering
 * and tree building follow the same pattern. When the builder context has a current component, a
 * child left from an earlier build under the name "EntityTypes" is reused, and otherwise a new one
 * is created. In every branch the child is given a new empty parameter map.
 */
package jetbrains.charisma.smartui.entityBrowser;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.entitybrowser.ui.EntityTypes_HtmlTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

public class EntityBrowser_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * receive, and the one not passed is null. Without a template name, the name defaults to
   * "EntityBrowser".
   */
  public EntityBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EntityBrowser", templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent() {
    super(null, null, "EntityBrowser");
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // For an application named "Tracker", the title becomes "Entity Browser | Tracker".
    MapSequence.fromMap(templateParameters).put("title", "Entity Browser | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // The current resident is resolved as a persistent "User" and checked for ADMIN_APP. The same
    // resident is passed as the user and as the permission context.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The indent before the child and the newline after it put the child's markup on its own
    // indented line.
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "EntityTypes";
      // A child from an earlier build is reused rather than rebuilt, and only its parameters are
      // replaced.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EntityTypes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built standalone under its default name.
      childTemplateComponent = new EntityTypes_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The reference name is set to "EntityTypes" in all three branches.
    childTemplateComponent.setRefName("EntityTypes");
    {
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      // The child is attached only when a current component exists, so a standalone child stays
      // unattached.
      if (currentTemplateComponent_1 != null) {
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    // The child writes into the same builder context, so its output lands between the indent and
    // the newline.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "EntityTypes";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EntityTypes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike rendering, this pass attaches the child directly to the current component it was
      // looked up under.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new EntityTypes_HtmlTemplateComponent(childTemplateParameters);
    }
    // The child's own subtree is built recursively in the same context.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    // A component created for an action starts from an empty map, while other components use the
    // parent's default parameters.
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
