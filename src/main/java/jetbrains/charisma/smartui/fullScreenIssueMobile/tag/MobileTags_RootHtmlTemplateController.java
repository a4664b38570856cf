/*
 * Serves requests for the "MobileTags" page. Each action builds a MobileUI layout, nests the tags
 * page component inside it, fills the page's parameters, and returns the layout only if access is
 * granted. The action declares "issue" as its only request parameter, which the page component
 * reads to find its issue.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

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

public class MobileTags_RootHtmlTemplateController extends RootTemplateController {
  public MobileTags_RootHtmlTemplateController() {
    super("MobileTags");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new MobileTags_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("MobileTags", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // Names the request parameters this action reads; "issue" is the only one.
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MobileTags";
      // rootTemplateName becomes its first character upper-cased, so "MobileTags" turns into "M".
      // That value is then used as the current template name, the component's template name and
      // its ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new MobileUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("MobileUI");
      TemplateComponent templateComponent = new MobileTags_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page is pushed as the current component, so calls that read the builder context's
      // current component resolve to it; if access is denied, null is returned instead of the
      // layout.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      // On success the page is popped and the layout is returned, with the page set as its nested
      // component.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
