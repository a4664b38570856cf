/*
 * Registers the root page "ProjectCustomFieldMaster" and builds it inside the SmartAdmin layout.
 * createAction makes an Action that reads the "project" and "prototype" request parameters.
 * createTemplateComponent nests the page in the layout, fills the template parameters and checks
 * access before it returns the layout.
 */
package jetbrains.charisma.customfields.ui.master;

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

public class ProjectCustomFieldMaster_RootHtmlTemplateController extends RootTemplateController {
  public ProjectCustomFieldMaster_RootHtmlTemplateController() {
    super("ProjectCustomFieldMaster");
  }
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new ProjectCustomFieldMaster_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("ProjectCustomFieldMaster", windowId, actionFactory);
      setIdParameter(idParameter);
    }
    protected String[] getActionParameterNames() {
      // Names of the request parameters this action accepts.
      return new String[]{"project", "prototype"};
    }
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ProjectCustomFieldMaster";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 0 + 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout and the page share one parameter map: the layout gets it at construction and
      // the page fills it in fillTemplateParameters.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new ProjectCustomFieldMaster_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout wraps the page, and the layout is what gets returned, with the page nested
      // inside it.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page stays the current component while it fills parameters and checks access, and it
      // is popped before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // If access is denied, null is returned instead of the layout.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
