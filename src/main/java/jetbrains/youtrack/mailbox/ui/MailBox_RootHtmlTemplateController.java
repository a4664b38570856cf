/*
 * Maps the "MailBox" route to an action that builds the page's component tree: an admin layout
 * component that wraps the mailbox settings component. The returned action ignores the incoming id
 * value. The action prepares the builder context's template and layout names, fills the template
 * parameters, and returns the layout only if the access check passes.
 */
package jetbrains.youtrack.mailbox.ui;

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

public class MailBox_RootHtmlTemplateController extends RootTemplateController {

  public MailBox_RootHtmlTemplateController() {
    super("MailBox");
  }

  /**
   * The idParameterValue argument is not read; the action always receives a null IdParameter.
   */
  public ActionController createAction(final String idParameterValue, final String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter) {
      super("MailBox", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "MailBox";
      // Only the first character of the route name is kept and uppercased, so "MailBox" becomes
      // "M", and that is the name the root component is given.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root component gets the layout as its parent and null parameters, then is nested
      // inside the layout so the layout renders it.
      TemplateComponent templateComponent = new MailBox_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // If the current user fails the access check, the method returns null instead of the layout.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
