/*
 * Builds the page for editing a group: the controller turns the request's id value into a "name"
 * id parameter and hands it to an Action, which assembles a SmartAdmin layout wrapping an
 * EditGroup_RootHtmlTemplateComponent. The nested component fills the parameter map shared with
 * the layout and then decides access; a denied request yields null instead of the layout.
 */
package jetbrains.charisma.smartadmin.group2;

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

public class EditGroup_RootHtmlTemplateController extends RootTemplateController {
  public EditGroup_RootHtmlTemplateController() {
    super("EditGroup");
  }

  @Override
  public ActionController createAction(String _idParameterValue, String _windowId) {
    // The id from the request becomes the "name" parameter, the first of the action parameter
    // names declared below.
    IdParameter _idParameter = new IdParameter("name", _idParameterValue);
    return new Action(_windowId, this, _idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String _windowId, ActionFactory _actionFactory, IdParameter _idParameter) {
      super("EditGroup", _windowId, _actionFactory);
      setIdParameter(_idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // The action accepts "name", "ug" and "b" as its parameters.
      return new String[]{"name", "ug", "b"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext _builderContext) {
      String _rootTemplateName = "EditGroup";
      _rootTemplateName = StringUtils.substring(_rootTemplateName, 0, 1).toUpperCase();
      _builderContext.setCurrentTemplateName(_rootTemplateName);
      // Layout and nested component share this one map: the layout gets it empty here and sees the
      // entries fillTemplateParameters adds below.
      Map<String, Object> _templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent _layoutComponent = new SmartAdmin_LayoutComponent(this, _templateParameters);
      _layoutComponent.setRefName(_layoutComponent.getTemplateName());
      _builderContext.setCurrentLayoutName("SmartAdmin");
      // The nested component is linked both ways: it knows the layout as its parent, and the
      // layout is told to render it inside itself.
      TemplateComponent _templateComponent = new EditGroup_RootHtmlTemplateComponent(this, _layoutComponent, _rootTemplateName, null);
      _layoutComponent.setNestedTemplateComponent(_templateComponent);
      _templateComponent.setRefName(_rootTemplateName);
      // Pushed so that it is the current component while fillTemplateParameters and hasAccess run
      // against the context.
      _builderContext.pushCurrentTemplateComponent(_templateComponent);
      _templateComponent.fillTemplateParameters(_templateParameters, _builderContext);
      // Access is checked after the parameters are filled, so the check can use them; null tells
      // the caller there is nothing to render.
      if (!(_templateComponent.hasAccess(_builderContext))) {
        return null;
      }
      _builderContext.popCurrentTemplateComponent();
      return _layoutComponent;
    }
  }
}
