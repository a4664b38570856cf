/*
 * Provides the controller for the EditRole page: it creates an action keyed by the name id
 * parameter and builds the page as a SmartAdmin layout that wraps the EditRole root template
 * component. The layout and the nested component share one template parameter map. That map is
 * filled only after the component has been pushed onto the builder context.
 */
package jetbrains.charisma.smartadmin.role2;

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

public class EditRole_RootHtmlTemplateController extends RootTemplateController {
  public EditRole_RootHtmlTemplateController() {
    super("EditRole");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value from the request is bound to the parameter called name, which is also the first
    // of the action parameter names below.
    IdParameter idParameter = new IdParameter("name", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EditRole", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      return new String[]{"name", "r"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditRole";
      // Only the first character is kept, upper-cased, so EditRole becomes E; that string is then
      // the current template name and the nested component's template name and ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      
      builderContext.setCurrentTemplateName(rootTemplateName);
      
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      
      builderContext.setCurrentLayoutName("SmartAdmin");
      
      TemplateComponent templateComponent = new EditRole_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      
      // Filling happens while the component is current on the context, and the map is the same one
      // handed to the layout, so the layout holds the filled values.
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      
      // When access is denied, null is returned in place of the layout.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      
      builderContext.popCurrentTemplateComponent();
      
      return layoutComponent;
    }
  }
}
