/*
 * Builds the "TextIndex" page inside the SmartAdmin layout. The controller creates one Action per
 * call. The Action's createTemplateComponent wraps a TextIndex_RootHtmlTemplateComponent in a
 * SmartAdmin_LayoutComponent. The root component is pushed on the builder context while it fills
 * the parameter map and has its access checked, and then it is popped. The caller gets back the
 * layout component, not the root one.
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

public class TextIndex_RootHtmlTemplateController extends RootTemplateController {

  public TextIndex_RootHtmlTemplateController() {
    super("TextIndex");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("TextIndex", windowId, actionFactory);

      setIdParameter(idParameter);
    }

    /**
     * Returns null when the root component's access check fails; otherwise returns the layout
     * component with the root nested inside it.
     */
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      // 1. Top level template component
      String rootTemplateName = "TextIndex";

      // 1a/ Adjust root template name and adjust template name
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The same map goes to the layout component's constructor and later to the root component's
      // fillTemplateParameters.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      // 1b/ Layout top level component
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);

      // The layout is referenced by its own template name, while the builder context records the
      // current layout as SmartAdmin.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      // 1c/ Root template component
      TemplateComponent templateComponent = new TextIndex_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);

      // The root template becomes the layout's nested component before any parameters are filled;
      // the layout is the object finally returned.
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      // The root component must be current on the context here, because both
      // fillTemplateParameters and hasAccess below receive that context.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }

      // Reached only after parameters are filled and access is granted, undoing the push above.
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

  }

}
