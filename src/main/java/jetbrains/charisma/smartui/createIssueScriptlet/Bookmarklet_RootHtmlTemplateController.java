/*
 * Defines the root controller for the "Bookmarklet" page and the action it hands out for each
 * request. createAction wraps the incoming id value as parameter "p" and builds an Action. The
 * Action builds the component tree: a Bookmarklet_LayoutComponent that wraps a
 * Bookmarklet_RootHtmlTemplateComponent. The template fills the shared parameter map while it is
 * the builder context's current component. The layout, not the template, is returned as the root.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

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

public class Bookmarklet_RootHtmlTemplateController extends RootTemplateController {

  public Bookmarklet_RootHtmlTemplateController() {
    super("Bookmarklet");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The name "p" must match the single name returned by getActionParameterNames.
    IdParameter idParameter = new IdParameter("p", idParameterValue);
    return new Bookmarklet_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Bookmarklet", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"p"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String methodName = "Bookmarklet";
      // Takes the first character of the method name and upper-cases it, so "Bookmarklet" gives
      // "B". That value is used both as the current template name and as the template component's
      // ref name.
      String templateName = StringUtils.substring(methodName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(templateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Bookmarklet_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("Bookmarklet");

      TemplateComponent templateComponent = new Bookmarklet_RootHtmlTemplateComponent(this, layoutComponent, templateName,
        null);
      // The layout is the returned root, so it has to hold the template component as its nested
      // child or the page body would never be reached.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(templateName);
      // The push and pop bracket fillTemplateParameters so it sees this template component as
      // current. The pop restores the builder context's previous current component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
