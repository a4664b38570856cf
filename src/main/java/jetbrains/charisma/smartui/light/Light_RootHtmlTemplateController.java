/*
 * Routes requests for the `Light` template to an action that builds the component tree: a
 * `Light_LayoutComponent` wrapping a `Light_RootHtmlTemplateComponent`. The action declares `p` as
 * its only parameter. It returns the layout only when the nested component grants access.
 */
package jetbrains.charisma.smartui.light;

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

public class Light_RootHtmlTemplateController extends RootTemplateController {
  public Light_RootHtmlTemplateController() {
    super("Light");
  }

  /**
   * The action is always built with a null id parameter, whatever `idParameterValue` is.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Light", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"p"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Light";
      // Only the first character is kept and upper-cased, so the name set here is `L`.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new Light_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Light");

      // The root component is nested inside the layout and pushed as the current component before
      // its parameters are filled. `hasAccess` and the rendering code read the current component
      // from `builderContext`.
      TemplateComponent templateComponent = new Light_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // Without access the action returns null and stops here, before the pop below.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }

      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
