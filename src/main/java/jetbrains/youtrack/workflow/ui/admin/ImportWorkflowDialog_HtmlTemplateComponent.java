/*
 * Renders a dialog with a file input and Ok/Cancel buttons, and handles the save and cancel events
 * that import an uploaded workflow archive. showDlg stores the target project in a field, queues
 * refresh and load responses, and makes the dialog visible. save later reads that field to decide
 * whether to attach the imported workflow to the project. Each action method opens its own
 * transaction through the executor only when the thread has no session or a different one;
 * otherwise it runs inside the caller's. save reports a missing file or an unreadable archive by
 * highlighting the file input through JavaScript responses. On success it commits, hides the
 * dialog and passes the new workflow to the onSubmit template parameter.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ImportWorkflowDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Written by showDlg and read by save. When it compares equal to null under
   * EntityOperations.equals, save imports the workflow without attaching it to any project.
   */
  private Entity project;

  /**
   * Constructors taking a parent component pass a null action controller. Those taking a
   * controller pass either the given parent or null.
   */
  public ImportWorkflowDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id, Map<String, Object> params) {
    super(null, parentTemplateComponent, id, params);
  }

  public ImportWorkflowDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id) {
    super(null, parentTemplateComponent, id);
  }

  public ImportWorkflowDialog_HtmlTemplateComponent(TemplateActionController ac, String id, Map<String, Object> params) {
    super(ac, null, id, params);
  }

  public ImportWorkflowDialog_HtmlTemplateComponent(TemplateActionController ac, TemplateComponent parentTemplateComponent, String id, Map<String, Object> params) {
    super(ac, parentTemplateComponent, id, params);
  }

  /**
   * Without an explicit id, the component is labeled "ImportWorkflowDialog".
   */
  public ImportWorkflowDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "ImportWorkflowDialog", params);
  }

  public ImportWorkflowDialog_HtmlTemplateComponent() {
    super(null, null, "ImportWorkflowDialog");
  }

  /**
   * Maps the two event paths to save and cancel. Each handler only delegates, so the transaction
   * handling lives in the called method.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        ImportWorkflowDialog_HtmlTemplateComponent.this.save();
      }
    }
    );
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        ImportWorkflowDialog_HtmlTemplateComponent.this.cancel();
      }
    }
    );
  }

  /**
   * Each action method reads this executor to decide whether to open its own transaction or join
   * the thread's current one.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the dialog markup straight into the builder context. Every increaseIndent is matched by
   * a decreaseIndent, so nested elements stay aligned and the indent level ends where it started.
   */
  protected void renderTemplate(Map<String, Object> data, final TBuilderContext context) {
    // The element id is resolved before any output because setRefreshElementId and tryRenderHidden
    // both need it. If tryRenderHidden returns true, nothing else is appended.
    String __configurationId__ = ParameterUtil.getParameterString("id", context.getCurrentTemplateComponent().getFullLabeledInputName("importWorkflowDialog"));
    setRefreshElementId(__configurationId__);
    if (tryRenderHidden(data, context, __configurationId__)) {
      return;
    }
    context.appendIndent();
    context.append("<div");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("importWorkflowDialog"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    // Every generated id goes through checkId and is then HTML-escaped before it is written into
    // the attribute.
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("importWorkflowDialog"))));
    context.append("\"");
    context.append(" class=\"jt-panel jt-dialog\"");
    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<div class=\"jt-tools\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<a");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("getFocus"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    context.append("\"");
    context.append(" class=\"jt-dialod-focus\"");
    context.append(" href=\"javascript:void(0)\"></a>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<a");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("closeSelectProjectsDlg"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectProjectsDlg"))));
    context.append("\"");
    context.append(" class=\"jt-dialog-close\"");
    context.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.appendIndent();
    // The title text is fixed. Only ids, ref paths and the file input's name are computed.
    context.append("<div class=\"jt-panel-title\">Import workflow distributive</div>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<div class=\"jt-bl-wrapper\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<div");
    context.append(" class=\"jt-panel\"");
    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<div class=\"jt-panel-content\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<input type=\"file\"");
    context.append(" name=\"");
    // The name attribute is built from the posted value of the uploadedFile labeled input and
    // HTML-escaped, so a posted value cannot break out of the attribute.
    context.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(context.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile"))));
    context.append("\"");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("uploadedFile"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile"))));
    context.append("\"");
    context.append(" class=\"jt-input\"");
    context.append("/>");
    context.appendNewLine();
    // Registers the posted uploadedFile value with the current component after the input tag is
    // written. The value is fetched through the same labeled name as the name attribute, with an
    // extra true argument.
    context.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(context.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile"), true), false);
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<div");
    context.append(" class=\"jt-panel\"");
    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<div class=\"jt-panel-content\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    // The buttons carry only cn ref paths ("ok" and "cancel") and ids. No handler is written
    // inline.
    context.append("<button");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("ok"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
    context.append("\"");
    context.append(" class=\"jt-button\"");
    context.append(">Ok</button>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<button");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("cancel"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    context.append("\"");
    context.append(" class=\"jt-button\"");
    context.append(">Cancel</button>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }

  /**
   * Opens the dialog for project p. p may be null, in which case a later save imports without
   * attaching. The transaction bracket matches save and cancel.
   */
  public void showDlg(Entity p) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    boolean beginCommand = false;
    // A new command is begun only when there is no thread session or it differs from the
    // executor's session. Otherwise the work joins the existing one, and neither start nor epilog
    // runs here.
    if(session == null || session != txExecutor.getSession()) {
      session = txExecutor.prolog();
      beginCommand = true;
    }
    try {
      if(beginCommand) {
        txExecutor.start();
      }
      // Stored before any responses are queued, so save in a later request sees this project.
      project = p;
      // Queues refresh, then load for this component, then a response making the dialog widget
      // visible. The widget id is looked up by the "importWorkflowDialog" label.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("importWorkflowDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("importWorkflowDialog")).getWidgetId(), true));
    } catch(Throwable ex) {
      if(beginCommand) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only for a command started here. It also runs after the early returns inside
      // try.
      if(beginCommand) {
        txExecutor.epilog(session);
      }
    }
  }

  /**
   * Imports the uploaded archive. On a missing file or an IOException it returns after queuing a
   * highlight response. Because nothing is committed on those paths, the dialog stays open for
   * another attempt.
   */
  public void save() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    boolean beginCommand = false;
    if(session == null || session != txExecutor.getSession()) {
      session = txExecutor.prolog();
      beginCommand = true;
    }
    try {
      if(beginCommand) {
        txExecutor.start();
      }
      // Reads the uploadedFile labeled input as a DiskFileItem. Null means no file was submitted.
      DiskFileItem item = ControllerOperations.<DiskFileItem>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("uploadedFile")).getWidgetId(), DiskFileItem.class);
      if(item == null) {
        // The generated JavaScript first clears any earlier highlight on the file input, then
        // highlights it with the prompt. The widget id is escaped as a string literal.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext context) {
            context.appendIndent();
            context.appendIndent();
            context.append("cr.findGlobal(\"");
            context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "uploadedFile") )));
            context.append("\", []).unHighlight();");
            context.appendNewLine();
            context.appendIndent();
            context.append("cr.findGlobal(\"");
            context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "uploadedFile") )));
            context.append("\", []).highlight(\"Please, select file to upload\");");
            context.appendNewLine();
            context.appendNewLine();
          }
        }, false, ImportWorkflowDialog_HtmlTemplateComponent.this)));
        // Returns before WorkflowImpl.update, so no workflow entity is created on this path.
        return;
      }
      Entity workflow = null;
      try {
        // Builds or updates the workflow from the uploaded item with the flag true. Any
        // IOException from reading it is handled below.
        workflow = WorkflowImpl.update(item, true);
        // Attaches only when a project was given to showDlg, through the persistent Workflow class
        // instance of the new entity.
        if(!EntityOperations.equals(project, null)) {
          ((WorkflowImpl)DnqUtils.getPersistentClassInstance(workflow, "Workflow")).attach(project, workflow);
        }
      } catch(IOException e) {
        // The MIME type is lowercased before matching. For example, "Application/ZIP" becomes
        // "application/zip" and takes the archive branch, so the user sees the exception's
        // message. Any other type gets the not-a-zip message instead.
        String mime = item.getContentType().toLowerCase();
        // startsWith rather than equals, so a value with trailing parameters such as
        // "application/zip; name=x" still matches.
        if(mime.startsWith("application/zip") || mime.startsWith("application/x-zip-compressed")) {
          // Copied into a final local so the anonymous builder can read it. It is escaped with
          // stringLiteral before being spliced into the script.
          final String message = e.getMessage();
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext context) {
              context.appendIndent();
              context.appendIndent();
              context.append("cr.findGlobal(\"");
              context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "uploadedFile") )));
              context.append("\", []).unHighlight();");
              context.appendNewLine();
              context.appendIndent();
              context.append("cr.findGlobal(\"");
              context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "uploadedFile") )));
              context.append("\", []).highlight(\"Couldn't read workflow archive: \" + \"");
              context.append(BaseHtmlStringUtil.stringLiteral(message));
              context.append("\");");
              context.appendNewLine();
              context.appendNewLine();
            }
          }, false, ImportWorkflowDialog_HtmlTemplateComponent.this)));
          return;
        } else {
          // Non-zip uploads get a fixed message. The exception text is not shown.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext context) {
              context.appendIndent();
              context.appendIndent();
              context.append("cr.findGlobal(\"");
              context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "uploadedFile") )));
              context.append("\", []).unHighlight();");
              context.appendNewLine();
              context.appendIndent();
              context.append("cr.findGlobal(\"");
              context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "uploadedFile") )));
              context.append("\", []).highlight(\"Selected file is not a .zip file\");");
              context.appendNewLine();
              context.appendNewLine();
            }
          }, false, ImportWorkflowDialog_HtmlTemplateComponent.this)));
          return;
        }
      }
      // Commits the imported workflow and any project attachment before the dialog is hidden and
      // onSubmit runs. The early-return paths above never reach this commit.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Hides the dialog, then calls the onSubmit template parameter, cast to a one-argument
      // closure, with the imported workflow entity.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("importWorkflowDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("importWorkflowDialog")).getWidgetId(), false));
      ((_FunctionTypes._void_P1_E0<Entity>)getTemplateParameters().get("onSubmit")).invoke(workflow);
    } catch(Throwable ex) {
      if(beginCommand) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if(beginCommand) {
        txExecutor.epilog(session);
      }
    }
  }

  /**
   * Discards uncommitted changes in the current session and hides the dialog. Whether that session
   * is its own or the caller's depends on the same check as save.
   */
  public void cancel() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    boolean beginCommand = false;
    if(session == null || session != txExecutor.getSession()) {
      session = txExecutor.prolog();
      beginCommand = true;
    }
    try {
      if(beginCommand) {
        txExecutor.start();
      }
      // intermediateAbort comes before hiding, so the abort has already run by the time the hide
      // response is queued.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("importWorkflowDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("importWorkflowDialog")).getWidgetId(), false));
    } catch(Throwable ex) {
      if(beginCommand) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if(beginCommand) {
        txExecutor.epilog(session);
      }
    }
  }
}
