/*
 * Registers the "EditUser" page. Each request creates an action whose id value is bound to
 * parameter "login". The action builds the SmartAdmin layout with the EditUser root component
 * nested inside it. Building pushes the root component, fills one parameter map that the layout
 * shares, and returns the layout, or null when the root component denies access.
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

public class EditUser_RootHtmlTemplateController extends RootTemplateController {

  public EditUser_RootHtmlTemplateController() {
    super("EditUser");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter;
    // The incoming id value is stored under "login", one of the names the action accepts.
    idParameter = new IdParameter("login", idParameterValue);
    return new EditUser_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EditUser", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // The request parameters this action accepts are tab, login and u.
      return new String[]{"tab", "login", "u"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditUser";
      // substring(0, 1) keeps only the first character, so "EditUser" becomes "E". That letter
      // becomes the builder's current template name, the root component's template name and its
      // ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout and the root component share this map, so values filled in by
      // fillTemplateParameters below are visible to both.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new EditUser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout wraps the root component, and the method returns the layout, not the root.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When hasAccess is false, null is returned in place of the layout.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
