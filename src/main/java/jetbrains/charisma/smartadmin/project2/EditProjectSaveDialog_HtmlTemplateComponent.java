/*
 * Renders and controls a dialog reporting unsaved changes: renderTemplate writes its HTML, which
 * holds a panel asking "Save changes?", Save and Dismiss buttons and a close link. showDlg and
 * hideDlg toggle its visibility through command responses sent to the client. initEventHandlers
 * wires the client event methodCall_hideDlg to hideDlg. Both toggles run through the executor made
 * by createExecutor. They join the thread's open session when it matches the executor's session,
 * and otherwise open and close their own transaction.
 */
package jetbrains.charisma.smartadmin.project2;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditProjectSaveDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller and parent component they pass,
   * using null for the other. The no-argument and map-only forms use the fixed template name
   * EditProjectSaveDialog.
   */
  public EditProjectSaveDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectSaveDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditProjectSaveDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditProjectSaveDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectSaveDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditProjectSaveDialog", templateParameters);
  }
  public EditProjectSaveDialog_HtmlTemplateComponent() {
    super(null, null, "EditProjectSaveDialog");
  }
  /**
   * Registers one handler, keyed by this component's event path for methodCall_hideDlg, so that
   * event closes the dialog through hideDlg.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_hideDlg")) {
      public void handle() {
        EditProjectSaveDialog_HtmlTemplateComponent.this.hideDlg();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // This is the executor that showDlg and hideDlg consult. They open their own transaction only
    // when the thread's session is missing or differs from its session.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // ParameterUtil resolves the element id from the name id and this component's full labeled
    // input name for editProjectSaveDlg. The same id is registered as the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectSaveDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, rendering stops here and none of the dialog markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    // Each addressable element gets a cn attribute holding its ref path, then the template
    // parameter attributes, then an id built by checkId from its full labeled input name and
    // HTML-escaped. The same pattern repeats for the two links and both buttons.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectSaveDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectSaveDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Every increaseIndent is matched by a decreaseIndent after the nested element closes. Keeping
    // them paired brings the indent back to its starting level when the outer div is closed.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty anchor whose href is javascript:void(0), so a click does not navigate.
    builderContext.append("<a");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The close link, addressed by closeEditProjectSaveDlg; showDlg moves client focus to this
    // element once the dialog is shown.
    builderContext.append("<a");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditProjectSaveDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditProjectSaveDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Static title and question text; nothing here depends on template parameters.
    builderContext.append("<div class=\"jt-panel-title\">There are unsaved changes");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Save changes?");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The Save and Dismiss buttons follow the same cn and id pattern as the links, under the refs
    // editProjectSaveOk and editProjectSaveCancel.
    builderContext.append("<button");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectSaveOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectSaveOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectSaveCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectSaveCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Dismiss");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the outermost dialog div, with the indent back at the level set before its opening
    // tag.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Makes the dialog visible and then asks the client to focus its close link. Both steps are
   * added as command responses on this component rather than rendered as HTML.
   */
  public void showDlg() {
    // true when no matching session is open on this thread and the executor runs its own transaction
    boolean useExecutor = false;
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // A session is reused only when one is open on this thread and it is the executor's own
    // session. A null or different session makes this call open its own session via prolog.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        // start is called only for a transaction opened here, so a joined session is not started
        // again.
        transactionExecutor.start();
      }
      // The dialog widget is looked up under the name ParameterUtil returns for
      // editProjectSaveDlg. HtmlDialog.setVisible with true builds the command that shows it on
      // the client.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editProjectSaveDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editProjectSaveDlg")).getWidgetId(), true));
      // Builds a JavaScript snippet of the form cr.findGlobal("<id>", []).focus(); where <id> is
      // the close link's widget id escaped by BaseHtmlStringUtil.stringLiteral. The snippet is
      // sent as an eval response.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "closeEditProjectSaveDlg"))));
          builderContext.append("\", []).focus();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      // With its own transaction, the failure is passed to handleException and replaced by
      // DoNothingException; the finally block still runs epilog.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // Inside a caller's transaction the exception propagates: runtime exceptions pass unchanged
      // and checked ones are wrapped in RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for the session opened by prolog, on success and on failure alike.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Hides the dialog with the same transaction handling as showDlg, sending HtmlDialog.setVisible
   * with false for the editProjectSaveDlg widget. It is also the target of the methodCall_hideDlg
   * event.
   */
  public void hideDlg() {
    // true when no matching session is open on this thread and the executor runs its own transaction
    boolean useExecutor = false;
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editProjectSaveDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editProjectSaveDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      // Failures follow showDlg: in its own transaction they are handled and replaced by
      // DoNothingException, otherwise rethrown or wrapped.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

}
