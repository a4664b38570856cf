/*
 * Turns a PrintIssues request into components to render. createAction wraps the given id value as
 * the "projectKey" parameter of a private Action, which declares "projectKey" and "q" as its
 * parameters. Action's createTemplateComponent nests the PrintIssues root component inside a Print
 * layout, fills its parameters and checks access. It returns the layout as the root to render, or
 * null when access is denied.
 */
package jetbrains.charisma.smartui.print;

import java.util.HashMap;
import java.util.Map;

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

public class PrintIssues_RootHtmlTemplateController extends RootTemplateController {

  public PrintIssues_RootHtmlTemplateController() {
    super("PrintIssues");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value becomes projectKey, which the root component uses to pick a project.
    IdParameter idParameter = new IdParameter("projectKey", idParameterValue);
    return new PrintIssues_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("PrintIssues", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // These names match the keys the root component reads in initTemplateParameters.
      return new String[]{"projectKey", "q"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "PrintIssues";
      // Only the first letter is kept and upper-cased, so "PrintIssues" becomes "P", which is used
      // as both the current template name and the ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Print_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Print");
      // Parameters are passed as null; the root component's initTemplateParameters reads
      // projectKey and q from this action when a controller is set.
      TemplateComponent templateComponent = new PrintIssues_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component is current while its parameters are filled and its access is checked;
      // it is popped only when access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    @Override
    public boolean isStreamedOutput() {
      return true;
    }

  }

}
