/*
 * Renders one HTML paragraph telling the recipient that, in the role given, they will get mail
 * notifications about updates to the issue. It links to the profile tab where these notifications
 * can be switched off. The only template input is the "role" parameter, which is escaped and shown
 * in bold. The link is built in the same way as the profile link in
 * NewAccountInformation_HtmlTemplateComponent. The constructors only forward to TemplateComponent,
 * and the two with no template name use "NotificationInformation".
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NotificationInformation_HtmlTemplateComponent extends TemplateComponent {
  public NotificationInformation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(null, parentTemplateComponent, templateClassName, currentComponentParameters);
  }

  public NotificationInformation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateClassName) {
    super(null, parentTemplateComponent, templateClassName);
  }

  public NotificationInformation_HtmlTemplateComponent(TemplateActionController controller, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(controller, null, templateClassName, currentComponentParameters);
  }

  public NotificationInformation_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateClassName, Map<String, Object> currentComponentParameters) {
    super(controller, parentTemplateComponent, templateClassName, currentComponentParameters);
  }

  public NotificationInformation_HtmlTemplateComponent(Map<String, Object> currentComponentParameters) {
    super(null, null, "NotificationInformation", currentComponentParameters);
  }

  public NotificationInformation_HtmlTemplateComponent() {
    super(null, null, "NotificationInformation");
  }

  @Override
  protected void renderTemplate(Map<String, Object> controlVariables, TBuilderContext $builder) {
    $builder.appendIndent();
    $builder.append("<p");
    $builder.append(">");
    $builder.appendNewLine();
    $builder.increaseIndent();
    $builder.appendIndent();
    $builder.append("As a <b");
    $builder.append(">");
    // The role is cast to String, so a value of another type throws ClassCastException here. It is
    // escaped before it goes between the <b> tags, so the role is shown as text and cannot add
    // markup.
    $builder.append(HtmlStringUtil.html((String)$builder.getCurrentTemplateComponent().getTemplateParameters().get("role")));
    $builder.append("</b>");
    $builder.appendNewLine();
    $builder.appendIndent();
    // The sentence runs straight on to the link written next. The newline between them shows up as
    // whitespace in HTML, so the link text follows the word "your" with a space.
    $builder.append("of the issue, you will receive further notifications about any updates for your issue. All notifications will be sent to your e-mail address registered for the account. If do not want to receive notifications, you can disable them in your ");
    $builder.appendNewLine();
    $builder.appendIndent();
    $builder.append("<a");
    $builder.append(" href=\"");
    // The URI points at the "User" template's "userLogin" page with the "tab" parameter set to the
    // notifications tab. It is escaped because it sits inside the quoted href attribute.
    $builder.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("tab", "Filters and Notifications", (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    $builder.append("\">user profile</a>.");
    $builder.appendNewLine();
    // This balances the increaseIndent after the opening <p>, so the closing tag returns to the
    // paragraph's own indent level.
    $builder.decreaseIndent();
    $builder.appendIndent();
    $builder.append("</p>");
    $builder.appendNewLine();
  }
}
