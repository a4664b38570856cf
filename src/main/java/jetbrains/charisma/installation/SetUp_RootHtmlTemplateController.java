/*
 * Maps every "SetUp" action to an action controller that assembles the page: a "StandaloneSetup"
 * layout wrapping the root setup template component. The root is pushed as the current template
 * component while its parameters are filled and its access is checked. If access is granted, the
 * root is popped and the layout is returned as the tree to build; otherwise the result is null.
 */
package jetbrains.charisma.installation;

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

public class SetUp_RootHtmlTemplateController extends RootTemplateController {

  public SetUp_RootHtmlTemplateController()  {
    super("SetUp");
  }

  @Override
  public ActionController createAction(String actionName, String windowId)  {
    Action action;
    IdParameter idParameter = null;
    action = new Action(windowId, this, idParameter);
    return action;
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter)  {
      super("SetUp", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override()
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext)  {
      String rootTemplateName = "SetUp";
      
      String rootTemplateNameFirstUpper = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateNameFirstUpper);
      
      // This empty map is given to the layout and is also used to fill the root's parameters.
      Map<String, Object> layoutParameters = MapSequence.fromMap(new HashMap<String, Object>());
      
      LayoutComponent layoutComponent = new StandaloneSetup_LayoutComponent(this, layoutParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      
      builderContext.setCurrentLayoutName("StandaloneSetup");
      
      // The layout is the root's parent, and the root is also set as the layout's nested
      // component, so each refers to the other.
      TemplateComponent rootTemplateComponent = new SetUp_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateNameFirstUpper, null);
      layoutComponent.setNestedTemplateComponent(rootTemplateComponent);
      
      rootTemplateComponent.setRefName(rootTemplateNameFirstUpper);
      builderContext.pushCurrentTemplateComponent(rootTemplateComponent);
      rootTemplateComponent.fillTemplateParameters(layoutParameters, builderContext);
      // A null result means no component tree is returned for this request.
      if (!rootTemplateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
