/*
 * Builds the Roles page for a request: createAction returns an Action, whose
 * createTemplateComponent nests a Roles_RootHtmlTemplateComponent inside a SmartAdmin layout,
 * fills its parameters, checks access and returns the layout to render.
 */
package jetbrains.charisma.smartadmin.role2;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Roles_RootHtmlTemplateController extends RootTemplateController {
  public Roles_RootHtmlTemplateController() {
    super("Roles");
  }

  /**
   * idParameterValue is not read, so every action is created with a null id parameter.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Roles", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Roles";
      // The name is cut to its first character and upper-cased, so "Roles" becomes "R". That value
      // serves as both the current template name and the root component's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout shares templateParameters with the root component, which fills them a few steps
      // later, and the layout is ref-named after its own template name.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new Roles_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component is current on the builder context while its parameters are filled and
      // access is checked; it is popped only when access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When the current user lacks READ_ROLE, null is returned instead of a component.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
