/*
 * Serves the PrintIssue page: each request gets an Action that accepts the single "issue"
 * parameter and builds a Print layout component with a PrintIssue_RootHtmlTemplateComponent nested
 * inside it. The layout, not the page component, is what the action returns. The page and the
 * layout share one parameter map, so values the page writes while filling parameters, such as the
 * issue title, become layout parameters.
 */
package jetbrains.charisma.smartui.print;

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

public class PrintIssue_RootHtmlTemplateController extends RootTemplateController {
  public PrintIssue_RootHtmlTemplateController() {
    super("PrintIssue");
  }

  /**
   * The action is always created with a null IdParameter, whatever idParameterValue holds;
   * windowId is passed through unchanged.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new PrintIssue_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("PrintIssue", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    /**
     * "issue" is the only action parameter, and it is the one the page component's
     * initTemplateParameters reads.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "PrintIssue";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This map becomes the layout's parameters and is later filled by the page component, so
      // both components share it.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      final LayoutComponent layoutComponent = new Print_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Print");
      TemplateComponent templateComponent = new PrintIssue_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page component must be current before fillTemplateParameters and hasAccess run,
      // because both read the issue through builderContext.getCurrentTemplateComponent().
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // If READ access is denied, null is returned instead of any component.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
