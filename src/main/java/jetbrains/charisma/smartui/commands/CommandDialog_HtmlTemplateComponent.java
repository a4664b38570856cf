/*
 * Renders a hidden command dialog and applies its command on the server. renderTemplate writes a
 * command input with client-side completion for the page project's short name, a comment box, a
 * nested group chooser and an Apply button. The button's onclick posts the command, the comment
 * and an optional issue to the methodCall_apply event. The handler resolves the comment's group
 * and calls apply, which runs in its own transaction unless this executor's session is already the
 * thread's. apply finds the issues, builds a Context from them, parses the command, and either
 * reports the errors or runs the commands, hides the dialog and calls onSubmit. The context field
 * is shared: apply replaces it, and the next render hands it to the group chooser.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The dialog that applies a command (and an optional comment, visible to a group) to the selected
 * issues. Template parameters: "selectedIssuesGetter" (issues of a list page), or the issue id sent
 * by the page as found by the client expression "focusedIssueGetter"; "getExecutor" (the
 * transaction an issue is edited in); "onSubmit" (run after the command was applied); "project"
 * (the page's project, whose commands the field suggests).
 */
public class CommandDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Starts empty, so a render before any apply still has a context to give the group chooser;
   * apply replaces it on every call.
   */
  private Context context = new Context();
  /**
   * Set only after a successful run; a parse error leaves the previous count (0 at first).
   */
  private int issuesCount;

  public CommandDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandDialog", templateParameters);
  }

  public CommandDialog_HtmlTemplateComponent() {
    super(null, null, "CommandDialog");
  }

  protected void initEventHandlers() {
    // This event path must be the same one renderTemplate writes into the Apply button's onclick,
    // or clicks reach no handler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_apply")) {
      public void handle() {
        // the comment's group: a parameter, else the dialog's group chooser as the form posts it
        Entity group = ControllerOperations.<Entity>getEventParameter("__param__group", Entity.class);
        // getChild("vg") is null until the chooser has been rendered; in that case, with no
        // parameter either, the comment group stays null.
        if (group == null && getChild("vg") != null) {
          group = ControllerOperations.getLabeledInputValue(getChild("vg").getFullLabeledInputName("commandCommentGroups"), Entity.class);
        }
        CommandDialog_HtmlTemplateComponent.this.apply(ControllerOperations.<String>getEventParameter("__param__command", String.class), ControllerOperations.<String>getEventParameter("__param__comment", String.class), group, ControllerOperations.<String>getEventParameter("__param__issue", String.class));
      }
    });
  }

  protected void createExecutor() {
    // apply compares this executor's session with the thread's session to decide whether to open a
    // transaction of its own.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Issues the command is for: those of the list page, else the one the page names.
   */
  private Iterable<Entity> getSelectedIssues(String issueId) {
    // Unchecked cast: the parameter must be a no-argument function returning issues, or a
    // ClassCastException follows.
    _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> getter = (_FunctionTypes._return_P0_E0<? extends Iterable<Entity>>) getTemplateParameters().get("selectedIssuesGetter");
    List<Entity> issues = new ArrayList<Entity>();
    if (getter != null) {
      // The getter's result is copied into a list, so the getter runs once and the issues can be
      // counted and iterated again later.
      for (Entity issue : getter.invoke()) {
        issues.add(issue);
      }
    }
    // The page's issue id is used only when the getter is absent or gave no issues.
    if (issues.isEmpty() && StringUtils.isNotEmpty(issueId)) {
      // the issue page names its issue by the entity id (e.g. 8-0), lists by DEMO-1
      Entity issue = (issueId.matches("\\d+-\\d+") ? (Entity) BaseApplication.getCentralManager().getTypeConvertManager().fromString(issueId, Entity.class.getName()) : IssueImpl.fromId(issueId));
      // A lookup that returns null adds nothing, so the result can be empty and the commands then
      // act on no issue.
      if (issue != null) {
        issues.add(issue);
      }
    }
    return issues;
  }

  public void apply(String command, String comment, Entity group, String issueId) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    // A new transaction is opened only when the thread has no session, or its session is not this
    // executor's; otherwise the work joins the running one, and prolog, start and epilog are all
    // skipped.
    boolean useExec = session == null || session != exec.getSession();
    if (useExec) {
      session = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      Iterable<Entity> issues = getSelectedIssues(issueId);
      // The context's project is the project of the single selected issue; with zero or several
      // issues it is null.
      context = new Context(QueryOperations.getSize(issues) == 1 ? AssociationSemantics.getToOne(QueryOperations.getFirst(issues), "project") : null);
      // Set before parsing because the parsed list keeps this context, and its execute applies the
      // commands to the context's selected issues.
      context.setSelectedIssues(issues);
      // A null or empty command is parsed as one space.
      ICommandList commandList = CommandUtil.parse((StringUtils.isEmpty(command) ? " " : command), context);
      if (commandList.hasErrors()) {
        StringBuilder errors = new StringBuilder();
        for (ICommand c : commandList.getCommands()) {
          if (c.isError()) {
            // Each command in error adds one line, e.g. "Unknown command: foo" and a newline.
            errors.append("Unknown command: ").append(c.getText()).append("\n");
          }
        }
        // Trailing spaces and newlines are stripped. Returning here means no command runs when any
        // command is in error, and the hide response is not sent.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, StringUtils.stripEnd(errors.toString(), " \n")));
        return;
      }
      if (StringUtils.isNotBlank(comment)) {
        // The comment is added only after the error check and after the parsed commands, so for
        // each issue it runs last; a blank comment adds nothing.
        commandList.addCommand(new OneCellCommand(commandList, new CommentCell(), new AddCommentCommandExecutor(comment, group)));
      }
      // When "getExecutor" is absent, CommandList runs every issue without a transaction of its
      // own.
      commandList.execute((_FunctionTypes._return_P1_E0<? extends ITransactionExecutor, ? super Entity>) getTemplateParameters().get("getExecutor"));
      issuesCount = QueryOperations.getSize(issues);
      // The client is told to hide the dialog only after the commands have run.
      Widget.addCommandResponseSafe(this, new JsCommandResponse("charisma.smartui.CommandDialog.instance.hide()"));
      _FunctionTypes._void_P0_E0 onSubmit = (_FunctionTypes._void_P0_E0) getTemplateParameters().get("onSubmit");
      if (onSubmit != null) {
        onSubmit.invoke();
      }
    } catch (Throwable t) {
      // In its own transaction, the executor handles the failure and DoNothingException is thrown
      // in its place.
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      }
      // Inside an outer transaction, the failure is rethrown to that transaction's owner; checked
      // throwables are wrapped in a RuntimeException.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (useExec) {
        // epilog is paired with the prolog above and runs after success, after the error return
        // and after an exception.
        exec.epilog(session);
      }
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // One id serves as the refresh element id, the div's id, and the prefix of the "_command" and
    // "_comment" element ids that the Apply script reads.
    String id = builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandDialog");
    this.setRefreshElementId(id);
    // When the component renders hidden, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The dialog is written hidden with display:none.
    builderContext.append("<div class=\"commandDialog\" style=\"display:none\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label for=\"" + HtmlStringUtil.html(id) + "_command\">Command:</label>");
    // autocomplete="off" stops the browser's own form history from showing on the field that the
    // script below binds completion to.
    builderContext.append("<input type=\"text\" class=\"command\" autocomplete=\"off\" id=\"" + HtmlStringUtil.html(id) + "_command\" name=\"command\"/>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The project's short name, or "" when it has none, is escaped as a JavaScript string literal
    // inside the generated call.
    builderContext.append("charisma.Rest.bind(cr.findGlobal(\"" + BaseHtmlStringUtil.stringLiteral(id) + "_command\", []), new charisma.CommandRest(\"" + BaseHtmlStringUtil.stringLiteral(PrimitiveAssociationSemantics.<String>get((Entity) getTemplateParameters().get("project"), "shortName", String.class, "")) + "\"));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<label for=\"" + HtmlStringUtil.html(id) + "_comment\">Comment:</label>");
    builderContext.append("<textarea class=\"comment\" id=\"" + HtmlStringUtil.html(id) + "_comment\" name=\"comment\"></textarea>");
    builderContext.appendNewLine();
    // The chooser goes between the comment and the Apply button; the event handler reads its
    // posted value through the child named "vg".
    renderVisibilityGroup(builderContext);
    builderContext.appendIndent();
    builderContext.append("<input type=\"button\" class=\"apply\" value=\"Apply\" onclick=\"");
    // focusedIssueGetter is a client-side expression that is placed as is into the call as
    // __param__issue; when it is empty, no issue parameter is sent.
    String focused = (String) getTemplateParameters().get("focusedIssueGetter");
    // Each id is escaped as a JavaScript string literal, then the whole script is HTML-escaped for
    // the onclick attribute.
    builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_apply")) + "\", {__param__command: document.getElementById(\"" + BaseHtmlStringUtil.stringLiteral(id) + "_command\").value, __param__comment: document.getElementById(\"" + BaseHtmlStringUtil.stringLiteral(id) + "_comment\").value" + (StringUtils.isNotEmpty(focused) ? ", __param__issue: " + focused : "") + "});"));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The group a comment is visible to, chosen among the groups of the selected issues' projects.
   */
  private void renderVisibilityGroup(TBuilderContext builderContext) {
    // A fresh map is built on each render, carrying the current context, so the chooser lists
    // groups for the issues of the last apply.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("context", context);
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    // An existing child from the last render is reused with new parameters; a new one is made only
    // when there is none.
    TemplateComponent child = builderContext.getOldChildTemplateComponent("vg");
    if (child == null) {
      child = new VisibilityGroup_HtmlTemplateComponent(parent, "vg", parameters);
    } else {
      child.setTemplateParameters(parameters);
    }
    // "vg" is the name that getChild("vg") looks up in the event handler.
    child.setRefName("vg");
    parent.addChildTemplateComponent(child.getTemplateName(), child);
    TemplateComponent.buildTemplateComponent(child, builderContext);
  }

  public int getIssuesCount() {
    return issuesCount;
  }

  /**
   * Null-safe static accessor: a null node gives a null context.
   */
  public static Context get$Context(CommandDialog_HtmlTemplateComponent node) {
    return (node != null ? node.context : null);
  }
}
