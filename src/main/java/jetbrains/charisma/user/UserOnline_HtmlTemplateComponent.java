/*
 * Renders a status span whose title and CSS class say whether a user is online. A before-render
 * handler computes the online flag from the user template parameter and stores it in a field.
 * renderTemplate reads only that field and does no lookup of its own.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserOnline_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * The field defaults to false, so the component shows offline until the handler has set the
   * flag.
   */
  private boolean online;

  public UserOnline_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserOnline_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserOnline_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserOnline_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserOnline_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserOnline", templateParameters);
  }

  public UserOnline_HtmlTemplateComponent() {
    super(null, null, "UserOnline");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Looks up the user through the builder context's current component and asks
        // UserImpl.isOnline, recomputing the flag each time the handler is invoked.
        UserOnline_HtmlTemplateComponent.this.online = ((UserImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isOnline((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      }
    };
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span title=\"");
    // Example: when online is true, the title is "User online" and the class is "userStatus
    // online". When it is false, the title is "User offline" and the class is "userStatus " with a
    // trailing space.
    builderContext.append(HtmlStringUtil.html((online ? "User online" : "User offline")));
    builderContext.append("\" class=\"userStatus ");
    if (online) {
      builderContext.append("online");
    }
    // The span's only content is a non-breaking space, so the status is carried entirely by its
    // class and title.
    builderContext.append("\">&nbsp;</span>");
    builderContext.appendNewLine();
  }
}
