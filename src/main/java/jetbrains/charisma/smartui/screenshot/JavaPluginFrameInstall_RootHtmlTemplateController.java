/*
 * Builds the page for the "JavaPluginFrameInstall" action by nesting its root template component
 * inside a JavaPluginLayout layout component. The controller creates an Action for each request,
 * and the Action's createTemplateComponent wires the layout, the root component and one shared
 * parameter map. The layout component, not the root component, is what gets returned to the
 * framework.
 */
package jetbrains.charisma.smartui.screenshot;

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

public class JavaPluginFrameInstall_RootHtmlTemplateController extends RootTemplateController {
  public JavaPluginFrameInstall_RootHtmlTemplateController() {
    super("JavaPluginFrameInstall");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter;
    // The incoming idParameterValue is not read, so every action is created with a null id
    // parameter and only the window id varies.
    idParameter = null;
    return new JavaPluginFrameInstall_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("JavaPluginFrameInstall", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "JavaPluginFrameInstall";
      // Keeps only the first character, upper-cased, so "JavaPluginFrameInstall" becomes "J"; that
      // value is used as both the current template name and the root component's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters;
      templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent;
      // The same templateParameters map is handed to the layout here and filled by the root
      // component below, so the layout sees whatever the root component puts into it.
      layoutComponent = new JavaPluginLayout_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("JavaPluginLayout");
      TemplateComponent templateComponent;
      templateComponent = new JavaPluginFrameInstall_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Layout and root component reference each other: the root is built with the layout as its
      // container, and the layout is told which component to render inside itself.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // The root component is pushed as the current one while it fills parameters, then popped, so
      // the builder's component stack is unchanged when this method returns.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
