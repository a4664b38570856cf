/*
 * Builds the page for a user profile: a factory method creates an action bound to the userLogin id
 * parameter, and that action assembles the page layout around its root template component.
 * Template parameters flow through one shared map. The layout receives the map first and the root
 * fills it afterwards. The layout is returned only when the root grants access.
 */
package jetbrains.charisma.user.profile;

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

public class User_RootHtmlTemplateController extends RootTemplateController {
  public User_RootHtmlTemplateController() {
    super("User");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The raw request value is kept under the userLogin name, so the action exposes it as its id
    // parameter.
    IdParameter idParameter = new IdParameter("userLogin", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("User", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"user", "userLogin", "tab"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "User";
      // Keeps only the first character, upper-cased, so "User" becomes "U"; that value is both the
      // current template name and the root's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The same map object is handed to the layout and later filled by the root, so parameters
      // the root sets are visible to the layout.
      Map<String, Object> map = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layout = new User_LayoutComponent(this, map);
      layout.setRefName(layout.getTemplateName());
      builderContext.setCurrentLayoutName("User");
      TemplateComponent root = new User_RootHtmlTemplateComponent(this, layout, rootTemplateName, null);
      // Links the root into the layout, so rendering the returned layout also renders the root.
      layout.setNestedTemplateComponent(root);
      root.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(root);
      root.fillTemplateParameters(map, builderContext);
      // Access is checked only after the parameters are filled; when it is denied the caller gets
      // null instead of a layout.
      if (!(root.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layout;
    }
  }
}
