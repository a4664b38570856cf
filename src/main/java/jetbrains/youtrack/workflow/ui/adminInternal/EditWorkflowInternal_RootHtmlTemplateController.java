/*
 * Builds the page action for the EditWorkflowInternal root template. createAction binds the
 * request's id value as the "name" parameter on a new Action, and that Action later builds the
 * component tree when it renders. The tree is a SmartAdmin layout with the root template component
 * nested inside it. Both share one parameter map, which the root component fills before an access
 * check decides whether the layout is returned.
 */
package jetbrains.youtrack.workflow.ui.adminInternal;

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

public class EditWorkflowInternal_RootHtmlTemplateController extends RootTemplateController {

  public EditWorkflowInternal_RootHtmlTemplateController() {
    super("EditWorkflowInternal");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The incoming id value is bound under "name", which is one of the two parameter names the
    // Action reports.
    IdParameter idParameter = new IdParameter("name", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EditWorkflowInternal", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    /**
     * Request parameter names this action accepts, "w" and "name".
     */
    protected String[] getActionParameterNames() {
      return new String[]{"w", "name"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditWorkflowInternal";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent;

      // The layout and the root component get the same map, so whatever the root component fills
      // in later is visible to the layout.
      layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new EditWorkflowInternal_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);

      // Linking the root component into the layout lets the layout render it as its nested
      // content.
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      // Pushed first so that this component is current while it fills its parameters and checks
      // access.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // If access is denied, null is returned instead of the layout.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

  }

}
