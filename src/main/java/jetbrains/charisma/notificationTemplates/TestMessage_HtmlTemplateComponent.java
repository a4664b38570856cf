/*
 * Renders the HTML body of a test notification. It holds a greeting with the user's visible name
 * and the application name, a note that notifications reach this mailbox, and a link to the user's
 * "Filters and Notifications" profile tab. The user field must be set through append$User or
 * set$User before rendering, because renderTemplate and getURL both read it. getURL builds the
 * link inside a transaction from the executor made in createExecutor. The static accessors return
 * null instead of failing when given a null component.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TestMessage_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The recipient whose name and login fill the message. No constructor sets it.
   */
  private Entity user;

  public TestMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TestMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TestMessage_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TestMessage_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TestMessage_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TestMessage", templateParameters);
  }

  public TestMessage_HtmlTemplateComponent() {
    super(null, null, "TestMessage");
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Stores the recipient and returns this, so the call can be chained right after construction.
   */
  public TestMessage_HtmlTemplateComponent append$User(Entity value) {
    user = value;
    return this;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The greeting uses the visible name from the User persistent class, escaped before output.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)));
      builderContext.append(", greetings from ");
      builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append("!");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The empty literal, framed by an indent and a newline, leaves a blank line between the
      // greeting and the paragraphs.
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>If you are reading this message, it means that you are able to receive notifications into this mailbox.\n</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The quotes are already written as &quot; because static text is appended without passing
      // through HtmlStringUtil.html.
      builderContext.append("<p>Notification settings can be configured in your profile page using &quot;Filters and Notifications&quot; tab [<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((TestMessage_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getURL()));
      builderContext.append("\">link</a>].</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>Good luck!</p>");
      builderContext.appendNewLine();
  }

  /**
   * Builds the URI of the "User" template from two parameters. userLogin is the user's login, with
   * "<no user>" passed as the lookup's fallback value, and tab is set to "Filters and
   * Notifications". The same transaction join-or-open rule as in other executor-backed methods
   * applies here.
   */
  public String getURL() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }

    String returnValue;
    try {
      if (useExecutor) {
        txExecutor.start();
      }
    
        try {
          // The builder thread context is opened only for URL building, and the finally block
          // closes it even when getHtmlTemplateUri throws, so it never outlives this call.
          BuilderThreadContext.initNonLocalBuilderThreadContext();
          returnValue = UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tab", "Filters and Notifications", (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")));
        } finally {
          BuilderThreadContext.close();
        }

    } catch (Throwable ex) {
      // An owned transaction reports the error through the executor and throws DoNothingException.
      // A joined one rethrows, wrapping checked throwables in RuntimeException.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog( txSession );
      }
    }
    // Every exceptional path above throws, so returnValue is always assigned when control reaches
    // this line.
    return returnValue;
  }

  /**
   * Returns the component's user, or null when the component itself is null.
   */
  public static Entity get$User(TestMessage_HtmlTemplateComponent templateComponent) {
    if (templateComponent != null) {
      return templateComponent.user;
    }
    return null;
  }

  /**
   * Stores and returns the value. For a null component nothing is stored and null is returned,
   * even when value is not null.
   */
  public static Entity set$User(TestMessage_HtmlTemplateComponent templateComponent, Entity value) {
    if (templateComponent != null) {
      templateComponent.user = value;
      return value;
    }
    return null;
  }

}
