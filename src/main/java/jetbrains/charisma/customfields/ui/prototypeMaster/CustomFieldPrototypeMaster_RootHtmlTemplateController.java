/*
 * Serves the CustomFieldPrototypeMaster page. createAction returns an Action, and its
 * createTemplateComponent wraps the page's root component inside a SmartAdmin layout component.
 * The root component and the layout share one parameter map. The root component stays pushed on
 * the builder context while it fills that map. The layout is handed back only when the root
 * component grants access.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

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

@SuppressWarnings("deprecation")
public class CustomFieldPrototypeMaster_RootHtmlTemplateController extends RootTemplateController {
  public CustomFieldPrototypeMaster_RootHtmlTemplateController() {
    super("CustomFieldPrototypeMaster");
  }
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new CustomFieldPrototypeMaster_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("CustomFieldPrototypeMaster", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }
    @SuppressWarnings("deprecation")
    protected String[] getActionParameterNames() {
      // Declares oldPrototype as the only request parameter name this action reads.
      return new String[]{"oldPrototype"};
    }
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "CustomFieldPrototypeMaster";
      // Keeps only the first character, upper-cased, so "CustomFieldPrototypeMaster" becomes "C".
      // That value is set on the context and used as the root component's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      @SuppressWarnings("unchecked")
      Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent;
      layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new CustomFieldPrototypeMaster_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout holds the root component as its nested component; the returned layout is the
      // object that renders the page.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // Access is checked only after the parameters are filled; when it is denied, null is
      // returned instead of the layout.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      // Pops the root component pushed before fillTemplateParameters, so the context's current
      // component is restored before the layout is returned.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
