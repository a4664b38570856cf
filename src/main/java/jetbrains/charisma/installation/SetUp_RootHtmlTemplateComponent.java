/*
 * Renders the setup page for a user who holds the application-admin permission. The page has a
 * header with a help link, an optional database-export link and a logo, then a welcome heading,
 * the nested "SetupContent" template, and a script popup for any pending login error. Rendering
 * and component-tree building both look up the child by the name "SetupContent" and reuse it if it
 * exists, so its state carries across requests. The login-error helpers read, and then clear, the
 * "lastLoginError" session field inside a transaction that they open only when the calling thread
 * has no matching session.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class SetUp_RootHtmlTemplateComponent extends TemplateComponent {

  public SetUp_RootHtmlTemplateComponent(
      TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters)  {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SetUp_RootHtmlTemplateComponent(
      TemplateComponent parentTemplateComponent, String templateName)  {
    super(null, parentTemplateComponent, templateName);
  }

  public SetUp_RootHtmlTemplateComponent(
      TemplateActionController templateActionController,
      String templateName, Map<String, Object> templateParameters)  {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SetUp_RootHtmlTemplateComponent(
      TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters)  {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Parameters-only and no-argument forms use "SetUp" as the template name, with no action
   * controller and no parent.
   */
  public SetUp_RootHtmlTemplateComponent(Map<String, Object> templateParameters)  {
    super(null, null, "SetUp", templateParameters);
  }

  public SetUp_RootHtmlTemplateComponent()  {
    super(null, null, "SetUp");
  }

  @Override
  protected void createExecutor()  {
    // A per-request executor supplies the thread session, prolog, start and epilog steps used by
    // hasLoginErrors and getAndClearLoginError.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext)  {
    // The current resident is both the user whose permission is checked and the user passed to
    // hasPermission.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext)  {
    // The "id" request parameter wins; without it the id falls back to the full labeled input name
    // of "header", and the same id becomes the element a refresh targets.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"));
    setRefreshElementId(id);
    // A hidden render replaces the whole output, so nothing below is written in that case.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("header"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId uses the same "id" key and default as above, so the div's id matches the refresh
    // element id set earlier.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"))));
    builderContext.append("\"");
    builderContext.append(" class=\"header\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"ytHelp\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"help\"");
    builderContext.append("></span>");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(" documentation");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // The export link appears only in hosted mode and after the metadata's setupComplete flag is
    // true; because of &&, the flag is not read outside hosted mode.
    if (ConfigurationUtil.isYoutrackHosted() && (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"ytHelp\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("DatabaseExport", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Export Database");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"logo\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.jetbrains.com/youtrack"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The logo URL comes from the application metadata entity, and the image is sized to the fixed
    // maximum logo width and height constants.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"default-layout\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h1>Welcome, <b>");
    // The visible name, application name and version are each HTML-escaped before going into the
    // heading.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())));
    builderContext.append("</b>! Please start configuring <b>");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("&nbsp;");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()));
    builderContext.append("</b> settings.</h1>");
    builderContext.appendNewLine();

    // Nested "SetupContent" template
    Map<String, Object> templateParameters = new StringHashMap();
    // The child is always rendered with inline set to false.
    templateParameters.put("inline", false);
    
    
    // With a parent, an existing child named "SetupContent" is reused and only its parameters are
    // replaced, so its state is kept; otherwise a new child is attached to the parent.
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      String templateName = "SetupContent";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (templateComponent == null) {
          templateComponent = new SetupContent_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
        } else {
          templateComponent.setTemplateParameters(templateParameters);
        }
    } else {
      // Without a parent, the child is created bare and receives its parameters after
      // construction.
      templateComponent = new SetupContent_HtmlTemplateComponent();
      templateComponent.setTemplateParameters(templateParameters);
    }
    templateComponent.setRefName("SetupContent");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Registering under the child's template name lets the next request find it through
    // getOldChildTemplateComponent.
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    // The child renders inside the still-open "default-layout" div, which is closed only after
    // this call.
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The current template component is this root here, so the cast holds. The popup code goes
    // into the "__JAVASCRIPT_CONTENT__" block, and the message is escaped as a JavaScript string
    // literal.
    if (((SetUp_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLoginErrors()) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
      // Reading the error also clears it, so the popup appears on one render only.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((SetUp_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAndClearLoginError()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext)  {
    // Builds the same child as renderTemplate does, with the same name and inline false, so the
    // component tree matches the rendered nesting.
    Map<String, Object> templateParameters = new StringHashMap();
    templateParameters.put("inline", false);
    
    
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      String templateName = "SetupContent";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(templateParameters);
        } else {
          templateComponent = new SetupContent_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
        }
      // Here the parent always receives the child, whether it was reused or newly created.
      parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      // Without a parent, the parameters go straight to the constructor.
      templateComponent = new SetupContent_HtmlTemplateComponent(templateParameters);
    }
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
  }

  /**
   * Returns true only when "lastLoginError" is a non-empty string; both null and "" count as no
   * error.
   */
  public boolean hasLoginErrors() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean epilogNeeded = false;
    // A transaction is opened only when the thread has no session or one that differs from the
    // executor's. epilogNeeded ensures this method closes only what it opened.
    if (session == null || session != executor.getSession()) {
      session = executor.prolog();
      epilogNeeded = true;
    }
    try {
      if (epilogNeeded) {
        executor.start();
      }
      return (StringUtils.isNotEmpty((String) BaseApplication.getSessionField("lastLoginError", true)));
    } catch (Throwable e) {
      if (epilogNeeded) {
        executor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException)  {
          throw (RuntimeException) e;
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      if (epilogNeeded) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Returns the pending login error, which may be null, and clears it, using the same
   * open-only-if-needed transaction pattern as hasLoginErrors.
   */
  public String getAndClearLoginError() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean epilogNeeded = false;
    if (session == null || session != executor.getSession()) {
      session = executor.prolog();
      epilogNeeded = true;
    }
    try {
      if (epilogNeeded) {
        executor.start();
      }
      String result = (String) BaseApplication.getSessionField("lastLoginError", true);
      // Clearing after the read means a second call in the same session returns null until a new
      // error is stored.
      BaseApplication.setSessionField("lastLoginError", null, true);
      return result;
    } catch (Throwable e) {
      if (epilogNeeded) {
        executor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException)  {
          throw (RuntimeException) e;
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      if (epilogNeeded) {
        executor.epilog(session);
      }
    }
  }

  @Override()
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController templateActionController = this.templateActionController;
    // A component created through an action controller starts from an empty parameter map; any
    // other component uses the inherited defaults.
    if (templateActionController != null)  {
      Map<String, Object> result = new StringHashMap();
      return result;
    }
    return super.initTemplateParameters();
  }
}
