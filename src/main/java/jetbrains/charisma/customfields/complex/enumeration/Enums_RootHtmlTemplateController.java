/*
 * Provides the "Enums" root controller, which answers action requests by building the enumerations
 * page component. Each action is created without an id parameter. Its createTemplateComponent
 * builds an Enums_RootHtmlTemplateComponent tied to the action and names it in the builder
 * context.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Enums_RootHtmlTemplateController extends RootTemplateController {
  public Enums_RootHtmlTemplateController() {
    super("Enums");
  }

  public ActionController createAction(final String actionId, String containerName) {
    // actionId is not used and no id parameter is set, so every action from this controller is
    // built the same way.
    IdParameter idParameter = null;
    return new Action(containerName, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String containerName, ActionFactory actionFactory, IdParameter idParameter) {
      super("Enums", containerName, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName1 = "Enums";
      // Only the first character of "Enums" is kept and upper-cased, giving "E"; that is the
      // template name set on the context and also the component's control id and ref name.
      rootTemplateName1 = StringUtils.substring(rootTemplateName1, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName1);
      // The parameter map is null here; because the component has an action controller, it builds
      // an empty map in initTemplateParameters.
      TemplateComponent rootTemplateComponent = new Enums_RootHtmlTemplateComponent(this, rootTemplateName1, null);
      rootTemplateComponent.setRefName(rootTemplateName1); // set name to template component for "ref" 
      // The component is pushed and then popped at once, so it is not left as the current
      // component when this returns.
      builderContext.pushCurrentTemplateComponent(rootTemplateComponent);
      builderContext.popCurrentTemplateComponent();
      return rootTemplateComponent;
    }
  }
}
