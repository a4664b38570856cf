/*
 * Serves the "CustomFieldsConfiguration" root page. Each action builds a SmartAdmin layout that
 * wraps a CustomFieldsConfiguration_RootHtmlTemplateComponent and hands back the layout, or null
 * when the access check fails.
 */
package jetbrains.charisma.customfields.ui;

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

public class CustomFieldsConfiguration_RootHtmlTemplateController extends RootTemplateController {
  public CustomFieldsConfiguration_RootHtmlTemplateController() {
    super("CustomFieldsConfiguration");
  }

  /**
   * The id parameter value is ignored, and every action gets a null IdParameter.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("CustomFieldsConfiguration", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      {
        String rootTemplateName = "CustomFieldsConfiguration";
        // The root template name becomes its first character in upper case, "C" here. That value
        // is used as the current template name, the component's name and its ref name.
        rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
        builderContext.setCurrentTemplateName(rootTemplateName);
        Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String,Object>());
        // The layout and the root component's fill step share one parameter map, so values the
        // root component fills in, such as the page title, are visible to the layout.
        LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
        layoutComponent.setRefName(layoutComponent.getTemplateName());
        builderContext.setCurrentLayoutName("SmartAdmin");
        TemplateComponent templateComponent = new CustomFieldsConfiguration_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
        layoutComponent.setNestedTemplateComponent(templateComponent);
        templateComponent.setRefName(rootTemplateName);
        // The root component is pushed as current so that parameter filling and the access check
        // run in its context.
        builderContext.pushCurrentTemplateComponent(templateComponent);
        templateComponent.fillTemplateParameters(templateParameters, builderContext);
        if (!(templateComponent.hasAccess(builderContext))) {
          return null;
        }
        builderContext.popCurrentTemplateComponent();
        // The layout, not the root component, is returned; the root is reached through the
        // layout's nested component.
        return layoutComponent;
      }
    }
  }
}
