/*
 * Serves as the root controller for the "EntityBrowser" page. createAction builds an Action for a
 * window. The Action wraps an entity browser component inside the SmartAdmin layout, fills its
 * parameters, checks access, and returns the layout as the page root.
 */
package jetbrains.charisma.smartui.entityBrowser;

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

public class EntityBrowser_RootHtmlTemplateController extends RootTemplateController {

  public EntityBrowser_RootHtmlTemplateController() {
    super("EntityBrowser");
  }


  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The incoming id parameter value is ignored, and every action gets a null id parameter.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EntityBrowser", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "EntityBrowser";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> rootMap = MapSequence.fromMap(new HashMap<String, Object>());
      TemplateComponent templateComponent;
      LayoutComponent layoutComponent;
      // The layout keeps the same rootMap object that the nested component fills below, so
      // anything the component puts into it is in the layout's map.
      LayoutComponent layoutComponent_1 = new SmartAdmin_LayoutComponent(this, rootMap);
      layoutComponent = layoutComponent_1;
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent_1 = new EntityBrowser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      templateComponent = templateComponent_1;
      // The layout holds the browser component as its nested body, and the component has the
      // layout as its parent.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed so that it is the builder's current component while its parameters
      // are filled and its access is checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(rootMap, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // When access is denied, null is returned instead of a page root.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout, not the nested component, is returned as the root of the page.
      return layoutComponent;
    }
  }
}
