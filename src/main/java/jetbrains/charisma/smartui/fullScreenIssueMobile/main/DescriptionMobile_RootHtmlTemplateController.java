/*
 * Serves the "DescriptionMobile" root page. createAction returns an Action whose only request
 * parameter is "issue". Action.createTemplateComponent builds a MobileUI layout and nests a
 * DescriptionMobile_RootHtmlTemplateComponent inside it. Both share one parameter map, which the
 * root component fills while it is pushed as the builder's current component. Access is checked
 * before the layout is returned.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.layout.MobileUI_LayoutComponent;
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

public class DescriptionMobile_RootHtmlTemplateController extends RootTemplateController {
  public DescriptionMobile_RootHtmlTemplateController() {
    super("DescriptionMobile");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    // Each call makes a new Action bound to the given window id, with this controller as its
    // ActionFactory.
    return new DescriptionMobile_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("DescriptionMobile", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * "issue" is the only action parameter name; the root component's initTemplateParameters reads
     * it to look up the entity.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "DescriptionMobile";
      // Keeps only the upper-cased first character, so "DescriptionMobile" becomes "D", and that
      // is the name used below for the current template and the ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      // The layout gets the shared map; the root component fills it later, so the layout sees the
      // title, body class and issue.
      LayoutComponent layoutComponent = new MobileUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("MobileUI");

      // The layout is the parent, and null is passed for the component's own parameter map.
      TemplateComponent templateComponent = new DescriptionMobile_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // Must come before fillTemplateParameters, because the component reads the issue through
      // getCurrentTemplateComponent().
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // If READ access is denied, the method returns null instead of a layout.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }

      // Popping restores the previous current component before the layout is handed back for
      // rendering.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
