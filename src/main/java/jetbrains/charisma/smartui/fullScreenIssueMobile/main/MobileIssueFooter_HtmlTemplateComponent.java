/*
 * Renders the footer of the mobile issue page and handles its log-in/log-out action.
 * renderTemplate writes a themed block with four parts: an "About" link showing the application
 * name, a link to the desktop issue page built from the "issue" template parameter, a link whose
 * label depends on whether the current user is a guest, and a response-time line.
 * initEventHandlers maps the "methodCall_goToLoginScreen" event to goToLoginScreen. That method
 * logs the user out and queues a redirect to the Login template, inside a transaction it opens
 * only when the thread lacks the executor's session.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MobileIssueFooter_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor passes its arguments to TemplateComponent, using null for an action
   * controller or parent it does not take.
   */
  public MobileIssueFooter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileIssueFooter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileIssueFooter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileIssueFooter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a name use "MobileIssueFooter", the same name MobileMain uses when it
   * creates this footer as a child.
   */
  public MobileIssueFooter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileIssueFooter", templateParameters);
  }

  public MobileIssueFooter_HtmlTemplateComponent() {
    super(null, null, "MobileIssueFooter");
  }

  protected void initEventHandlers() {
    {
      // The handler reads the event parameter "__param__location" as a String, which may be null,
      // and passes it to goToLoginScreen as the logout location.
      addEventHandler(new TemplateEventHandler(getEventPath("methodCall_goToLoginScreen")) {

        public void handle() {
          goToLoginScreen(ControllerOperations.<String>getEventParameter("__param__location", String.class));
        }
      });
    }
  }

  protected void createExecutor() {
    // The inherited executor lets goToLoginScreen run in the caller's session when the thread
    // already holds it, instead of always opening its own transaction.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"m-footer\"");
    builderContext.append(" data-theme=\"");
    // Every dynamic value is HTML-escaped before it goes into an attribute or text.
    builderContext.append(HtmlStringUtil.html(MobileUtil.getHeaderTheme()));
    builderContext.append("\"");
    builderContext.append(" role=\"banner\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Acme Bug & Issue Tracker"));
    builderContext.append("\"");
    builderContext.append(" class=\"m-link\"");
    builderContext.append(" rel=\"external\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://tracker.example/"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("About ");
    // The application name comes from the "centralManager" bean on each render.
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Full version of the issue"));
    builderContext.append("\"");
    builderContext.append(" class=\"m-link\"");
    builderContext.append(" id=\"desktop\"");
    builderContext.append(" rel=\"external\"");
    builderContext.append(" href=\"");
    // The issue id comes from the "issue" template parameter, so rendering needs that parameter to
    // be set. It is passed as "issueId" together with preventRedirect=true.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("preventRedirect", Boolean.valueOf(true), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">Desktop version</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The "cn" ref path and the id checked from the "logout" labeled name tie this anchor to the
    // component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logout"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logout"))));
    builderContext.append("\"");
    builderContext.append(" class=\"m-link\"");
    builderContext.append(" rel=\"external\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void"));
    builderContext.append("\">");
    // The current resident user decides the label: a guest sees "Log in", any other user sees "Log
    // out".
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) ? "Log in" : "Log out"));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The span with id __RESPONSE_TIME_CONTENT__ is written empty here.
    builderContext.append("Created in [<span id=\"__RESPONSE_TIME_CONTENT__\"></span>]");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Logs out to the given location and queues a redirect to the Login template as a command
   * response.
   */
  private void goToLoginScreen(String location) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    // A thread with no session, or with a session other than the executor's, gets a new
    // transaction from prolog, and this call then owns it (useExec). Otherwise the existing
    // session is reused.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).logout(location);
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Login", "")));
    } catch (Throwable ex) {
      // In an owned transaction the executor handles the failure and DoNothingException replaces
      // it. Otherwise the failure goes to the caller, and a checked exception is wrapped in
      // RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog ran here, so a session this method borrowed is never closed
      // by it.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
