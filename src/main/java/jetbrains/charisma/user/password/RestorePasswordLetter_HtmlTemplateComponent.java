/*
 * Renders the HTML body of the password-restore letter for a token that must be supplied through
 * append$Token first, because rendering reads the token's user and fields. renderTemplate writes a
 * greeting with the user's visible name, the application name and the current time, an optional IP
 * line and a ChangePassword link carrying the user and token id. It then adds the expiry time and
 * finally a nested footer component. Every dynamic value passes through HtmlStringUtil.html before
 * it is written. doBuildComponentTree builds only the footer child, reusing an existing one from
 * the builder context when there is one.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.notificationTemplates.footer_HtmlTemplateComponent;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.InlineDateFormatter;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class RestorePasswordLetter_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The PasswordRestoreToken entity being described; it stays null until append$Token or set$Token
   * is called.
   */
  private Entity token;

  public RestorePasswordLetter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RestorePasswordLetter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RestorePasswordLetter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RestorePasswordLetter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with template name "RestorePasswordLetter" and no parent or controller;
   * PasswordRestoreTokenImpl uses this form with an empty map.
   */
  public RestorePasswordLetter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RestorePasswordLetter", templateParameters);
  }

  public RestorePasswordLetter_HtmlTemplateComponent() {
    super(null, null, "RestorePasswordLetter");
  }

  /**
   * Fluent setter that returns this, so the caller can chain rendering in one expression.
   */
  public RestorePasswordLetter_HtmlTemplateComponent append$Token(Entity token) {
    this.token = token;
    return this;
  }

  /**
   * Writes the letter in fixed order; appendIndent, append and appendNewLine calls control only
   * the layout of the generated HTML text.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>Dear ");
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(token, "user"), "User")).getVisibleName(AssociationSemantics.getToOne(token, "user"))));
    builderContext.append(",</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>A ");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(" password reset request has been made on your behalf today, ");
    // Prints the current time rather than a stored creation time, converted to the time zone of
    // CurrentUserResidence.getResident() rather than the token's user, in the "humanDateTime"
    // format.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(System.currentTimeMillis(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), new InlineDateFormatter() {
      public DateTimeFormatter createFormatter() {
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        builder.append(DateFormats.INSTANCE.getFormatter("humanDateTime"));
        return builder.toFormatter();
      }
    }.createFormatter(), null)));
    // The IP clause is written only when the token stored a non-empty ip, which _constructor does
    // only when a request was available.
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(token, "ip", String.class, null))) {
      builderContext.appendIndent();
      builderContext.append(", from ip ");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(token, "ip", String.class, null)));
      builderContext.append(".");
      builderContext.appendNewLine();
    }
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>If you forgot your password and you need to reset it, click the following link: </p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The href and the visible link text use the same URI; the user entity and the stored token
    // string become the "user" and "tokenId" query values through the typeConvertManager bean.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ChangePassword", "", new QueryParameter("user", AssociationSemantics.getToOne(token, "user"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tokenId", (String) PrimitiveAssociationSemantics.get(token, "token", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ChangePassword", "", new QueryParameter("user", AssociationSemantics.getToOne(token, "user"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tokenId", (String) PrimitiveAssociationSemantics.get(token, "token", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Please note that the link automatically expires on ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Expiry is the stored epoch-millisecond value cast to Long and shown in the same zone and
    // format as the request time; for a token created at 14:00 it shows 14:30.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(token, "expirationTime", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(", and your password then remains unchanged.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    // The footer receives an empty parameter map.
    Map<String, Object> childTemplateParameters = new StringHashMap();

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Inside a component tree, a footer already known to the context under the name "footer" is
    // reused with fresh parameters; otherwise a new footer is created as a child of the current
    // component.
    if (currentTemplateComponent != null) {
      String childTemplateName = "footer";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new footer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, a standalone footer is created and given the parameters
      // separately.
      childTemplateComponent = new footer_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // Sets the footer's reference name to "footer" in both branches.
    childTemplateComponent.setRefName("footer");

    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // Attaches the footer under the current component by its template name; when there is no
    // current component, it is built without being attached.
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }

    // Renders the footer into the same builder context, so its output follows the letter body.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  /**
   * Builds the component tree without writing output; the footer is the only child here.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "footer";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new footer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Standalone case: the footer takes the parameters through its constructor and is not
      // attached to any parent.
      childTemplateComponent = new footer_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }


  /**
   * A null instance yields null rather than throwing.
   */
  public static Entity get$Token(RestorePasswordLetter_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.token;
    }
    return null;
  }

  /**
   * Returns the stored value; with a null instance it stores nothing and returns null.
   */
  public static Entity set$Token(RestorePasswordLetter_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.token = value;
      return value;
    }
    return null;
  }

}
