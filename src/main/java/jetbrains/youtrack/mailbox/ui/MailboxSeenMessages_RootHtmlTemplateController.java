/*
 * Serves the MailboxSeenMessages page: createAction builds an Action with no id parameter, and the
 * Action builds the component tree for rendering. The MailboxSeenMessages component is wrapped in
 * the SmartAdmin layout, pushed as the builder's current component, and given its parameters. The
 * layout is returned only if the access check passes.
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

public class MailboxSeenMessages_RootHtmlTemplateController extends RootTemplateController {

  public MailboxSeenMessages_RootHtmlTemplateController() {
    super("MailboxSeenMessages");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {

    // The page takes no entity id, so the id parameter is always null and idParameterValue is not
    // used.
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("MailboxSeenMessages", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MailboxSeenMessages";
      // Keeps only the first character of the name, upper-cased, and uses that as the root
      // template name and reference name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      // The SmartAdmin layout shares the templateParameters map that the nested component fills
      // in.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new MailboxSeenMessages_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component must be current on the builder context before its parameters are filled and
      // access is checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      if (!(templateComponent.hasAccess(builderContext))) {
        // Returns null instead of a layout when the current user lacks access.
        return null;
      }

      // Pops the component pushed above before handing the layout back for rendering.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
