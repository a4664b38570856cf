package jetbrains.charisma.installation;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Map;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.maintenance.checkUpdate.UpdateStatus_HtmlTemplateComponent;
import jetbrains.charisma.user.profile.TestMessageMonitor;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Setup page template component. Builds the child components for the license,
 * update status, logo preview and test message dialogs, and validates and
 * stores the root password and base URL.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {
  private String baseUrl;
  private String newPassword;
  private String newPasswordConfirmed;

  /**
   * Template parameters
   */
  private Entity amd;
  /**
   * Passed to the logo preview child as its onLogoSubmit parameter; it is unused when that child
   * is not built.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> submitLogo;

  /**
   * Validates the root password fields and returns false at the first failure, after telling the
   * client to highlight the offending widget. It only checks; nothing is stored here. Order
   * matters: each field is unhighlighted only once it passes, so an earlier error mark is cleared
   * before the next check can set a new one.
   */
  private boolean checkRootPassword() {
    // Reuses the caller's session only if the thread already holds the executor's current one;
    // otherwise it opens, starts and later closes its own, so the method works inside or outside
    // an existing transaction.
    TransientStoreSession session = executor.getThreadSession();
    boolean oldSession = session != null && session == executor.getSession();
    if (!oldSession) {
      session = executor.prolog();
    }
    try {
      if (!oldSession) {
        executor.start();
      }
      if (StringUtils.isEmpty(newPassword)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "rootPassword"))));
            ctx.append("\", []).highlight(\"Required\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext ctx) {
          ctx.appendIndent();
          ctx.appendIndent();
          ctx.append("cr.findGlobal(\"");
          ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "rootPassword"))));
          ctx.append("\", []).unHighlight();");
          ctx.appendNewLine();
          ctx.appendNewLine();
        }
      }, false, this)));
      if (StringUtils.isEmpty(newPasswordConfirmed)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "confirmRootPassword"))));
            ctx.append("\", []).highlight(\"Required\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext ctx) {
          ctx.appendIndent();
          ctx.appendIndent();
          ctx.append("cr.findGlobal(\"");
          ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "confirmRootPassword"))));
          ctx.append("\", []).unHighlight();");
          ctx.appendNewLine();
          ctx.appendNewLine();
        }
      }, false, this)));
      // Reached only when both fields are non-empty. The mismatch message goes on the confirmation
      // field, leaving the first field unmarked.
      if (neq_qy8bwa_a0d0e0a0g(newPassword, newPasswordConfirmed)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "confirmRootPassword"))));
            ctx.append("\", []).highlight(\"Please confirm password carefully\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      return true;
    } catch (Throwable t) {
      if (!oldSession) {
        executor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      // Only a session opened by this call is closed; a joined session stays with its owner.
      if (!oldSession) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Validates baseUrl and stores it on the notificationsConfig entity. It returns false without
   * storing anything if the value is empty or has a trailing separator. It uses the same session
   * joining and exception rules as checkRootPassword.
   */
  private boolean saveBaseUrl() {
    TransientStoreSession session = executor.getThreadSession();
    boolean oldSession = session != null && session == executor.getSession();
    if (!oldSession) {
      session = executor.prolog();
    }
    try {
      if (!oldSession) {
        executor.start();
      }
      if (StringUtils.isEmpty(baseUrl)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "baseUrl"))));
            ctx.append("\", []).highlight(\"Required\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      if (baseUrl.endsWith("/") || baseUrl.endsWith("\\")) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "baseUrl"))));
            ctx.append("\", []).highlight(\"Base URL can\'t end with a slash\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      // Written only after both checks pass, so a rejected value never reaches the configuration.
      PrimitiveAssociationSemantics.set((Entity)ServiceLocator.getBean("notificationsConfig"), "baseUrl", baseUrl, String.class);
      return true;
    } catch (Throwable t) {
      if (!oldSession) {
        executor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      if (!oldSession) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Builds the child components in a fixed order. Each child is looked up by name among the
   * previous children and reused with fresh parameters, so its state survives a rebuild. Without a
   * current parent component, a standalone child is created instead.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Each child gets its own parameter map because the map object is handed to the child
    // component; reusing one map would let later puts change an earlier child's parameters.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("amd", amd);
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "license";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LicenseContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new LicenseContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("amd", amd);
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "updateStatus";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UpdateStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UpdateStatus_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // The logo preview exists only after setup is complete and when the license does not carry
    // CHANGE_LOGO_FORBIDDEN. setupComplete must hold a value, since a null Boolean throws
    // NullPointerException when unboxed here.
    if ((Boolean)PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null) && !(CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN))) {
      childTemplateParameters = new StringHashMap();
      // The submitLogo callback reaches the preview under the name onLogoSubmit.
      childTemplateParameters.put("onLogoSubmit", submitLogo);
      childTemplateParameters.put("amd", amd);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "lp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new LogoPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new LogoPreview_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // The two test-recipient dialogs share one component class. They differ only by name, labels
    // and the initial value read from the testMessageMonitor bean, so the names testEmailDlg and
    // testJabberDlg keep them apart.
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("title", "Test email");
    childTemplateParameters.put("description", "Email address of test message recepient");
    childTemplateParameters.put("initValue", ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).getTestMail());
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "testEmailDlg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new RecepientDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new RecepientDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("title", "Test jabber");
    childTemplateParameters.put("description", "Jabber account of test message recepient");
    childTemplateParameters.put("initValue", ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).getTestJabberAccount());
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "testJabberDlg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new RecepientDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new RecepientDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
