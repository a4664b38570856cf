/*
 * Builds the comment widget page by nesting one template component inside a "CommentsLayout"
 * layout component. createAction turns the URL parameter into an "issueId" id parameter and
 * returns a private Action. That Action's createTemplateComponent builds both components, links
 * them to each other, fills the template parameters and checks access. It returns the layout, or
 * null if access is refused.
 */
package comments;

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

public class CommentWidget_RootHtmlTemplateController extends RootTemplateController {
  public static final String NAME = "CommentWidget";

  public CommentWidget_RootHtmlTemplateController() {
    super(NAME);
  }

  public ActionController createAction(String urlParameter, String actionId) {
    IdParameter idParameter = new IdParameter("issueId", urlParameter);
    return new Action(actionId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String actionId, ActionFactory actionFactory, IdParameter idParameter) {
      super(NAME, actionId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[] { "issueId", "p", "login", "password" };
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String templateName = NAME;
      // The name is cut to its first character and upper-cased, so "CommentWidget" becomes "C",
      // and that is the name the builder context and the component use.
      templateName = StringUtils.substring(templateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(templateName);

      // The layout and the component share this one map, so the parameters the component fills
      // later are visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent l = new CommentsLayout_LayoutComponent(this, templateParameters);
      l.setRefName(l.getTemplateName());

      builderContext.setCurrentLayoutName("CommentsLayout");
      TemplateComponent c = new CommentWidget_RootHtmlTemplateComponent(this, l, templateName, null);
      // The layout holds the component as its nested content, and the component holds the layout,
      // so each can reach the other.
      l.setNestedTemplateComponent(c);
      c.setRefName(templateName);

      // The component is pushed before filling so that it is the current template while its
      // parameters are filled and its access is checked.
      builderContext.pushCurrentTemplateComponent(c);
      c.fillTemplateParameters(templateParameters, builderContext);
      // A refused check returns null instead of the layout.
      if (!(c.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return l;
    }

    public boolean allowAnonymous() {
      return true;
    }
  }
}
