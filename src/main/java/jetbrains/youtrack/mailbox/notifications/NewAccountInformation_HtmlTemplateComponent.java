/*
 * Renders the HTML fragment of a mail that tells the recipient a user account was created for
 * them. It shows the login, the plain password and, if set, the full name, then adds a paragraph
 * that links to the profile page. renderTemplate reads the "user" entity and the "password" string
 * from the current component's template parameters and HTML-escapes each value before writing it
 * through the TBuilderContext. Each paragraph body sits between an increaseIndent and a
 * decreaseIndent. The constructors only forward to TemplateComponent, and the two that take no
 * template name use "NewAccountInformation" with no controller and no parent.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NewAccountInformation_HtmlTemplateComponent extends TemplateComponent {
  public NewAccountInformation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(null, parentTemplateComponent, templateClassName, currentComponentParameters);
  }

  public NewAccountInformation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateClassName) {
    super(null, parentTemplateComponent, templateClassName);
  }

  public NewAccountInformation_HtmlTemplateComponent(TemplateActionController controller, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(controller, null, templateClassName, currentComponentParameters);
  }

  public NewAccountInformation_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(controller, parentTemplateComponent, templateClassName, currentComponentParameters);
  }

  public NewAccountInformation_HtmlTemplateComponent(Map<String, Object> currentComponentParameters) {
    super(null, null, "NewAccountInformation", currentComponentParameters);
  }

  public NewAccountInformation_HtmlTemplateComponent() {
    super(null, null, "NewAccountInformation");
  }

  @Override
  protected void renderTemplate(Map<String, Object> controlVariables, TBuilderContext $builder) {
    $builder.appendIndent();
    $builder.append("<p");
    $builder.append(">So we have also created a user account for you:</p>");
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("<p");
    $builder.append(">");
    $builder.appendNewLine();
    $builder.increaseIndent();
    $builder.appendIndent();
    $builder.append("Username: ");
    $builder.appendNewLine();
    $builder.appendIndent();
    // The login is read from the "user" entity, with "<no user>" passed as the fallback value. The
    // result is escaped, so markup characters in a login show up as text and are not parsed as
    // markup.
    $builder.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(((Entity)$builder.getCurrentTemplateComponent().getTemplateParameters().get("user")), "login", String.class, "<no user>")));
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("<br/>");
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("Password : ");
    $builder.appendNewLine();
    $builder.appendIndent();
    // The password comes from the parameter map and not from the entity, because
    // AutoCreateUserPolicyImpl stores only a hashed copy with setHashed and returns the plain one
    // separately. The cast fails with ClassCastException if the value is not a String.
    $builder.append(HtmlStringUtil.html((String)$builder.getCurrentTemplateComponent().getTemplateParameters().get("password")));
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("<br/>");
    $builder.appendNewLine();
    // The full name is optional and read with a null default. Its line and trailing break are
    // written only when the value is neither null nor empty, so a user without a full name gets
    // just the two credential lines.
    String fullName = (String)PrimitiveAssociationSemantics.get((Entity)$builder.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null);
    if(fullName != null && !fullName.equals("")) {
      $builder.appendIndent();
      $builder.append("Full name : ");
      $builder.appendNewLine();
      $builder.appendIndent();
      $builder.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)$builder.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null)));
      $builder.appendNewLine();
      $builder.appendIndent();
      $builder.append("<br/>");
      $builder.appendNewLine();
    }
    // This closes the indent opened before "Username", and the two calls must stay paired.
    // Otherwise every later line, including the closing tag, is shifted.
    $builder.decreaseIndent();
    $builder.appendIndent();
    $builder.append("</p>");
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("<p");
    $builder.append(">");
    $builder.appendNewLine();
    $builder.increaseIndent();
    $builder.appendIndent();
    $builder.append("You can change any of the above credentials in your user");
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("<a");
    $builder.append(" href=\"");
    // The link target is the "User" template's "userLogin" URI with a "tab" query parameter naming
    // the profile tab. The TypeConvertManager bean is fetched from ServiceLocator and handed to
    // QueryParameter. The whole URI is escaped because it is placed inside a double-quoted href
    // attribute.
    $builder.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("tab", "Filters and Notifications", (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    $builder.append("\">Profile</a>");
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("");
    $builder.appendNewLine();
    $builder.decreaseIndent();
    $builder.appendIndent();
    $builder.append("</p>");
    $builder.appendNewLine();
  }
}
