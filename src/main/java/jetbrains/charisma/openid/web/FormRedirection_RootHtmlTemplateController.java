/*
 * Controller that serves the FormRedirection root template. createAction builds an Action, and the
 * Action creates the root component, names it in the builder context and returns it to the caller.
 */
package jetbrains.charisma.openid.web;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class FormRedirection_RootHtmlTemplateController extends RootTemplateController {
  public FormRedirection_RootHtmlTemplateController() {
    super("FormRedirection");
  }

  /**
   * idParameterValue is not read; every action gets a null IdParameter.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new FormRedirection_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("FormRedirection", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "FormRedirection";
      // Keeps only the first character, upper-cased: "FormRedirection" becomes "F", and that name
      // is used for the current template, the component and its ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      TemplateComponent templateComponent = new FormRedirection_RootHtmlTemplateComponent(this, rootTemplateName, null);
      templateComponent.setRefName(rootTemplateName);
      // Pushed and popped at once, so the component is current only for that moment and the stack
      // is left as it was found.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      builderContext.popCurrentTemplateComponent();
      return templateComponent;
    }
  }
}
