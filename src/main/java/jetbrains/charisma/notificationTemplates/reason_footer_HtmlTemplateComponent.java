/*
 * Appends a paragraph explaining why the recipient got a notification: their login, a reason
 * phrase and a link to their notification settings. It takes "login" and "reason" from the current
 * template component's parameters. The login is HTML-escaped; the reason is inserted as is. The
 * settings link points to the user's page with the filters-and-notifications tab preselected.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Requires the "login" and "reason" template parameters, both read as strings during rendering.
 */
public class reason_footer_HtmlTemplateComponent extends TemplateComponent {

  public reason_footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public reason_footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public reason_footer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public reason_footer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  public reason_footer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "reason_footer", templateParameters);
  }

  /**
   * Standalone instances use the fixed template name "reason_footer" and have no controller or
   * parent.
   */
  public reason_footer_HtmlTemplateComponent() {
    super(null, null, "reason_footer");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" style=\"");
    // The top border visually separates this footer from the message body above it.
    builderContext.append("color:#777777;font-size:11px;margin-top:1em;margin-bottom:0;border-top: 1px  solid  #D4D5D6");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The login is escaped and shown in bold inside the "You(...)" prefix.
    builderContext.append("You(<b>" + HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("login")) + "</b>)");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("received this message because");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The reason string is not escaped, so any markup it contains is rendered as markup in the
    // message.
    builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Builds the URI for the User template's userLogin page with two query parameters: the
    // recipient's login and the tab value "Filters and Notifications". Both are converted through
    // the typeConvertManager bean, and the finished URI is HTML-escaped for the href attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin",
        new QueryParameter("userLogin", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("login"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
        new QueryParameter("tab", "Filters and Notifications", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">Notification settings.</a>");
    builderContext.appendNewLine();
    // The single indent step opened for the paragraph body is closed here, before the closing tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

}
