/*
 * Routes requests for the "BuildsBundleContent" root template to a per-window action that builds
 * its root component. The controller only creates the action. The action declares which request
 * parameters it accepts and, when asked, creates a BuildsBundleContent_RootHtmlTemplateComponent
 * bound to itself. BuildsBundleImpl.getEditor names this same template, so this is the editor
 * shown for a builds bundle.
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

public class BuildsBundleContent_RootHtmlTemplateController extends RootTemplateController {
  public BuildsBundleContent_RootHtmlTemplateController() {
    super("BuildsBundleContent");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id parameter is always null here, so any incoming idParameterValue is ignored and the
    // action is keyed only by window id.
    IdParameter idParameter = null;
    return new BuildsBundleContent_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("BuildsBundleContent", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // Only the "bundle" and "project" request parameters are taken over by this action; other
      // request parameters are not listed for it.
      return new String[]{"bundle", "project"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "BuildsBundleContent";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The component gets a null parameter map and this action as its controller, so it builds
      // its own parameters from the action.
      TemplateComponent templateComponent = new BuildsBundleContent_RootHtmlTemplateComponent(this, rootTemplateName, null);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      builderContext.popCurrentTemplateComponent();
      return templateComponent;
    }
  }
}
