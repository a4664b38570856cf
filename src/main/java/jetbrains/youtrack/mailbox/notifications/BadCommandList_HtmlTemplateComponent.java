/*
 * Renders the HTML body for commands that failed on an issue created from an email: a paragraph
 * naming the command text and the sender, then an ordered list of the individual commands. Both
 * values come from the template parameters of the builder context's current component:
 * "commandList" is cast to ICommandList and "fromEmail" to String. So "commandList" must be
 * present and non-null, because getText and getCommands are called on it directly. Each tag opens
 * with an indent and increases the indent level for its body. The matching decrease comes before
 * the closing tag, so the output stays aligned.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadCommandList_HtmlTemplateComponent extends TemplateComponent {

  public BadCommandList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Parent template component
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public BadCommandList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    // Parent template component
    super(null, parentTemplateComponent, templateName);
  }

  public BadCommandList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    // Action controller
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadCommandList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Action controller and parent template component
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BadCommandList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Fixes the template name to "BadCommandList" with no controller or parent; the parent
    // notification uses it when it builds this component as a root.
    super(null, null, "BadCommandList", templateParameters);
  }
  
  public BadCommandList_HtmlTemplateComponent() {
    // Default constructor
    super(null, null, "BadCommandList");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext tBuilderContext) {

    // increaseIndent at 57 nests the message line one level inside the paragraph, and
    // decreaseIndent at 68 restores the level before the closing tag.
    tBuilderContext.appendIndent();

    // Tag start

    tBuilderContext.append("<p");

    tBuilderContext.append(">");
    tBuilderContext.appendNewLine();

    tBuilderContext.increaseIndent();

    tBuilderContext.appendIndent();

    tBuilderContext.append("Failed to apply command &quot;");
    // The command text is HTML-escaped before it goes between the literal &quot; entities, so
    // quotes or angle brackets typed in the email cannot break the markup.
    tBuilderContext.append(HtmlStringUtil.html(((ICommandList)tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("commandList")).getText()));
    tBuilderContext.append("&quot; to issue created from email from ");
    // The sender address is cast to String and escaped the same way as the command text.
    tBuilderContext.append(HtmlStringUtil.html((String)tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("fromEmail")));
    tBuilderContext.append(".");
    tBuilderContext.appendNewLine();

    tBuilderContext.decreaseIndent();
    // Tag end
    tBuilderContext.appendIndent();

    tBuilderContext.append("</p>");
    tBuilderContext.appendNewLine();

    tBuilderContext.appendIndent();

    // Tag start

    tBuilderContext.append("<ol");

    tBuilderContext.append(">");
    tBuilderContext.appendNewLine();

    tBuilderContext.increaseIndent();

    // list
    for (ICommand command : ((ICommandList)tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("commandList")).getCommands()) {
      // A command is listed only if it has an executor or is flagged as an error; for example,
      // executor null and error false is skipped, while executor null and error true becomes a red
      // item showing its escaped text.
      if (command.getCommandExecutor() == null && ! (command.isError())) {
        continue;
      }

      tBuilderContext.appendIndent();

      // Tag start

      tBuilderContext.append("<li");

      // Condition
      tBuilderContext.append(" style=\"");
      // The style attribute is always written; non-error items get an empty style="" and error
      // items get color: red.
      if (command.isError()) {
        tBuilderContext.append("color: red");
      }
      tBuilderContext.append("\"");
      tBuilderContext.append(">");
      // When an executor exists, its presentation is appended as it is without escaping; only the
      // fallback raw command text passes through HtmlStringUtil.html.
      tBuilderContext.append(command.getCommandExecutor() != null ? command.getCommandExecutor().getPresentation() : HtmlStringUtil.html(command.getText()));
      tBuilderContext.append("</li>");
      tBuilderContext.appendNewLine();
    }

    // This closes the list opened at 81; an empty command list still produces an empty <ol></ol>
    // pair.
    tBuilderContext.decreaseIndent();
    // Tag end
    tBuilderContext.appendIndent();

    tBuilderContext.append("</ol>");
    tBuilderContext.appendNewLine();

  }

}
