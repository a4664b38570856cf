/*
 * Builds the SmartAdmin "Users" page. createAction binds the incoming id value to a "groupName"
 * parameter on a private Action. That Action's createTemplateComponent later creates a SmartAdmin
 * layout and nests a Users_RootHtmlTemplateComponent inside it. The one parameter map given to the
 * layout's constructor is later filled by the nested component.
 */
package jetbrains.charisma.smartadmin.user2;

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

public class Users_RootHtmlTemplateController extends RootTemplateController {
  public Users_RootHtmlTemplateController() {
    super("Users");
  }

  public ActionController createAction(final String idParameterValue, final String windowId) {
    IdParameter idParameter;
    // The raw id value from the request is always stored under the name "groupName", which is also
    // one of the Action's parameter names.
    idParameter = new IdParameter("groupName", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter) {
      super("Users", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * These are the request parameter names this action declares, "groupName" included alongside
     * the id parameter.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"query", "groupName", "start", "group", "role", "permission", "project", "online", "reporter"};
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      // Worked example: "Users" becomes "U" plus "sers", which is "Users" again, so the name is
      // unchanged.
      String rootTemplateName = "Users";
      // capitalize the first letter, keep the rest of the name
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This same map instance goes to the layout constructor now and is filled by the nested
      // component at the fill step below.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The layout is passed as the parent, and the null argument is the parameter map for the
      // nested component.
      TemplateComponent templateComponent = new Users_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed before filling so that filling and the access check run with it as
      // the current template. On success it is popped, and the layout, not the nested component,
      // is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied the method returns null instead of a component.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
