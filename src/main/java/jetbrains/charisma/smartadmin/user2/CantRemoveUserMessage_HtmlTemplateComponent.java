/*
 * Renders the HTML message shown when a user cannot be deleted. The caller hands over the removal
 * exception, and then rendering writes its header in a paragraph and each cause as one list item.
 * The constructors only fill in the template controller, the parent and the parameters, passing
 * null for those not given. Without a template name, the name CantRemoveUserMessage is used. All
 * text from the exception is HTML-escaped before it is written.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Collection;
import java.util.Map;

import jetbrains.exodus.database.exceptions.CantRemoveEntityException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The message shown when a user can't be deleted: the exception's header and the list of what
 * still refers to the user.
 */
public class CantRemoveUserMessage_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stays null until append$Exception is called. When null, the component renders the fixed text
   * "Can't delete user." with no list.
   */
  private CantRemoveEntityException exception;

  public CantRemoveUserMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CantRemoveUserMessage", templateParameters);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent() {
    super(null, null, "CantRemoveUserMessage");
  }

  /**
   * Returns this, so the call can be chained onto the constructor. It has to run before rendering
   * for the exception's details to appear.
   */
  public CantRemoveUserMessage_HtmlTemplateComponent append$Exception(CantRemoveEntityException exception) {
    this.exception = exception;
    return this;
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    builderContext.append("<div class=\"cant-remove\"><p>");
    builderContext.append(HtmlStringUtil.html((exception == null ? "Can't delete user." : exception.getMessageHeader())));
    builderContext.append("</p>");
    // Null causes leave only the paragraph. An empty collection of causes still writes an empty ul
    // element.
    if (exception != null && exception.getCauses() != null) {
      builderContext.append("<ul>");
      // Each cause is a group of lines shown in a single list item.
      for (Collection<String> cause : exception.getCauses()) {
        builderContext.append("<li>");
        boolean first = true;
        for (String line : cause) {
          // The first flag puts a break between lines but not before the first one. For example, a
          // cause of "a" and "b" renders as <li>a<br/>b</li>.
          builderContext.append((first ? "" : "<br/>"));
          builderContext.append(HtmlStringUtil.html(line));
          first = false;
        }
        builderContext.append("</li>");
      }
      builderContext.append("</ul>");
    }
    builderContext.append("</div>");
  }
}
