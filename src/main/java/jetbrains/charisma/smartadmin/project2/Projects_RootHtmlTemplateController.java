/*
 * Serves the Projects page: createAction builds an Action with no id parameter, and the Action's
 * createTemplateComponent nests a Projects_RootHtmlTemplateComponent inside the SmartAdmin layout.
 * The map passed to the layout constructor is the one the page later fills. The page's access
 * check runs while it is the current template component and decides whether the layout or null is
 * returned.
 */
package jetbrains.charisma.smartadmin.project2;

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

public class Projects_RootHtmlTemplateController extends RootTemplateController {
  public Projects_RootHtmlTemplateController() {
    super("Projects");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Projects_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Projects", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Projects";
      // "Projects" is cut to its upper-cased first letter, "P", which becomes both the current
      // template name and the page's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      // The layout's ref name is its own template name, while the current layout name on the
      // builder context is set to SmartAdmin before the page is built.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new Projects_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      // Parameters are filled while the page is pushed as the current component, so both the fill
      // and the access check find it on the builder context.
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // The pop happens only when access is granted. Otherwise null is returned in place of the
      // layout.
      if (templateComponent.hasAccess(builderContext)) {
        builderContext.popCurrentTemplateComponent();
      } else {
        return null;
      }
      return layoutComponent;
    }
  }
}
