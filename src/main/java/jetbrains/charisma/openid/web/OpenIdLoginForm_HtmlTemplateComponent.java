/*
 * Renders the OpenID part of the login form and starts OpenID authorisation from it.
 * renderTemplate writes icon links for enabled v2 providers, a hidden block of enabled v1
 * providers with hidden URI inputs, a free-text OpenID field, and a script that switches the form
 * by the page history "mode". A click on a v2 icon reaches startAuthorisation_ with that
 * provider's URI, while the startAuthorisation call passes on the typed identifier instead. Both
 * run inside a transaction from the executor made in createExecutor and answer the browser with a
 * redirect or an error message.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.openid.persistence.OpenIdProvidersContainer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Keeps no instance state of its own beyond what TemplateComponent holds; the provider lists are
 * fetched from the "openIdProvidersContainer" bean at each use, so rendering and event handling
 * both see the container's current contents.
 */
public class OpenIdLoginForm_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Used only by startAuthorisation_ to record exceptions thrown while building the authorisation
   * redirect.
   */
  protected static Log log = LogFactory.getLog(OpenIdLoginForm_HtmlTemplateComponent.class);

  /**
   * Constructors taking a parent component pass a null action controller, and the two constructors
   * without a node text use "OpenIdLoginForm" and have neither controller nor parent.
   */
  public OpenIdLoginForm_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String nodeText, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, nodeText, parameters);
  }

  public OpenIdLoginForm_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String nodeText) {
    super(null, parentTemplateComponent, nodeText);
  }

  public OpenIdLoginForm_HtmlTemplateComponent(TemplateActionController templateActionController, String nodeText, Map<String, Object> parameters) {
    super(templateActionController, null, nodeText, parameters);
  }

  public OpenIdLoginForm_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String nodeText, Map<String, Object> parameters) {
    super(templateActionController, parentTemplateComponent, nodeText, parameters);
  }

  public OpenIdLoginForm_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "OpenIdLoginForm", parameters);
  }

  public OpenIdLoginForm_HtmlTemplateComponent() {
    super(null, null, "OpenIdLoginForm");
  }

  @Override
  protected void initEventHandlers() {
    // Parameter 0 of the "openId_v2" click is read as an int and used as a position in the full
    // get_v2() list, the same position renderTemplate writes into each icon link's p0 attribute.
    // The provider's URI is then passed with isProviderURI true, unlike the typed-in path, which
    // passes false.
    addEventHandler(new TemplateEventHandler(getWidget("openId_v2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OpenIdProvider provider = ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).getElement(HtmlComponentUtil.getParameter(0, int.class).intValue());
        // When the lookup yields null, the click is ignored and no command response is added.
        if (provider != null) {
          startAuthorisation_(provider.getProviderUri(), true);
        }
      }
    }));

    // Routes the "methodCall_startAuthorisation" event path to the public startAuthorisation
    // method, which reads the typed OpenID.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_startAuthorisation")) {
      @Override
      public void handle() {
        startAuthorisation();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Both authorisation methods read this executor through the executor field to get, open and
    // close their sessions.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The id is resolved from the "id" parameter, with the full labeled input name as the second
    // argument, and the same value serves as the refresh element and as the key for the
    // hidden-render check below.
    String refreshId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openIdLoginForm"));
    setRefreshElementId(refreshId);

    // When tryRenderHidden reports that it handled this id, nothing else is rendered.
    if (tryRenderHidden($root, builderContext, refreshId)) {
      return;
    }

    // <div:element>
    builderContext.appendIndent();
    builderContext.append("<div");
    // cn attribute
    builderContext.append(" cn=\"");
    // Each widget element gets a cn attribute holding its reference path from getRefPath, followed
    // by any template parameter attributes.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openIdLoginForm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // Attribute <div:property>
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openIdLoginForm"))));
    builderContext.append("\"");
    builderContext.append(" class=\"openID\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // <div:element>
    builderContext.appendIndent();
    builderContext.append("<div");
    // Attribute <div:property>
    builderContext.append(" class=\"openIDdefault\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // <div:forOperation>
    for (OpenIdProvider openId : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v2()) {
      // <a:element>
      builderContext.appendIndent();
      // Only enabled v2 providers get an icon, but p0 and the id suffix use the provider's index
      // in the full get_v2() list. With get_v2() = [A, B, C] and only A and C enabled, C's link
      // gets p0 "2", and the click handler's getElement(2) on get_v2() returns C again. Indexing
      // into the enabled list instead would send clicks to the wrong provider once any provider is
      // disabled.
      builderContext.append("<a");
      // cn attribute
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId_v2"));
      builderContext.append("\"");
      // Attribute <a:property>
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).indexOf(openId))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // Attribute <a:property>
      builderContext.append(" id=\"");
      // Passing the index to checkId gives each provider's link its own id within the loop.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v2"), ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).indexOf(openId))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // <img:element>
      builderContext.appendIndent();
      builderContext.append("<img");
      // Attribute <img:property>
      builderContext.append(" src=\"");
      // The icon URI is resolved from the provider's classpath path; v2 icons are fixed at 48 by
      // 48, while the v1 icons below carry no size.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(openId.getIconClassPathUri(), true)));
      builderContext.append("\"");
      // Attribute <img:property>
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(48));
      builderContext.append("\"");
      // Attribute <img:property>
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(48));
      builderContext.append("\"");
      builderContext.append(" class=\"provider\"");

      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // </div:forOperation>

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // </div:element>

    // <a:element>
    builderContext.appendIndent();
    builderContext.append("<a");
    // cn attribute
    builderContext.append(" cn=\"");
    // The script below hides this link by adding the "hidden" class when the mode is "openid", and
    // removes that class for any other mode.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("moreOpenIdLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // Attribute <a:property>
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moreOpenIdLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"moreOpenID\"");
    builderContext.append(" href=\"javascript:void(0)\">more OpenID</a>");
    builderContext.appendNewLine();
    // </a:element>

    // <div:element>
    builderContext.appendIndent();
    builderContext.append("<div");
    // cn attribute
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("moreOpenId"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // Attribute <div:property>
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moreOpenId"))));
    builderContext.append("\"");
    builderContext.append(" class=\"openIDproviders\"");
    // The v1 provider block starts hidden; the history handler in the script shows it in "openid"
    // mode and hides it in any other mode.
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // <div:forOperation>
    for (OpenIdProvider openId : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v1()) {
      // <a:element>
      builderContext.appendIndent();
      // v1 providers are keyed by their id rather than by list position: p0 and the id suffix of
      // both the link and its hidden input use openId.getId(), so each link and input pair share
      // one key.
      builderContext.append("<a");
      // cn attribute
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId_v1"));
      builderContext.append("\"");
      // Attribute <a:property>
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(openId.getId())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // Attribute <a:property>
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1"), openId.getId())));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // <img:element>
      builderContext.appendIndent();
      builderContext.append("<img");
      // Attribute <img:property>
      builderContext.append(" src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(openId.getIconClassPathUri(), true)));
      builderContext.append("\"");
      builderContext.append(" class=\"provider\"");

      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // <input:element>
      builderContext.appendIndent();
      builderContext.append("<input");
      // Attribute <input:property>
      builderContext.append(" name=\"");
      // The input name is built with the provider id as an argument, so each v1 provider gets its
      // own field. The same name string is built again below when the value is registered.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), false, new Object[]{openId.getId()})));
      builderContext.append("\"");
      // cn attribute
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId_v1_URL"));
      builderContext.append("\"");
      // Attribute <input:property>
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(openId.getId())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // Attribute <input:property>
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), openId.getId())));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"hidden\"");
      builderContext.append(" value=\"");
      // The provider URI is registered as this hidden input's value under the same name as its
      // name attribute, and the string returned by registerInputValue is what gets written into
      // value.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(openId.getProviderUri()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), false, new Object[]{openId.getId()}), false)));
      builderContext.append("\"");

      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    // </div:forOperation>

    // <a:element>
    builderContext.appendIndent();
    builderContext.append("<a");
    // cn attribute
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lessOpenIdLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // Attribute <a:property>
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lessOpenIdLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"lessOpenID\"");
    builderContext.append(" href=\"javascript:void(0)\">less OpenID</a>");
    builderContext.appendNewLine();
    // </a:element>

    // <input:element>
    builderContext.appendIndent();
    builderContext.append("<input");
    // Attribute <input:property>
    builderContext.append(" name=\"");
    // This is the free-text OpenID field; startAuthorisation reads its labeled value back through
    // getWidget and rejects it when empty.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
    builderContext.append("\"");
    // cn attribute
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // Attribute <input:property>
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
    builderContext.append("\"");
    // Attribute <input:property>
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(3));
    builderContext.append("\"");
    // Attribute <input:property>
    builderContext.append(" size=\"");
    builderContext.append(HtmlStringUtil.html(30));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input input-text\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"), true, new Object[0]), false)));
    builderContext.append("\"");

    builderContext.append("/>");
    builderContext.appendNewLine();
    // </input:element>

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // </div:element>

    builderContext.appendIndent();
    builderContext.appendNewLine();

    // Script lines go into the "__JAVASCRIPT_CONTENT__" block, not inline HTML, until
    // endContentBlock below. Widget ids are inserted through stringLiteral so cr.findGlobal can
    // look the elements up.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var lu = charisma.LoginFormUtil.getInstance();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // historyHandler switches the form on the "mode" history key. For "openid" it hides the more
    // link, shows the v1 block, disables the login and password inputs and focuses the OpenID
    // field. For any other value it reverses those steps and focuses the login input. Both
    // branches then unhighlight the login and password inputs.
    builderContext.append("var historyHandler = function (token) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (token.current == \"openid\") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "moreOpenIdLink"))));
    builderContext.append("\", [])).addClass(\"hidden\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "moreOpenId"))));
    builderContext.append("\", [])).show();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("lu.disableLoginInput();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("lu.disablePasswordInput();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "openId"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "moreOpenId"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("lu.enableLoginInput();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("lu.enablePasswordInput();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "moreOpenIdLink"))));
    builderContext.append("\", [])).removeClass(\"hidden\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("lu.loginInput.focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("lu.loginInput.unHighlight();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("lu.passwordInput.unHighlight();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The handler is registered for later changes of "mode". It is then called once after a 10 ms
    // timeout with the mode stored in PageStateStore, so the initial form state follows that
    // stored value.
    builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"mode\", historyChanged: historyHandler});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("//Delay running after load");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("historyHandler({current: Webr.util.PageStateStore.getInstance().get(\"mode\")});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 10);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // </div:element>

  }

  /**
   * If the thread has no session, or one other than the executor's, this method opens and starts
   * its own transaction and owns it. Failures then go to handleException and end as
   * DoNothingException, and epilog closes the transaction in finally. Otherwise it runs in the
   * caller's session and rethrows failures, wrapping checked ones in RuntimeException.
   */
  public void startAuthorisation() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession globalSession = txExecutor.getThreadSession();
    boolean externalSession = false;
    if (globalSession == null || globalSession != txExecutor.getSession()) {
      globalSession = txExecutor.prolog();
      externalSession = true;
    }
    try {
      if (externalSession) {
        txExecutor.start();
      }
      // The widget name goes through ParameterUtil.getParameterString before the lookup, and the
      // labeled value is read as a String; both null and "" count as empty for
      // StringUtils.isEmpty.
      String openId = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("openId")).getWidgetId(), String.class);
      if (StringUtils.isEmpty(openId)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "OpenID is required"));
      } else {
        // isProviderURI is false here because the value is whatever the user typed, unlike the v2
        // click path, which passes a configured provider URI.
        startAuthorisation_(openId, false);
      }
    } catch (Throwable ex) {
      if (externalSession) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (externalSession) {
        txExecutor.epilog(globalSession);
      }
    }
  }

  /**
   * Shared by the v2 click handler and startAuthorisation, with the same session ownership rules.
   * When called from startAuthorisation, the check here sees whatever thread session that call
   * left open, and it opens a second transaction only if that session is not the executor's.
   */
  private void startAuthorisation_(String openId, boolean isProviderURI) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession globalSession = txExecutor.getThreadSession();
    boolean externalSession = false;
    if (globalSession == null || globalSession != txExecutor.getSession()) {
      globalSession = txExecutor.prolog();
      externalSession = true;
    }
    try {
      if (externalSession) {
        txExecutor.start();
      }
      try {
        // The authorisator's result becomes a redirect command for the browser. Any Exception from
        // building it is caught here, logged when error logging is on, and shown as an error
        // message from explainException, so such exceptions are reported to the user instead of
        // reaching the outer catch.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, OpenIdAuthorisator.startAuthorisation(openId, isProviderURI)));
      } catch (Exception ex) {
        if (log.isErrorEnabled()) {
          log.error("OpenID error: ", ex);
        }
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "OpenID error: " + OpenIdAuthorisator.explainException(ex)));
      }
    } catch (Throwable ex) {
      // Only an owned transaction absorbs the failure: handleException deals with it, and
      // DoNothingException is thrown in place of the original.
      if (externalSession) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (externalSession) {
        txExecutor.epilog(globalSession);
      }
    }
  }
}
