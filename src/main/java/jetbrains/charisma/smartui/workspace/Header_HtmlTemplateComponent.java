/*
 * Renders the page header as an HTML fragment: a logo link to the dashboard, a credentials area
 * that differs for guest and signed-in users, a Help menu, an optional New Issue button, an
 * optional Administration link, and two embedded child components registered as "uwf" and "hlp".
 * onEnter resolves the project from the "projectKey" parameter and defaults "hideNewIssue", the
 * before-render handler fills the user-name pair, and renderTemplate then writes the markup and
 * builds the children. doBuildComponentTree creates the same children in the same order without
 * writing markup. Client events are routed to showing the shortcuts dialog, logging out, or
 * calling an optional "onNewIssueClick" callback, and each server-side method runs inside the
 * component's transaction executor.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.help.ShortcutsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.userWatchFolder.IssuesItemAndUserWatchFolders_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Holds per-instance state that is carried between lifecycle phases: the name pair set before
 * rendering and the project set on entry, both read while rendering.
 */
public class Header_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Pair of (button text, tooltip) for the signed-in user, built by getUserNamePresentation; it
   * stays null until the before-render handler has run, and only the non-guest branch of
   * renderTemplate reads it.
   */
  private Tuples._2<String, String> userName;
  /**
   * Project returned by ProjectImpl.findProjectSecured with READ_ISSUE for the "projectKey"
   * parameter; it is handed unchanged to the "uwf" child as its "project" parameter.
   */
  private Entity project;

  /**
   * Attaches to a parent component with explicit parameters and no action controller; the
   * constructors differ only in which of controller, parent and parameters they pass to
   * TemplateComponent.
   */
  public Header_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Header_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when the component is driven directly by an action controller rather than nested under a
   * parent.
   */
  public Header_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Header_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms that fix the template name to "Header"; the child-building code below uses
   * the same pattern for its own children when there is no current parent.
   */
  public Header_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Header", templateParameters);
  }

  public Header_HtmlTemplateComponent() {
    super(null, null, "Header");
  }

  @Override
  protected void initEventHandlers() {
    // Recomputes the name pair before each render, so a renamed user shows the new name on the
    // next refresh; renderTemplate dereferences userName in the signed-in branch, so this must run
    // first.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        userName = getUserNamePresentation();
      }
    };

    // A click on the "shorcuts" widget looks up the child registered as "hlp" and opens its
    // dialog; this depends on renderTemplate or doBuildComponentTree having registered that child,
    // and on it being a ShortcutsDialog_HtmlTemplateComponent, or the cast fails.
    addEventHandler(new TemplateEventHandler(getWidget("shorcuts").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ShortcutsDialog_HtmlTemplateComponent)getChildrenTemplateComponents(Header_HtmlTemplateComponent.this).get("hlp")).showDlg();
      }
    }));

    // Reads the "__param__location" event parameter as a String and passes it to goToLoginScreen,
    // where it is given to the logout call.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_goToLoginScreen")) {
      public void handle() {
        goToLoginScreen(ControllerOperations.getEventParameter("__param__location", String.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newIssueLinkClick")) {
      public void handle() {
        newIssueLinkClick();
      }
    });
  }

  /**
   * The executor set here is the one every transactional method below reads through the executor
   * field.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter that returns this for chaining; onEnter overwrites the value with the project
   * looked up from "projectKey".
   */
  public Header_HtmlTemplateComponent append$Project(Entity project) {
    this.project = project;
    return this;
  }

  @Override
  protected void onEnter() {
    // Defaults a missing "hideNewIssue" to false, because renderTemplate unboxes it with a plain
    // negation and a null there would throw NullPointerException.
    if (((Boolean)getTemplateParameters().get("hideNewIssue")) == null) {
      getTemplateParameters().put("hideNewIssue", false);
    }

    // Replaces the project on every entry, so a value set earlier through append$Project or
    // set$Project does not survive this call.
    this.project = ProjectImpl.findProjectSecured(((String)getTemplateParameters().get("projectKey")), PermissionImpl.READ_ISSUE.get());
  }

  /**
   * Writes the header markup in document order; child components are created or reused and
   * rendered at the point in the stream where their output belongs.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The DOM id is the "id" template parameter when given, otherwise the full labeled input name
    // of "header"; the same value is registered as the refresh element.
    String domId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"));
    setRefreshElementId(domId);
    // When tryRenderHidden reports that it handled the output, nothing else is written and neither
    // child is built in this pass.
    if (tryRenderHidden(rootMap, builderContext, domId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The "cn" attribute carries the server-side reference path of the element, which the client
    // uses to map events back to this component; the same pattern repeats for each interactive
    // link below.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("header"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"))));
    builderContext.append("\"");
    builderContext.append(" class=\"header\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Logo link to the "Dashboard" template, carrying the current "projectKey" as a query
    // parameter converted by the typeConvertManager bean.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey", new QueryParameter("projectKey", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")), (((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))))));
    builderContext.append("\"");
    builderContext.append(" class=\"logo\"");
    builderContext.append(">");
    builderContext.append("<img src=\"");
    // The logo image URL comes from the application metadata entity; width 125 and height 25 are
    // fixed, and alt and title both use the application name from centralManager.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance((((Entity)ServiceLocator.getBean("applicationMetaData"))), "ApplicationMetaData")).getLogoUrl((((Entity)ServiceLocator.getBean("applicationMetaData"))))));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html((125)));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html((25)));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul");
    // The class attribute becomes "menu guest" for a guest and "menu " with a trailing space
    // otherwise.
    builderContext.append(" class=\"menu ");
    if (((UserImpl)DnqUtils.getPersistentClassInstance((CurrentUserResidence.getResident()), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.append("guest");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"menu-item credentials\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The guest check is evaluated again here rather than reused from the class attribute; guests
    // get a "Log in" link, and a signed-in user gets the account menu.
    if (((UserImpl)DnqUtils.getPersistentClassInstance((CurrentUserResidence.getResident()), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append(" Guest");
      builderContext.append("<span");
      builderContext.append(" class=\"login\"");
      builderContext.append(">");
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLink"))));
      builderContext.append("\"");
      // javascript:void(0) keeps the browser from navigating, so the action for this link depends
      // on the client-side handler bound through its "cn" reference.
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.append("Log in");
      builderContext.append("</a>");
      // The "or Sign up" link is written only when UserImpl.canBeCreated() allows it, and points
      // to the registration URL supplied by the authenticationManager bean.
      if (UserImpl.canBeCreated()) {
        builderContext.appendIndent();
        builderContext.append("or");
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(((IAuthenticationManager)ServiceLocator.getBean("authenticationManager")).getRegistrationUrl()));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append("Sign up");
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.append("</span>");
      builderContext.appendNewLine();
    } else {
      // Signed-in branch: a menu button showing the user name, with a dropdown holding Profile, a
      // separator and Log out.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"login\"");
      builderContext.append(">");
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userMenu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userMenu"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip is the full name only when the visible text was truncated; for a 60-character
      // name the button shows the first 50 characters plus "..." and the title holds all 60, while
      // a 40-character name gives an empty title.
      builderContext.append(HtmlStringUtil.html((this.userName._1())));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html((this.userName._0())));
      builderContext.append("<span");
      builderContext.append(" class=\"jt-menu-btn-arrow\"");
      builderContext.append(">");
      builderContext.append("</span>");
      builderContext.append("</a>");
      builderContext.append("<ul");
      builderContext.append(" class=\"jt-menu\"");
      builderContext.append(">");
      builderContext.append("<li>");
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // Profile link to the "User" template, built from the "userLogin" value passed to UrlUtil.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Profile");
      builderContext.append("</a>");
      builderContext.append("</li>");
      builderContext.append("<li");
      builderContext.append(" class=\"jt-menu-separator\"");
      builderContext.append(">");
      builderContext.append("</li>");
      builderContext.append("<li>");
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoutLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoutLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.append("Log out");
      builderContext.append("</a>");
      builderContext.append("</li>");
      builderContext.append("</ul>");
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // The Help menu is written for every user, inside the same credentials list item; Wiki help
    // opens in place, and FAQ, Online help and Online demos open in a new window.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("helpMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("helpMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">");
    builderContext.append("Help");
    builderContext.append("<span");
    builderContext.append(" class=\"jt-menu-btn-arrow\"");
    builderContext.append(">");
    builderContext.append("</span>");
    builderContext.append("</a>");
    builderContext.append("<ul");
    builderContext.append(" class=\"jt-menu\"");
    builderContext.append(">");
    builderContext.append("<li>");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The reference name "shorcuts" must match the widget name used in initEventHandlers and in
    // the script block below; changing it in one place alone breaks the click handler and the
    // client-side lookup.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcuts"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcuts"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("Shortcuts");
    builderContext.append("</a>");
    builderContext.append("</li>");
    builderContext.append("<li>");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wikiHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wikiHelp"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Wiki help");
    builderContext.append("</a>");
    builderContext.append("</li>");
    builderContext.append("<li>");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("faq"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("faq"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\"");
    builderContext.append(" href=\"");
    // The FAQ and online-help targets are the static FAQ_URL and helpBaseUrl values, so changing
    // them needs no edit here.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.FAQ_URL));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("FAQ");
    builderContext.append("</a>");
    builderContext.append("</li>");
    builderContext.append("<li");
    builderContext.append(" class=\"jt-menu-separator\"");
    builderContext.append(">");
    builderContext.append("</li>");
    builderContext.append("<li>");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineHelp"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Online help");
    builderContext.append("</a>");
    builderContext.append("</li>");
    builderContext.append("<li>");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineDemos"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineDemos"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://videos.example/channel/demos"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Online demos");
    builderContext.append("</a>");
    builderContext.append("</li>");
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Adds a script to the page's JavaScript content block that hands the shortcuts widget's
    // element to the client-side header object; stringLiteral escapes the widget id so it is a
    // valid JavaScript string.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.Header.getInstance().setHelpLink(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral((Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "shorcuts")))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // Relies on onEnter having stored a Boolean for "hideNewIssue"; when it is true the whole New
    // Issue list item is left out.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideNewIssue"))) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"menu-item createIssue\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newIssueLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssueLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip shows the key stroke registered as "NewIssue" in the keyContainer bean, and
      // the href is only the fragment "#newissue=yes" on the current page.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"new-issue-btn\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(("#newissue=yes")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("New Issue");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }

    // The "uwf" child receives the current project as its only parameter; an instance left from
    // the previous render is reused with fresh parameters, so its state carries over between
    // refreshes.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("project", ((Header_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).project);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "uwf";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssuesItemAndUserWatchFolders_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to, so a standalone instance is
      // created and given the parameters afterwards.
      childTemplateComponent = new IssuesItemAndUserWatchFolders_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The child is registered under its template name, which is how later renders find it again
    // through getOldChildTemplateComponent.
    childTemplateComponent.setRefName("uwf");
    TemplateComponent uwfParentComponent = builderContext.getCurrentTemplateComponent();
    if (uwfParentComponent != null) {
      uwfParentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child inline, so its output lands inside the menu list between the New Issue
    // item and the Administration item.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    // The Administration item appears only when hasAccessAdminUI allows it for the current user,
    // and its href comes from getAdminUIUri for that same user.
    if (((UserImpl)DnqUtils.getPersistentClassInstance((CurrentUserResidence.getResident()), "User")).hasAccessAdminUI(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"menu-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adminLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance((CurrentUserResidence.getResident()), "User")).getAdminUIUri(CurrentUserResidence.getResident())));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Administration");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The "hlp" child takes no parameters; it is reused or created the same way as "uwf", and
    // registering it under "hlp" is what lets the shortcuts click handler find it.
    Map<String, Object> hlpTemplateParameters = new StringHashMap();
    TemplateComponent hlpParentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent hlpComponent;
    if (hlpParentComponent != null) {
      String childTemplateName = "hlp";
      hlpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (hlpComponent == null) {
        hlpComponent = new ShortcutsDialog_HtmlTemplateComponent(hlpParentComponent, childTemplateName, hlpTemplateParameters);
      } else {
        hlpComponent.setTemplateParameters(hlpTemplateParameters);
      }
    } else {
      hlpComponent = new ShortcutsDialog_HtmlTemplateComponent();
      hlpComponent.setTemplateParameters(hlpTemplateParameters);
    }
    hlpComponent.setRefName("hlp");
    TemplateComponent hlpAddParentComponent = builderContext.getCurrentTemplateComponent();
    if (hlpAddParentComponent != null) {
      hlpAddParentComponent.addChildTemplateComponent(hlpComponent.getTemplateName(), hlpComponent);
    }
    new AbstractWrapper(hlpComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Rendered after the menu list closes but still inside the header div.
    TemplateComponent.buildTemplateComponent(hlpComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Creates or reuses the same two children, in the same order as renderTemplate ("uwf" with the
   * project, then "hlp" with no parameters), so the component tree matches without writing HTML.
   * Unlike renderTemplate, it does not set reference names, and without a parent it uses the
   * parameter-taking constructors.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("project", ((Header_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).project);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "uwf";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssuesItemAndUserWatchFolders_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssuesItemAndUserWatchFolders_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> hlpTemplateParameters = new StringHashMap();
    TemplateComponent hlpParentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent hlpComponent;
    if (hlpParentComponent != null) {
      String childTemplateName = "hlp";
      hlpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (hlpComponent != null) {
        hlpComponent.setTemplateParameters(hlpTemplateParameters);
      } else {
        hlpComponent = new ShortcutsDialog_HtmlTemplateComponent(hlpParentComponent, childTemplateName, hlpTemplateParameters);
      }
      hlpParentComponent.addChildTemplateComponent(hlpComponent.getTemplateName(), hlpComponent);
    } else {
      hlpComponent = new ShortcutsDialog_HtmlTemplateComponent(hlpTemplateParameters);
    }
    TemplateComponent.buildComponentTree(hlpComponent, builderContext);
  }

  /**
   * Returns ScriptletBookmark.getContent() inside the executor. If the thread already holds the
   * executor's session, that session is reused and no prolog or epilog runs. Otherwise prolog
   * opens one, start begins the work, and epilog in the finally block closes it on both success
   * and failure.
   */
  public String getScriptletBookmark() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      {
        return ScriptletBookmark.getContent();
      }
    } catch (Throwable ex) {
      // When this call opened the transaction, the executor handles the failure and a
      // DoNothingException replaces the original; a caller's own transaction instead gets the
      // runtime exception back, or the checked one wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Logs out through the securityNavigator bean with the given location, then queues a redirect to
   * the "Login" template as this component's command response; the logout runs first, so the
   * redirect goes out after the session has ended.
   */
  private void goToLoginScreen(String location) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).logout(location);
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Login", "")));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Invokes the optional "onNewIssueClick" callback from the template parameters, does nothing
   * when it is absent, and uses the same transaction handling as getScriptletBookmark.
   */
  public void newIssueLinkClick() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      {
        if (((_FunctionTypes._void_P0_E0)getTemplateParameters().get("onNewIssueClick")) != null) {
          ((_FunctionTypes._void_P0_E0)getTemplateParameters().get("onNewIssueClick")).invoke();
        }
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reads the current user's "fullName" and builds the (display, tooltip) pair: names longer than
   * 50 characters become their first 50 characters plus "..." with the full name as tooltip, and
   * shorter names are returned unchanged with an empty tooltip.
   */
  public Tuples._2<String, String> getUserNamePresentation() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }

      boolean nameIsTooLong;
      String name;
      name = (((String)PrimitiveAssociationSemantics.get((CurrentUserResidence.getResident()), "fullName", String.class, null)));
      // The limit is exclusive: a name of exactly 50 characters is shown whole, and one of 51
      // becomes 53 characters with the ellipsis.
      nameIsTooLong = name.length() > 50;
      return MultiTuple.<String, String>from((nameIsTooLong ? StringUtils.substring((name), 0, 50) + "..." : (name)), (nameIsTooLong ? name : ""));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-safe static accessor: a null instance yields null instead of throwing.
   */
  public static Entity get$Project(Header_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.project;
    }
    return null;
  }

  /**
   * Returns the value it stored, or null when the instance is null, in which case the value is not
   * stored anywhere.
   */
  public static Entity set$Project(Header_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.project = value;
      return value;
    }
    return null;
  }

}
