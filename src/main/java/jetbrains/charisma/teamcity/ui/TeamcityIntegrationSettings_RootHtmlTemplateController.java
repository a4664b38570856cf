/*
 * Serves the TeamcityIntegrationSettings page. The controller hands each request an Action, and
 * the Action assembles a SmartAdmin layout around the settings component. It returns that layout
 * for rendering, or null when the access check fails.
 */
package jetbrains.charisma.teamcity.ui;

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

public class TeamcityIntegrationSettings_RootHtmlTemplateController extends RootTemplateController {
  public TeamcityIntegrationSettings_RootHtmlTemplateController() {
    super("TeamcityIntegrationSettings");
  }

  /**
   * Each action is created with a null id parameter, whatever idParameterValue holds.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("TeamcityIntegrationSettings", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "TeamcityIntegrationSettings";
      // Worked example: the name is cut to its first character and upper-cased, so
      // rootTemplateName becomes T. That value is used as the current template name and as the
      // component's name and ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      // The layout is built over the same map that fillTemplateParameters receives below.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The settings component takes the layout as its parent, and the layout records it as its
      // nested component, so the two reference each other.
      TemplateComponent templateComponent = new TeamcityIntegrationSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed so that filling the parameters and the access check run with this component as
      // current. The pop below happens only on the path that returns the layout.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        // A failed access check yields null in place of a layout.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

  }
}
