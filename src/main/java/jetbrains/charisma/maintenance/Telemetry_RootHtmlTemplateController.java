/*
 * Builds the root page for the Telemetry action. createAction returns an Action, and the framework
 * asks that Action for the component tree to render. createTemplateComponent nests a
 * Telemetry_RootHtmlTemplateComponent inside the SmartAdmin layout, and both share one parameter
 * map. It returns the layout as the root, or null when the page denies access.
 */
package jetbrains.charisma.maintenance;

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

public class Telemetry_RootHtmlTemplateController extends RootTemplateController {

  public Telemetry_RootHtmlTemplateController() {
    super("Telemetry");
  }

  @Override
  public ActionController createAction(final String actionId, String windowId) {
    // No id parameter is taken from the request here, so the Action always gets null, and actionId
    // is ignored.
    IdParameter idParameter = null;
    return new Telemetry_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Telemetry", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String currentTemplateName = "Telemetry";
      // Only the first character is kept, upper-cased, so "Telemetry" becomes "T". That value
      // becomes the context's template name, the component's name and its ref name.
      currentTemplateName = StringUtils.substring(currentTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(currentTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new Telemetry_RootHtmlTemplateComponent(this, layoutComponent, currentTemplateName, null);
      // The page is attached to the layout and made the current component before parameters are
      // filled. fillTemplateParameters and hasAccess then work against it, and the component is
      // popped before the layout is returned.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(currentTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // When access is denied, the caller gets null instead of a layout.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }

      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
