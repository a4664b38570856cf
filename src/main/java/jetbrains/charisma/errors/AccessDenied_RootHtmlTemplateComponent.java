/*
 * Renders the 403 error page for the AccessDenied template and handles clicks on its links. The
 * controller builds this component inside the Error layout, and fillLayoutParameters supplies the
 * layout's title and root class. renderTemplate writes the markup straight into the
 * TBuilderContext: a heading, "relogin" and "issues page" links, a line showing who is logged in,
 * and a Back button. Each link's cn attribute carries the ref path of a widget name used in
 * initEventHandlers, so a click on the link runs the matching handler, which replies with a
 * redirect.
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

public class AccessDenied_RootHtmlTemplateComponent extends TemplateComponent {
  

  /**
   * These constructors differ only in which of action controller and parent are supplied; the two
   * without a name argument fix the template name to "AccessDenied". The controller uses the
   * four-argument form with a null parameter map.
   */
  public AccessDenied_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AccessDenied", templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent() {
    super(null, null, "AccessDenied");
  }

  @Override
  protected void initEventHandlers() {
    // Handlers are looked up by widget name, so "relogin" and "goToIssues" must stay identical to
    // the names passed to getRefPath and getFullLabeledInputName in renderTemplate.
    addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Adds a redirect to the Login template URI, with an empty second argument, as the command
        // response for this component.
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(AccessDenied_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Login", "")));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("goToIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Same redirect pattern as relogin, but to the Issues template, with "projectKey" as the
        // second argument of getHtmlTemplateUri.
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(AccessDenied_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Only this page swaps in a PerRequestTransactionExecutor; the BadRequest component keeps the
    // inherited executor. renderTemplate reads the current user through DnqUtils when it builds
    // the login-status text.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The leading "| " is kept as written, so the layout gets exactly "| access denied" as its
    // title value.
    MapSequence.fromMap(templateParameters).put("title", "| access denied");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error403");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh element id is read from the "id" request parameter through ParameterUtil, with
    // the Back button's full labeled input name passed as the second argument.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"));

    setRefreshElementId(id);
    // When tryRenderHidden reports the component as handled for this id, none of the markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<h1>");
    builderContext.append("You have no access rights to view this page!");
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<h2 class=\"errorMenu\">");
    builderContext.append("Try to <a");
    {
      builderContext.append(" cn=\"");
      // The cn value is the ref path of the "relogin" widget, which ties this anchor to the click
      // handler registered in initEventHandlers.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("relogin"));
      builderContext.append("\"");
    }
    {
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    {
      builderContext.append(" id=\"");
      // The element id is passed through checkId and HtmlStringUtil.html, so the output id is
      // whatever checkId returns for this input name, not necessarily the raw name.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("relogin"))));
      builderContext.append("\"");
    }
    // With href set to javascript:void(0), a click leaves the page only through the cn-bound event
    // handler.
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("relogin");
    builderContext.append("</a>");
    builderContext.append(", go to <a");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("goToIssues"));
      builderContext.append("\"");
    }
    {
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("goToIssues"))));
      builderContext.append("\"");
    }
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("issues page");
    builderContext.append("</a>");
    // The open parenthesis is written here and closed by the next append. With no resident the
    // result reads "(not logged in), or contact…"; for a user whose visible name is V it reads
    // "(logged in as 'V'), or contact…". The resident is cast to UserImpl through
    // DnqUtils.getPersistentClassInstance with the "User" class name.
    builderContext.append(" " + HtmlStringUtil.html((EntityOperations.equals(CurrentUserResidence.getResident(), null) ? "(not logged in" : "(logged in as '" + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()) + "'")));
    builderContext.append("), or contact your system administrator.");
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Back button takes its cn and id from "back", the same name that supplies the second
    // argument to getParameterString when the refresh id is read.
    builderContext.append("<button");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
      builderContext.append("\"");
    }
    {
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
      builderContext.append("\"");
    }
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append("Back");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present the template starts from a new empty StringHashMap; a
    // component built without one falls back to the inherited parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
