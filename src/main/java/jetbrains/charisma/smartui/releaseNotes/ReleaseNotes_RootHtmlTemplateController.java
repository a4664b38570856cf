/*
 * Root controller for the "ReleaseNotes" page. Each createAction call yields an Action that
 * carries "projectKey" as its id parameter and declares the page's request parameters. When
 * rendering starts, the Action builds the component tree, a ReleaseNotes layout wrapping the root
 * template component, and marks its output as streamed. Template parameters are filled while the
 * root component is pushed as current, and access is checked before the layout is returned.
 */
package jetbrains.charisma.smartui.releaseNotes;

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

public class ReleaseNotes_RootHtmlTemplateController extends RootTemplateController {
  public ReleaseNotes_RootHtmlTemplateController() {
    super("ReleaseNotes");
  }

  @Override
  public ActionController createAction(String appliedIdParameter, String controlId) {
    IdParameter idParameter = new IdParameter("projectKey", appliedIdParameter);
    return new Action(controlId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String controlId, ActionFactory factory, IdParameter idParameter) {
      super("ReleaseNotes", controlId, factory);
      this.setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // These names are the request parameters the Action accepts for the page, with "projectKey"
      // also serving as the id parameter.
      return new String[]{"projectKey", "q", "title", "token", "verbose"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext tBuilderContext) {
      String rootTemplateName = "ReleaseNotes";
      // Keeps only the first character, upper-cased, so "ReleaseNotes" becomes "R". That short
      // name is set as the current template name and is used as the root component's name and
      // refName.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      tBuilderContext.setCurrentTemplateName(rootTemplateName);
      // One map is shared by the layout and by fillTemplateParameters.
      Map<String, Object> commonParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new ReleaseNotes_LayoutComponent(this, commonParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      TemplateComponent templateComponent;
      tBuilderContext.setCurrentLayoutName("ReleaseNotes");
      templateComponent = new ReleaseNotes_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushing makes the root component current while its parameters are filled and its access is
      // checked. If access is denied, null is returned instead of the layout.
      tBuilderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(commonParameters, tBuilderContext);
      if (!(templateComponent.hasAccess(tBuilderContext))) {
        return null;
      }
      tBuilderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    @Override
    public boolean isStreamedOutput() {
      return true;
    }
  }
}
