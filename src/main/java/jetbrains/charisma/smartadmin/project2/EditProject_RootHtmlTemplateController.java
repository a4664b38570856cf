/*
 * Serves the EditProject page: createAction wraps the request's id value as a shortName id
 * parameter, and the Action's createTemplateComponent nests an
 * EditProject_RootHtmlTemplateComponent inside the SmartAdmin layout. The page fills a parameter
 * map that was also handed to the layout. The page's access check decides whether the layout or
 * null is returned.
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

public class EditProject_RootHtmlTemplateController extends RootTemplateController {
  public EditProject_RootHtmlTemplateController() {
    super("EditProject");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The incoming id value is bound to the name shortName; for example, the value "ABC" gives an
    // IdParameter named shortName holding "ABC".
    IdParameter idParameter = new IdParameter("shortName", idParameterValue);
    return new EditProject_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EditProject", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * Declares the three request parameter names this action reads; shortName matches the name
     * used for the id parameter in createAction.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"p", "shortName", "isNew"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditProject";
      // Leaves only the upper-cased first letter, so "EditProject" becomes "E" before it is set as
      // the template name and as the page's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new EditProject_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Parameters are filled and access is checked while the page is the current template
      // component on the builder context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // The pop happens only on the granted path. When hasAccess is false the method returns null
      // right after the push, and the layout built above is not returned.
      if (templateComponent.hasAccess(builderContext)) {
        builderContext.popCurrentTemplateComponent();
      } else {
        return null;
      }
      return layoutComponent;
    }
  }
}
