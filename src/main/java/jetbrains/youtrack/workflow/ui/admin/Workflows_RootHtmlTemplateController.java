/*
 * Serves the "Workflows" admin page. createAction ignores the id value it is given and returns an
 * Action. The Action places a Workflows_RootHtmlTemplateComponent inside a SmartAdmin layout,
 * fills the template parameters and checks access. It returns the layout, or null when access is
 * denied.
 */
package jetbrains.youtrack.workflow.ui.admin;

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

public class Workflows_RootHtmlTemplateController extends RootTemplateController {
  public Workflows_RootHtmlTemplateController() {
    super("Workflows");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The idParameterValue argument is never read; every Action gets a null id parameter.
    IdParameter idParameter = null;
    return new Workflows_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Workflows", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Workflows";
      // Keeps only the first character, upper-cased: "Workflows" gives substring "W", so the root
      // component and its ref name are "W".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters;
      templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new Workflows_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // Pushed so that fillTemplateParameters and hasAccess see the page component as the current
      // one.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // A user without access gets null instead of a layout, and the method returns before the pop
      // below.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }

      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
