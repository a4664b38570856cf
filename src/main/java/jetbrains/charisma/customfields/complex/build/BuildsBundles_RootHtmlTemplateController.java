/*
 * Routes requests for the "BuildsBundles" root template to a per-window action, which creates the
 * BuildsBundles_RootHtmlTemplateComponent listing all builds bundles. Unlike the bundle content
 * controller, its action declares no request parameters of its own.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class BuildsBundles_RootHtmlTemplateController extends RootTemplateController {
  public BuildsBundles_RootHtmlTemplateController() {
    super("BuildsBundles");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id parameter is always null, so idParameterValue is not used.
    IdParameter idParameter = null;
    return new BuildsBundles_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("BuildsBundles", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "BuildsBundles";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The component gets this action as its controller and a null parameter map. Its
      // initTemplateParameters then starts from an empty map because an action is present.
      TemplateComponent templateComponent = new BuildsBundles_RootHtmlTemplateComponent(this, rootTemplateName, null);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      builderContext.popCurrentTemplateComponent();
      return templateComponent;
    }
  }
}
