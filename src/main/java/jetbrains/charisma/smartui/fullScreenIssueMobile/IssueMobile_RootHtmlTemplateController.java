/*
 * Builds the mobile issue page for one issue. createAction wraps the incoming value as the
 * "issueId" parameter and returns an Action. That Action's createTemplateComponent nests an
 * IssueMobile_RootHtmlTemplateComponent inside a MobileUI layout and hands back the layout, so
 * rendering starts from the layout and reaches the page through it.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile;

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

public class IssueMobile_RootHtmlTemplateController extends RootTemplateController {
  public IssueMobile_RootHtmlTemplateController() {
    super("IssueMobile");
  }

  /**
   * Each call makes a new Action bound to this factory and the given window, and the raw id value
   * is not checked here.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    return new IssueMobile_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("IssueMobile", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      return new String[]{"issueId"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueMobile";
      // Only the first character is kept, upper-cased: "IssueMobile" becomes "I". That single
      // letter is then used both as the current template name and as the page component's ref
      // name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new MobileUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("MobileUI");
      TemplateComponent templateComponent = new IssueMobile_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page component is pushed as current before it fills templateParameters, which is the
      // same map the layout was built with, so the layout sees whatever the page puts there.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied, null is returned instead of the layout.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
