/*
 * Serves the MobileLinks root page for each action. createAction returns an Action whose only
 * declared parameter is issue, the key the root component reads. createTemplateComponent wraps a
 * new root component in a MobileUI layout, fills the parameters and checks access. It returns the
 * layout, or null when access is denied.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.link;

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

public class MobileLinks_RootHtmlTemplateController extends RootTemplateController {
  public MobileLinks_RootHtmlTemplateController() {
    super("MobileLinks");
  }

  public ActionController createAction(final String idParameterValue, final String windowId) {
    // idParameterValue is not consulted; the action always gets a null IdParameter.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("MobileLinks", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }

    @SuppressWarnings("rawtypes")
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MobileLinks";
      // Only the first character is kept and upper-cased, so "MobileLinks" becomes "M". That
      // one-letter name becomes the current template name and the root's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map object goes to the layout constructor and to fillTemplateParameters below.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent mobileUILayoutComponent = new MobileUI_LayoutComponent(this, templateParameters);
      mobileUILayoutComponent.setRefName(mobileUILayoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("MobileUI");
      TemplateComponent rootTemplateComponent = new MobileLinks_RootHtmlTemplateComponent(this, mobileUILayoutComponent, rootTemplateName, null);
      mobileUILayoutComponent.setNestedTemplateComponent(rootTemplateComponent);
      rootTemplateComponent.setRefName(rootTemplateName);

      // The root is pushed as the current component first, because its doHasAccess and
      // fillLayoutParameters read the issue through builderContext.getCurrentTemplateComponent().
      builderContext.pushCurrentTemplateComponent(rootTemplateComponent);
      rootTemplateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!rootTemplateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The caller receives the layout, with the root set as its nested component.
      return mobileUILayoutComponent;
    }
  }
}
