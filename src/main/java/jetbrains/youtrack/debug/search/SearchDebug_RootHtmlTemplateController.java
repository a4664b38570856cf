/*
 * Serves the "SearchDebug" page: createAction builds an Action that accepts the listed request
 * parameters, and the Action assembles the page as a root template component nested in the
 * SmartAdmin layout. The layout component, not the root one, is returned for rendering, and null
 * is returned when the access check fails.
 */
package jetbrains.youtrack.debug.search;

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

public class SearchDebug_RootHtmlTemplateController extends RootTemplateController {

  public SearchDebug_RootHtmlTemplateController() {
    super("SearchDebug");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // No id parameter is used: idParameterValue is ignored and the action gets a null IdParameter.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("SearchDebug", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      return new String[]{"impersonated", "query", "pageSize", "sorted", "clearCaches", "secured", "securedByGroups"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "SearchDebug";
      // StringUtils.substring keeps only characters 0 to 1, so "SearchDebug" becomes "S", which is
      // then upper-cased and used as both the template name and the ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // Shared by the layout and the root component; fillTemplateParameters fills it once both
      // exist.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
// adding layout component
      final LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      final TemplateComponent templateComponent = new SearchDebug_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component is pushed before its parameters are filled and its access is checked,
      // and it is popped only when access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }

}
