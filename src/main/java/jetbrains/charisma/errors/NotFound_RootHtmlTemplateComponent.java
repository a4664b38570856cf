/*
 * Renders the 404 page inside the error layout. The heading tells whether a user is logged in and,
 * if so, gives that user's visible name. Two links named "login" and "issues" and a Back button
 * follow. The link names match the widgets whose click handlers are registered in
 * initEventHandlers. Each handler answers a click with a redirect to another template's URI. The
 * layout parameters give the page its title and root CSS classes.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NotFound_RootHtmlTemplateComponent extends TemplateComponent {

  public NotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name the component uses the template name "NotFound".
   */
  public NotFound_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotFound", templateParameters);
  }

  public NotFound_RootHtmlTemplateComponent() {
    super(null, null, "NotFound");
  }

  @Override
  protected void initEventHandlers() {

    {
      // The widget name must match the ref path "login" written in renderTemplate, or clicks on
      // the link would reach no handler.
      final Widget widget = getWidget("login");
      addEventHandler(new TemplateEventHandler(widget.getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // A click adds a redirect to the Login template's URI, built with an empty second
          // argument, as the command response.
          Widget.addCommandResponseSafe(NotFound_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NotFound_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Login", "")));
        }
      }));
    }

    {
      final Widget widget = getWidget("issues");
      addEventHandler(new TemplateEventHandler(widget.getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // A click redirects to the Issues template's URI; unlike the Login redirect, its second
          // argument is "projectKey".
          Widget.addCommandResponseSafe(NotFound_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NotFound_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
        }
      }));
    }

  }

  @Override
  protected void createExecutor() {
    // Unlike the maintenance page, this page creates a PerRequestTransactionExecutor.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title and root classes are read by the error layout from the shared parameter map.
    MapSequence.fromMap(templateParameters).put("title", "| 404 - not found");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error404");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the request parameter "id", or by default the full labeled input name of
    // "back"; when tryRenderHidden handles the output, nothing below is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"));
    setRefreshElementId(id);
    if ((tryRenderHidden(rootMap, builderContext, id))) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<h1>");
    // A null resident gives "You are not logged in."; otherwise the resident is loaded as a User
    // and the text becomes "You are logged in as 'V'." for visible name V. The whole phrase is
    // HTML-escaped, the name included.
    builderContext.append("This page was not found! You are " + HtmlStringUtil.html((EntityOperations.equals(CurrentUserResidence.getResident(), null) ? "not logged in" : "logged in as '" + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()) + "'")) + ".");
    builderContext.append("</h1>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<h2 class=\"errorMenu\">");
    builderContext.appendNewLine();
    // Each increaseIndent needs the matching decreaseIndent before "</h2>", or later lines would
    // keep the deeper indent.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" class=\"errorLogin\"");

    // This one append closes the Log in link, adds spaces and opens the Issues link. The href does
    // nothing, so navigation happens only through the click handlers.
    builderContext.append(" href=\"javascript:void(0)\">Log in</a>    <a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issues"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issues"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Issues</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Same Back button as on the maintenance page; this class registers no handler for "back".
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");

    builderContext.append(">");
    builderContext.append("Back");
    builderContext.append("</button>");

    builderContext.appendNewLine();

  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When an action controller created this component, it starts from a new empty StringHashMap
    // instead of the inherited parameters.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
