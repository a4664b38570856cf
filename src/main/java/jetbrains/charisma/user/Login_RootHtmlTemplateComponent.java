/*
 * Renders the login page as HTML and handles its server-side events: a request to mail
 * password-restore instructions, a guest login, and a login call sent from the client. Before each
 * render the guest setting is read. onEnter fixes the bookmarklet parameter and detects a mobile
 * browser, and these two flags choose the body class and whether the form is a table or a stack of
 * divs. A successful login marks the user as logged in, then sends back script that submits the
 * same form to the AfterLogin action. The private helpers and login run inside the per-request
 * transaction executor, joining the executor's session when it is already running on the thread. A
 * login error kept in the HTTP session is shown once as a popup and then cleared.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.openid.web.OpenIdLoginForm_HtmlTemplateComponent;
import jetbrains.charisma.openid.web.OpenIdLoginTemplate;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.password.PasswordRestoreTokenImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component for the "Login" template; the runtime drives it through initEventHandlers,
 * onEnter, fillLayoutParameters, doBuildComponentTree and renderTemplate, and calls login when the
 * client posts the methodCall_login event.
 */
public class Login_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Shared logger; within this class it records only referer headers that cannot be parsed as a
   * URL.
   */
  protected static Log log = LogFactory.getLog(Login_RootHtmlTemplateComponent.class);

  /**
   * Assigned from the applicationMetaData bean by the before-render handler.
   */
  private Entity applicationMetaData;
  /**
   * True when the user service returns a guest user; decides whether the guest link and the "or"
   * separator appear, and whether the desktop logo is a link to the Dashboard or a plain span.
   */
  private boolean guestEnabled;
  /**
   * Set in onEnter from the user agent and read during rendering and tree building to pick the
   * mobile layout; it keeps the value from the last onEnter call.
   */
  private boolean mobile;

  /**
   * Child constructor: no action controller, parent given, template name and parameters supplied
   * by the caller.
   */
  public Login_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Login_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor used when an action controller drives the page; initTemplateParameters
   * then reads username and bookmarklet from the action's parameters.
   */
  public Login_RootHtmlTemplateComponent(TemplateActionController templateActionController,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Login_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone constructor with the fixed template name "Login" and no controller or parent.
   */
  public Login_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Login", templateParameters);
  }

  public Login_RootHtmlTemplateComponent() {
    super(null, null, "Login");
  }

  /**
   * Registers one before-render hook and three event handlers; the widget names used here must
   * match the refPath names written by renderTemplate ("sendPasswordLink", "loginAsGuestLink") or
   * the clicks will not reach these handlers.
   */
  @Override
  protected void initEventHandlers() {
    // Runs before every render, so guestEnabled reflects the guest configuration at render time
    // rather than at construction.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
              Login_RootHtmlTemplateComponent.this.applicationMetaData = (Entity) ServiceLocator.getBean("applicationMetaData");
              // getGuest returning null means no guest account, which hides every guest-related
              // element in the header.
              Login_RootHtmlTemplateComponent.this.guestEnabled = !EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null);
      }
    };
    // Click on "Send password restore e-mail": validates the login field, finds matching users and
    // mails them restore instructions, reporting each failure case on the page instead of
    // throwing.
    addEventHandler(new TemplateEventHandler(this.getWidget("sendPasswordLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
          // Reads the current text of the login input by its widget id, typed as String.
          String login = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class)
          ;
          // Null or empty input only highlights the field with a prompt; no lookup is done.
          if(StringUtils.isEmpty(login)) {
              Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login"))
                  , HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), "Enter your login or email")
              );
          } else {
            // A login or email can match several users, so the rest of the handler works on the
            // whole result.
            Iterable<Entity> users = UserService.findUserByLoginOrEMail(login);
            // No match gives an inline error that echoes the text the user typed.
            if(QueryOperations.isEmpty(users)) {
                  Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login"))
                      , HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), "Can't find user with login or email [" + login + "]")
                  );
            } else {
              // The error branch is taken only when every matched user has a null email; if at
              // least one has an address the handler goes on and builds a token for every matched
              // user. Example: two matches, one with an email and one without, pass this check and
              // produce two tokens.
              if(Sequence.fromIterable(users).all(new IWhereFilter<Entity>() {
                public boolean accept(Entity it) {
                  return (String) PrimitiveAssociationSemantics.get(it, "email", String.class, null) == null;
                }
              })) {
                  // The same message is shown both as a page-level error popup and as a highlight
                  // on the login input.
                  String eroor = "User [" + login + "] hasn't specified email";
                  Widget.addCommandResponseSafe(Login_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Login_RootHtmlTemplateComponent.this, eroor));
                  Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login"))
                      , HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), eroor)
                  );
              } else {
                // All tokens are created first so they can be committed together before any mail
                // is sent.
                List<Entity> tokens = ListSequence.fromList(new ArrayList<Entity>());
                for(Entity user : Sequence.fromIterable(users)) {
                  ListSequence.fromList(tokens).addElement(PasswordRestoreTokenImpl.constructor(user));
                }
                // Commits the new tokens to the store in the middle of the request, so they exist
                // in the database before the instructions that refer to them are sent.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
                // Sends instructions per token through the PasswordRestoreToken persistent class,
                // one mail per matched user.
                for(Entity token : ListSequence.fromList(tokens)) {
                  ((PasswordRestoreTokenImpl) DnqUtils.getPersistentClassInstance(token, "PasswordRestoreToken")).sendPasswordRestoreInstructions(token);
                }
                // Confirms using the text the user entered, not the addresses the mail went to.
                Widget.addCommandResponseSafe(Login_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Login_RootHtmlTemplateComponent.this, "Password restore instructions sent to [" + login + "]"));
              }
            }
          }
      }
    }
    ));
    // "Log in as guest" logs in with the guest's login and no password.
    addEventHandler(new TemplateEventHandler(this.getWidget("loginAsGuestLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Passes asGuest as true, so login skips its empty-password check and authorizes the guest
      // with an empty password.
      public void invoke() {
          Login_RootHtmlTemplateComponent.this.login((String) PrimitiveAssociationSemantics.get(((UserService) ServiceLocator.getBean("userService")).getGuest(), "login", String.class, null), "", true);
      }
    }
    ));
    // Handles a login call posted by client script; the three values arrive as event parameters
    // named with the "__param__" prefix.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_login")) {
      public void handle() {
          // The asGuest parameter must be present, since it is unboxed with booleanValue.
          Login_RootHtmlTemplateComponent.this.login(ControllerOperations.getEventParameter("__param__loginOrEmail", String.class), ControllerOperations.getEventParameter("__param__password", String.class), ControllerOperations.getEventParameter("__param__asGuest", Boolean.class).booleanValue());
      }
    }
    );
  }

  /**
   * Per-request transaction executor used by login and the private helpers to open, join and close
   * store sessions.
   */
  @Override
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Chooses the page body class: "bookmarklet" if the referer path looks like a bookmarklet URL or
   * the bookmarklet parameter is true, otherwise "mobile" for mobile browsers and an empty string
   * for the rest.
   */
  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Example: a mobile browser coming from a referer path containing "/bookmarklet/" gets
    // "bookmarklet", because that test is made first; the Boolean cast is unboxed, so the
    // parameter must hold a value, which onEnter supplies when it is missing.
    MapSequence.fromMap(templateParameters).put("bodyClass", (!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isBookmarklet()) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bookmarklet")).booleanValue()) ? (((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile ? "mobile" : "") : "bookmarklet"));
  }

  /**
   * Runs on entering the page and prepares the state that layout and rendering read.
   */
  @Override
  protected void onEnter() {
    // A missing bookmarklet parameter defaults to false so later unboxing of it cannot meet null.
    if(getTemplateParameters().get("bookmarklet") == null) {
      getTemplateParameters().put("bookmarklet", false);
    }
    // Detected once here and then read many times while rendering.
    mobile = UserAgentUtil.isMobileBrowser();
  }

  /**
   * Writes the page markup: a header with links and logo, the login block with the form, optional
   * OpenID form, and JavaScript that wires the inputs and shows any pending login error.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Every element is written with explicit indent and newline calls; each increaseIndent is
    // paired with a decreaseIndent after the matching closing tag.
    builderContext.appendIndent();
    builderContext.append("<div class=\"header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Desktop header carries the register and guest links; the mobile header has only a logo
    // linking to Issues.
    if(!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"registerLink\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The register link appears only when new users may be created; its href comes from the
      // authentication manager and is HTML-escaped.
      if(UserImpl.canBeCreated()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute carries the widget ref path that client script and event handlers use
        // to find the element.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId validates the generated id before it is escaped into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getRegistrationUrl()));
        builderContext.append("\">Register a new account</a>");
        builderContext.appendNewLine();
        // The "or" separator is written only when the guest link follows the register link.
        if(guestEnabled) {
          builderContext.appendIndent();
          builderContext.append("or");
          builderContext.appendNewLine();
        }
      }
      // The guest link uses a javascript:void(0) href so the click is caught by the
      // loginAsGuestLink event handler instead of navigating.
      if(guestEnabled) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginAsGuestLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginAsGuestLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Log in as guest</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // With a guest account the logo links to the Dashboard; without one it is a plain span, so
      // it offers no link before login.
      if(guestEnabled) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"logo\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The logo URL is taken from the application metadata entity through its persistent class;
        // width and height are the fixed logo maximums.
        builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
        builderContext.append("\"");
        builderContext.append(" width=\"");
        builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // Application name is used for both title and alt text, escaped each time.
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"logo\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
        builderContext.append("\"");
        builderContext.append(" width=\"");
        builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"logo\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Login block holding the form that the client-side login completes by submitting.
    builderContext.append("<div class=\"loginBlock\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The form posts to the AfterLogin dispatch action; login() submits this same form from script
    // after authentication succeeds.
    builderContext.append("<form");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginForm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginForm"))));
    builderContext.append("\"");
    builderContext.append(" action=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("AfterLogin", "")));
    builderContext.append("\"");
    builderContext.append(" method=\"");
    builderContext.append(HtmlStringUtil.html("post"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Desktop layout uses a two-column table of label cells and input cells.
    if(!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile)) {
      builderContext.appendIndent();
      builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"loginForm\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"label\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The label's for attribute points at the login input's id so clicking the label focuses the
      // input.
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
      builderContext.append("\">Login or Email</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Login input with tab index 1; its name is the posted parameter name of the "login" input.
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(1));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input input-text\"");
      builderContext.append(" type=\"text\" value=\"");
      // registerInputValue registers the input and supplies its value, given the username template
      // parameter as a default; the result is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("username")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // When JIRA integration is enabled an advice block shows the JIRA URL; the flag is unboxed,
      // so the setting must hold a value.
      if((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("jiraIntegrationSettings")), "enabled", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"advice\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Please note that you can log in with your JIRA account registered at");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        // The same URL is written, escaped, as both the href and the link text.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "jiraUrl", String.class, null)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "jiraUrl", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"label\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
      builderContext.append("\">Password</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Password input with tab index 2; it is registered with no default value.
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(2));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input input-text\"");
      builderContext.append(" type=\"password\" value=\"");
      // The registered password value passes through wrapPasswordValue before escaping.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // The "forgot password" link appears only when SMTP is enabled, since its handler sends
      // mail; the flag is unboxed, so it must be set.
      if((Boolean) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "enableSmtp", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"advice\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Forgot password?");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendPasswordLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendPasswordLink"))));
        builderContext.append("\"");
        // The javascript:void(0) href leaves the click to the sendPasswordLink handler.
        builderContext.append(" href=\"javascript:void(0)\">Send password restore e-mail</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // When the OpenID template is enabled, its form is rendered in its own full-width row.
      if(((OpenIdLoginTemplate) ServiceLocator.getBean("openIdLoginTemplate")).show()) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td colspan=\"2\">");
        // Each render starts the child with a fresh, empty parameter map.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if(currentTemplateComponent != null) {
          String childTemplateName = "openIdLoginForm";
          // A child built earlier under the same name is reused with new parameters; otherwise a
          // new one is created under this component.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent == null) {
            childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is built without a parent and given the
          // parameters afterwards.
          childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set for reused and new children alike, so the child's ref path stays the
        // same across renders.
        childTemplateComponent.setRefName("openIdLoginForm");
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if(parentComponent != null) {
          // Registering the child under its template name lets a later render find it again
          // through getOldChildTemplateComponent.
          parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Writes the child's markup into the same builder, inside the open table cell.
        TemplateComponent.buildTemplateComponent((TemplateComponent) childTemplateComponent, builderContext);
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      // Last row: remember-me checkbox with its label and the submit button.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"label\"></td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(4));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The checkbox is registered with a default of true, so it is checked unless a value
      // registered for it says otherwise; the same input is read in login() to set remember-me.
      if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      };
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMeLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMeLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"remember\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe")));
      builderContext.append("\">Remember me</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Submit button with tab index 5; submitting posts the form to AfterLogin.
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginButton"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(5));
      builderContext.append("\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html("Login"));
      builderContext.append("\"");
      builderContext.append(" type=\"submit\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"loginForm\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
      builderContext.append("\">Login or Email</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(1));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input input-text\"");
      builderContext.append(" type=\"text\" value=\"");
      // Same username-defaulted registration as the desktop login input, so both layouts register
      // the same input name.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("username")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
      builderContext.append("\">Password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(2));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input input-text\"");
      builderContext.append(" type=\"password\" value=\"");
      // Same wrapped, registered password value as in the desktop layout.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // Restore link on mobile, again shown only when SMTP is enabled.
      if((Boolean) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "enableSmtp", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"advice\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Forgot password?");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendPasswordLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendPasswordLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Send password restore e-mail</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Same reuse-or-create handling of the OpenID child as in the desktop branch, without a
      // table row around it.
      if(((OpenIdLoginTemplate) ServiceLocator.getBean("openIdLoginTemplate")).show()) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if(currentTemplateComponent != null) {
          String childTemplateName = "openIdLoginForm";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent == null) {
            childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("openIdLoginForm");
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if(parentComponent != null) {
          parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent((TemplateComponent) childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      // Remember-me checkbox and label are grouped in a wrapper div on mobile.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"rembrWrp\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(4));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      };
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMeLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMeLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"remember\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe")));
      builderContext.append("\">Remember me</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginButton"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(5));
      builderContext.append("\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html("Login"));
      builderContext.append("\"");
      builderContext.append(" type=\"submit\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</form>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script block: gets the login-form helper, finds the login and password inputs by widget id
    // and focuses the login input unless the page state store has a "mode" entry, then calls
    // fireOnInit.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var u = charisma.LoginFormUtil.getInstance();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.loginInput = cr.findGlobal(\"");
    // stringLiteral escapes the widget id so it is safe inside the double-quoted script string.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.passwordInput = cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (!Webr.util.PageStateStore.getInstance().get(\"mode\")) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("u.loginInput.focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.fireOnInit();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // A login error stored in the HTTP session is shown once as an inline popup; reading it
    // through getAndClearLastLoginError removes it, so the next render shows nothing.
    if(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).lastLoginErrorNotEmpty()) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
      // Check and fetch are separate calls, each run in its own executor wrapper when no session
      // is joined.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAndClearLastLoginError()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the child-component tree without writing markup; the OpenID child is created or reused
   * the same way as in renderTemplate so both passes work on the same child.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The two branches do the same thing; the OpenID child exists in both layouts whenever the
    // OpenID template is enabled.
    if(!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile)) {
      if(((OpenIdLoginTemplate) ServiceLocator.getBean("openIdLoginTemplate")).show()) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if(currentTemplateComponent != null) {
          String childTemplateName = "openIdLoginForm";
          // Reuses a child kept from an earlier build and only refreshes its parameters; otherwise
          // a new child is made with this component as parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else
          {
            childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Adds the child under its template name before building its own tree.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component the child is built parentless through the parameter-map
          // constructor and is not registered anywhere.
          childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree((TemplateComponent) childTemplateComponent, builderContext);
      }
    } else
    {
      // Mobile branch: identical handling of the OpenID child.
      if(((OpenIdLoginTemplate) ServiceLocator.getBean("openIdLoginTemplate")).show()) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if(currentTemplateComponent != null) {
          String childTemplateName = "openIdLoginForm";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else
          {
            childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree((TemplateComponent) childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Logs a user in from the login form or the guest link. Checks run in order: empty login
   * highlights the login input; a non-guest with an empty password gets the password highlighted;
   * a failed authorization highlights the login input with a generic message. On success the user
   * is logged in with the remember-me choice and the client is told to submit the form.
   */
  public void login(final String loginOrEmail, final String password, final boolean asGuest) {
    // join the running session if it belongs to this executor, otherwise open a new transaction
    TransientStoreSession ts = executor.getThreadSession();
    // Example: with no session on the thread, ts is null, prolog opens a session, start begins
    // work, and the finally block calls epilog; a thread session that is not the executor's
    // session is treated the same way.
    boolean newTransaction = ts == null || ts != executor.getSession();
    if(newTransaction) {
      ts = executor.prolog();
    }
    try {
      if(newTransaction) {
        executor.start();
      }
      // A null or empty login stops here, even for the guest path if the guest has no login.
      if(StringUtils.isEmpty(loginOrEmail)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), "Enter your login or email"));
      } else
      {
        // Guests may have an empty password; everyone else must enter one.
        if(!(asGuest) && StringUtils.isEmpty(password)) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), "Enter your password"));
        } else
        {
          // The authentication manager checks the login or email and the password together; a null
          // result means the pair was rejected.
          Entity user = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(loginOrEmail, password));
          if(EntityOperations.equals(user, null)) {
            // The message does not say which of the two values was wrong.
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), "\t\nThe username, email or password you entered is incorrect"));
          } else
          {
            ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("rememberMe")).getWidgetId(), Boolean.class).booleanValue());
            // Sends back JavaScript to evaluate on the client, built with a content builder in the
            // context of this component so the form's widget id resolves.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("var loginForm = cr.findGlobal(\"");
                // Finds the login form by its escaped widget id, the same id written by
                // renderTemplate.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "loginForm"))));
                builderContext.append("\", []);");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // Sets the loginComplete property on the form object before submitting it to the
                // AfterLogin action.
                builderContext.append("loginForm.loginComplete = true;");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("loginForm.submit();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }
            ,false, this)));
          }
        }
      }
    } catch (Throwable ex) {
      if(newTransaction) {
        executor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Only the call that opened the session closes it; a joined session is left to its owner.
      if(newTransaction) {
        executor.epilog(ts);
      }
    }
  }

  /**
   * Returns the request's Referer header as a URL, or null when the header is missing, empty or
   * malformed.
   */
  private URL getRefererUrl() {
    TransientStoreSession ts = executor.getThreadSession();
    boolean newTransaction = ts == null || ts != executor.getSession();
    if(newTransaction) {
      ts = executor.prolog();
    }
    try {
      if(newTransaction) {
        executor.start();
      }
      // The request comes from the framework's per-request holder, so this works only while a
      // request is being handled.
      HttpServletRequest servletRequest = BaseApplication.getRequest();
      String refererUrl = servletRequest.getHeader("Referer");
      URL ref = null;
      if(StringUtils.isNotEmpty(refererUrl)) {
        try {
          // A malformed header is logged at error level and results in null rather than an
          // exception.
          ref = new URL(refererUrl);
        } catch (MalformedURLException e) {
          if(log.isErrorEnabled()) {
            log.error("Can't parse referer url", e);
          }
        }
      }
      return ref;
    } catch (Throwable ex) {
      if(newTransaction) {
        executor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(newTransaction) {
        executor.epilog(ts);
      }
    }
  }

  /**
   * True when the HTTP session holds a non-empty lastLoginError string; null or empty gives false,
   * and the value is left in place.
   */
  private boolean lastLoginErrorNotEmpty() {
    TransientStoreSession ts = executor.getThreadSession();
    boolean newTransaction = ts == null || ts != executor.getSession();
    if(newTransaction) {
      ts = executor.prolog();
    }
    try {
      if(newTransaction) {
        executor.start();
      }
      // The field is read with the same flag that getAndClearLastLoginError uses, so both see the
      // same value.
      return StringUtils.isNotEmpty((String) BaseApplication.getSessionField("lastLoginError", true));
    } catch (Throwable ex) {
      if(newTransaction) {
        executor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(newTransaction) {
        executor.epilog(ts);
      }
    }
  }

  /**
   * Returns the stored login error and sets the session field to null, so each error is shown at
   * most once.
   */
  private String getAndClearLastLoginError() {
    TransientStoreSession ts = executor.getThreadSession();
    boolean newTransaction = ts == null || ts != executor.getSession();
    if(newTransaction) {
      ts = executor.prolog();
    }
    try {
      if(newTransaction) {
        executor.start();
      }
      // The value is kept before the field is cleared, so the caller still gets it after the
      // reset.
      String result = (String) BaseApplication.getSessionField("lastLoginError", true);
      BaseApplication.setSessionField("lastLoginError", null, true);
      return result;
    } catch (Throwable ex) {
      if(newTransaction) {
        executor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(newTransaction) {
        executor.epilog(ts);
      }
    }
  }

  /**
   * True when the referer path, lowercased, matches BOOKMARKLET_PATTERN; a missing, malformed or
   * path-less referer gives false.
   */
  private boolean isBookmarklet() {
    TransientStoreSession ts = executor.getThreadSession();
    boolean newTransaction = ts == null || ts != executor.getSession();
    if(newTransaction) {
      ts = executor.prolog();
    }
    try {
      if(newTransaction) {
        executor.start();
      }
      String projectKey = null;
      // Only the referer is consulted here; fillLayoutParameters also checks the bookmarklet
      // template parameter.
      URL ref = getRefererUrl();
      if(ref != null) {
        String path = ref.getPath();
        if(StringUtils.isNotEmpty(path)) {
          // Lowercasing makes the check case-insensitive; example: "/app/BookMarklet/new" becomes
          // "/app/bookmarklet/new" and matches, while "/app/bookmarklet" with no slash after it
          // does not.
          Matcher matcher = BOOKMARKLET_PATTERN.matcher(path.toLowerCase());
          if(matcher.matches()) {
            return true;
          }
        }
      }
      return false;
    } catch (Throwable ex) {
      if(newTransaction) {
        executor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(newTransaction) {
        executor.epilog(ts);
      }
    }
  }

  /**
   * When an action controller is present, builds the parameters from the action's raw string
   * parameters converted by the type-convert manager: username as a String and bookmarklet as a
   * boolean; otherwise the inherited parameters are used.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if(action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // Each value is read as a String from the action parameters before being converted to its
      // target type.
      MapSequence.fromMap(rootMap).put("username", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("username"), "java.lang.String"));
      MapSequence.fromMap(rootMap).put("bookmarklet", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("bookmarklet"), "boolean"));
      return rootMap;
    }
    return super.initTemplateParameters();
  }


  /**
   * matches() must match the whole path, so the leading and trailing ".*" let "/bookmarklet/"
   * appear anywhere; isBookmarklet lowercases the path first because the pattern has no flags.
   */
  private static Pattern BOOKMARKLET_PATTERN = Pattern.compile(".*/bookmarklet/.*", 0);

}
