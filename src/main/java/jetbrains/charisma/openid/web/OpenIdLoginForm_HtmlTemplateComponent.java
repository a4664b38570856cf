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
 * Login form listing enabled OpenID providers. Version 2 providers appear as icon links. Version 1
 * providers sit in a collapsible list, each paired with a hidden input that holds its provider
 * URI. A free-text OpenID field follows.
 */
public class OpenIdLoginForm_HtmlTemplateComponent extends TemplateComponent {

  protected static Log log = LogFactory.getLog(OpenIdLoginForm_HtmlTemplateComponent.class);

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
    // One handler serves every version 2 provider link, and the link's p0 parameter picks the
    // provider.
    addEventHandler(new TemplateEventHandler(getWidget("openId_v2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the provider's index in the full get_v2() list, as written into p0 during
        // rendering. It is not the provider's position among enabled providers. Both sides must
        // index the same list, or a click resolves a different provider.
        OpenIdProvider provider = ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).getElement(HtmlComponentUtil.getParameter(0, int.class).intValue());
        // Authorisation starts only when a provider is found at that index; otherwise the click
        // does nothing.
        if (provider != null) {
          // True because the value is the provider's URI rather than an identifier the user typed.
          startAuthorisation_(provider.getProviderUri(), true);
        }
      }
    }));

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_startAuthorisation")) {
      @Override
      public void handle() {
        startAuthorisation();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Both startAuthorisation methods take their session from this executor.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext $tb) {
    // Built from the same labeled name as the outer div's id, so a refresh replaces that div.
    String refreshId = ParameterUtil.getParameterString("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("openIdLoginForm"));
    setRefreshElementId(refreshId);

    // When hidden rendering applies, it writes the output itself and nothing below runs.
    if (tryRenderHidden($root, $tb, refreshId)) {
      return;
    }

    // <div:element>
    $tb.appendIndent();
    $tb.append("<div");
    // cn attribute
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("openIdLoginForm"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    // Attribute <div:property>
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("openIdLoginForm"))));
    $tb.append("\"");
    $tb.append(" class=\"openID\"");

    $tb.append(">");
    $tb.appendNewLine();
    $tb.increaseIndent();

    // <div:element>
    $tb.appendIndent();
    $tb.append("<div");
    // Attribute <div:property>
    $tb.append(" class=\"openIDdefault\"");

    $tb.append(">");
    $tb.appendNewLine();
    $tb.increaseIndent();

    // <div:forOperation>
    for (OpenIdProvider openId : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v2()) {
      // <a:element>
      $tb.appendIndent();
      $tb.append("<a");
      // cn attribute
      $tb.append(" cn=\"");
      $tb.append($tb.getCurrentTemplateComponent().getRefPath("openId_v2"));
      $tb.append("\"");
      // Attribute <a:property>
      $tb.append(" p0=\"");
      // Index in get_v2(), not the loop position in getEnabled_v2(). With get_v2() = [A, B, C] and
      // B disabled, C still renders p0="2", and the click handler looks up index 2 in get_v2().
      $tb.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).indexOf(openId))));
      $tb.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes($tb);
      // Attribute <a:property>
      $tb.append(" id=\"");
      // Uses the same index as p0, so each link's id stays unique and stable even when earlier
      // providers are disabled.
      $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("openId_v2"), ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).indexOf(openId))));
      $tb.append("\"");
      $tb.append(" href=\"javascript:void(0)\">");
      $tb.appendNewLine();
      $tb.increaseIndent();

      // <img:element>
      $tb.appendIndent();
      $tb.append("<img");
      // Attribute <img:property>
      $tb.append(" src=\"");
      $tb.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(openId.getIconClassPathUri(), true)));
      $tb.append("\"");
      // Attribute <img:property>
      $tb.append(" width=\"");
      $tb.append(HtmlStringUtil.html(48));
      $tb.append("\"");
      // Attribute <img:property>
      $tb.append(" height=\"");
      $tb.append(HtmlStringUtil.html(48));
      $tb.append("\"");
      $tb.append(" class=\"provider\"");

      $tb.append("/>");
      $tb.appendNewLine();
      $tb.decreaseIndent();
      $tb.appendIndent();
      $tb.append("</a>");
      $tb.appendNewLine();
    }
    // </div:forOperation>

    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    // </div:element>

    // <a:element>
    $tb.appendIndent();
    $tb.append("<a");
    // cn attribute
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("moreOpenIdLink"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    // Attribute <a:property>
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("moreOpenIdLink"))));
    $tb.append("\"");
    $tb.append(" class=\"moreOpenID\"");
    $tb.append(" href=\"javascript:void(0)\">more OpenID</a>");
    $tb.appendNewLine();
    // </a:element>

    // <div:element>
    $tb.appendIndent();
    $tb.append("<div");
    // cn attribute
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("moreOpenId"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    // Attribute <div:property>
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("moreOpenId"))));
    $tb.append("\"");
    $tb.append(" class=\"openIDproviders\"");
    // Starts hidden; the history handler in the script block shows it in "openid" mode.
    $tb.append(" style=\"display: none\"");
    $tb.append(">");
    $tb.appendNewLine();
    $tb.increaseIndent();

    // <div:forOperation>
    for (OpenIdProvider openId : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v1()) {
      // <a:element>
      $tb.appendIndent();
      $tb.append("<a");
      // cn attribute
      $tb.append(" cn=\"");
      $tb.append($tb.getCurrentTemplateComponent().getRefPath("openId_v1"));
      $tb.append("\"");
      // Attribute <a:property>
      $tb.append(" p0=\"");
      // Version 1 providers are keyed by id rather than list index. The link, its hidden input and
      // that input's id all use the same id.
      $tb.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(openId.getId())));
      $tb.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes($tb);
      // Attribute <a:property>
      $tb.append(" id=\"");
      $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1"), openId.getId())));
      $tb.append("\"");
      $tb.append(" href=\"javascript:void(0)\">");
      $tb.appendNewLine();
      $tb.increaseIndent();

      // <img:element>
      $tb.appendIndent();
      $tb.append("<img");
      // Attribute <img:property>
      $tb.append(" src=\"");
      $tb.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(openId.getIconClassPathUri(), true)));
      $tb.append("\"");
      $tb.append(" class=\"provider\"");

      $tb.append("/>");
      $tb.appendNewLine();
      $tb.decreaseIndent();
      $tb.appendIndent();
      $tb.append("</a>");
      $tb.appendNewLine();
      // <input:element>
      $tb.appendIndent();
      $tb.append("<input");
      // Attribute <input:property>
      $tb.append(" name=\"");
      // This name must be built with the same arguments as the one passed to registerInputValue
      // below, or the provider URI is bound to a different input.
      $tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost($tb.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), false, new Object[]{openId.getId()})));
      $tb.append("\"");
      // cn attribute
      $tb.append(" cn=\"");
      $tb.append($tb.getCurrentTemplateComponent().getRefPath("openId_v1_URL"));
      $tb.append("\"");
      // Attribute <input:property>
      $tb.append(" p0=\"");
      $tb.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(openId.getId())));
      $tb.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes($tb);
      // Attribute <input:property>
      $tb.append(" id=\"");
      $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), openId.getId())));
      $tb.append("\"");
      $tb.append(" class=\"jt-input\"");
      $tb.append(" type=\"hidden\"");
      $tb.append(" value=\"");
      // Registers the provider URI as this hidden input's value under the per-provider name.
      $tb.append(HtmlStringUtil.html($tb.getCurrentTemplateComponent().registerInputValue(new InputValue(openId.getProviderUri()), ParameterUtil.getParameterStringWithPost($tb.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), false, new Object[]{openId.getId()}), false)));
      $tb.append("\"");

      $tb.append("/>");
      $tb.appendNewLine();
    }
    // </div:forOperation>

    // <a:element>
    $tb.appendIndent();
    $tb.append("<a");
    // cn attribute
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("lessOpenIdLink"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    // Attribute <a:property>
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("lessOpenIdLink"))));
    $tb.append("\"");
    $tb.append(" class=\"lessOpenID\"");
    $tb.append(" href=\"javascript:void(0)\">less OpenID</a>");
    $tb.appendNewLine();
    // </a:element>

    // <input:element>
    $tb.appendIndent();
    $tb.append("<input");
    // Attribute <input:property>
    $tb.append(" name=\"");
    $tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost($tb.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
    $tb.append("\"");
    // cn attribute
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("openId"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    // Attribute <input:property>
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
    $tb.append("\"");
    // Attribute <input:property>
    $tb.append(" tabindex=\"");
    $tb.append(HtmlStringUtil.html(3));
    $tb.append("\"");
    // Attribute <input:property>
    $tb.append(" size=\"");
    $tb.append(HtmlStringUtil.html(30));
    $tb.append("\"");
    $tb.append(" class=\"jt-input input-text\"");
    $tb.append(" type=\"text\"");
    $tb.append(" value=\"");
    // Registers the free-text OpenID field that startAuthorisation() reads back; no initial
    // InputValue is supplied.
    $tb.append(HtmlStringUtil.html($tb.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost($tb.getCurrentTemplateComponent().getFullLabeledInputName("openId"), true, new Object[0]), false)));
    $tb.append("\"");

    $tb.append("/>");
    $tb.appendNewLine();
    // </input:element>

    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    // </div:element>

    $tb.appendIndent();
    $tb.appendNewLine();

    // The script switches between OpenID mode and login/password mode whenever the "mode" history
    // key changes. It then clears highlighting on both inputs.
    $tb.startContentBlock("__JAVASCRIPT_CONTENT__");
    $tb.appendIndent();
    $tb.append("var lu = charisma.LoginFormUtil.getInstance();");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("var historyHandler = function (token) {");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    // In OpenID mode the login and password inputs are disabled and focus moves to the OpenID text
    // field. Any other token re-enables them and focuses the login input.
    $tb.append("if (token.current == \"openid\") {");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("$(cr.findGlobal(\"");
    $tb.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($tb.getCurrentTemplateComponent(), "moreOpenIdLink"))));
    $tb.append("\", [])).addClass(\"hidden\");");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("$(cr.findGlobal(\"");
    $tb.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($tb.getCurrentTemplateComponent(), "moreOpenId"))));
    $tb.append("\", [])).show();");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("lu.disableLoginInput();");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("lu.disablePasswordInput();");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("cr.findGlobal(\"");
    $tb.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($tb.getCurrentTemplateComponent(), "openId"))));
    $tb.append("\", []).focus();");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("} else {");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("$(cr.findGlobal(\"");
    $tb.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($tb.getCurrentTemplateComponent(), "moreOpenId"))));
    $tb.append("\", [])).hide();");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("lu.enableLoginInput();");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("lu.enablePasswordInput();");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("$(cr.findGlobal(\"");
    $tb.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($tb.getCurrentTemplateComponent(), "moreOpenIdLink"))));
    $tb.append("\", [])).removeClass(\"hidden\");");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("lu.loginInput.focus();");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("}");
    $tb.appendNewLine();
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("lu.loginInput.unHighlight();");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("lu.passwordInput.unHighlight();");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("};");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"mode\", historyChanged: historyHandler});");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("//Delay running after load");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("window.setTimeout(function () {");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    // Applies the stored "mode" once on load, so a page opened in OpenID mode shows the provider
    // list without waiting for a history change.
    $tb.append("historyHandler({current: Webr.util.PageStateStore.getInstance().get(\"mode\")});");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("}, 10);");
    $tb.appendNewLine();
    $tb.endContentBlock();

    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    // </div:element>

  }

  /**
   * Handles the "methodCall_startAuthorisation" event using the typed OpenID. It joins the
   * thread's session when that session belongs to the executor. Otherwise it opens and starts its
   * own session, hands failures to the executor, ends with DoNothingException, and closes the
   * session in finally. On a joined session, failures are rethrown, with checked ones wrapped in
   * RuntimeException.
   */
  public void startAuthorisation() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession globalSession = txExecutor.getThreadSession();
    boolean externalSession = false;
    // A missing thread session, or one that does not belong to this executor, means this call owns
    // the transaction.
    if (globalSession == null || globalSession != txExecutor.getSession()) {
      globalSession = txExecutor.prolog();
      externalSession = true;
    }
    try {
      if (externalSession) {
        txExecutor.start();
      }
      String openId = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("openId")).getWidgetId(), String.class);
      // Null or empty input produces an error message and no redirect; whitespace-only input is
      // passed on.
      if (StringUtils.isEmpty(openId)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "OpenID is required"));
      } else {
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
        // Only a session opened here is closed here; a joined session is left to its owner.
        txExecutor.epilog(globalSession);
      }
    }
  }

  /**
   * Sends a redirect to the URL returned by OpenIdAuthorisator.startAuthorisation(). isProviderURI
   * is true for provider links and false for typed identifiers. Session handling matches
   * startAuthorisation().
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
      // Any Exception raised while starting authorisation is logged and shown to the user instead
      // of failing the request. Only non-Exception throwables reach the outer handler.
      try {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, OpenIdAuthorisator.startAuthorisation(openId, isProviderURI)));
      } catch (Exception ex) {
        if (log.isErrorEnabled()) {
          log.error("OpenID error: ", ex);
        }
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "OpenID error: " + OpenIdAuthorisator.explainException(ex)));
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
}
