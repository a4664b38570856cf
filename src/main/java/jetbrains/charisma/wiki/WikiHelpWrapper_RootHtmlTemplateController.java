/*
 * Each request gets an Action, which builds the page as an "Error" layout with the root component
 * "W" nested in it. The layout is given the same map that fillTemplateParameters later receives,
 * so whatever the root puts into it during that call reaches the layout. createTemplateComponent
 * returns the layout as the top of the tree.
 */
package jetbrains.charisma.wiki;

import java.util.HashMap;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Root controller for the "WikiHelpWrapper" page (the "Wiki help" links of the header, comment and
 * issue editors), shown inside the "Error" layout.
 */
public class WikiHelpWrapper_RootHtmlTemplateController extends RootTemplateController {
  public WikiHelpWrapper_RootHtmlTemplateController() {
    super("WikiHelpWrapper");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id parameter value is not used, and the action clears its own id parameter.
    return new WikiHelpWrapper_RootHtmlTemplateController.Action(windowId, this);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory) {
      super("WikiHelpWrapper", windowId, actionFactory);
      this.setIdParameter(null);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      // The current template name and layout name are set before the components that read them are
      // made.
      builderContext.setCurrentTemplateName("W");
      HashMap<String, Object> templateParameters = new HashMap<String, Object>();
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new WikiHelpWrapper_RootHtmlTemplateComponent(this, layoutComponent, "W");
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName("W");
      // The root is current only while it fills the parameters and is popped right after, which
      // leaves the context's stack as it was.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The layout, not the root, is returned, since the root lives inside it as the nested
      // component.
      return layoutComponent;
    }
  }
}
