/*
 * Registers the "IssueLinkTypes" root page and, for each action, builds a SmartAdmin layout that
 * wraps the page's template component. createAction returns an Action tied to a window id, and the
 * framework then calls createTemplateComponent on it. That method links the layout and the page to
 * each other and lets the page fill the parameter map it shares with the layout while the page is
 * the builder context's current component. It returns the layout as the root to render, or null
 * when the page's hasAccess check fails.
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

public class IssueLinkTypes_RootHtmlTemplateController extends RootTemplateController {
  public IssueLinkTypes_RootHtmlTemplateController() {
    // Action passes this same name to its own base constructor, so the controller and its actions
    // refer to one page.
    super("IssueLinkTypes");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new IssueLinkTypes_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("IssueLinkTypes", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueLinkTypes";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout gets this map when it is constructed, and the page fills the same instance
      // later in fillTemplateParameters.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new IssueLinkTypes_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The links run both ways: the page is constructed with the layout as its parent, and the
      // layout keeps the page as its nested component.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page must be current while fillTemplateParameters and hasAccess run against the
      // context; the pop below is reached only when access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout, not the page, is returned, so rendering starts at the layout and reaches the
      // page through its nested component.
      return layoutComponent;
    }
  }
}
