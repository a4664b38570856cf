/*
 * A modal dialog that edits the name of one entity, rendered as HTML and driven by client events.
 * showDlg stores the title, the submit callback and the entity (or a new one from the factory),
 * then queues load, refresh, show and focus commands. The template binds the name input to the
 * entity's "name" property through a populator. save commits the pending changes, hides and
 * unloads the dialog, then passes the entity to the callback; close and cancel abort the changes
 * instead. Every public action runs through the executor, joining the thread's session when it is
 * the executor's own and otherwise opening and closing one itself.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditBundleDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Heading text for the dialog. It is set by showDlg and written HTML-escaped into the panel
   * title on each render.
   */
  private String title;
  /**
   * Callback that receives the edited entity after a successful commit. It is set only by showDlg,
   * so save relies on showDlg having run first.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSubmit;
  /**
   * Entity being edited. renderTemplate reads its name, the populator writes the posted name back
   * into it, and save hands it to onSubmit.
   */
  private Entity bundle;

  public EditBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "EditBundleDialog" and has no parent component or action
   * controller.
   */
  public EditBundleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBundleDialog", templateParameters);
  }

  public EditBundleDialog_HtmlTemplateComponent() {
    super(null, null, "EditBundleDialog");
  }

  @Override
  protected void initEventHandlers() {
    // The close icon and the cancel button both go to close(), so either one discards the edits
    // rather than saving them.
    this.addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditBundleDialog_HtmlTemplateComponent.this.close();
      }
    }));

    this.addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditBundleDialog_HtmlTemplateComponent.this.close();
      }
    }));

    // The save button is the only widget click that commits.
    this.addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditBundleDialog_HtmlTemplateComponent.this.save();
      }
    }));


    // These handlers are keyed by event path rather than by widget click, so close and save can
    // also be triggered as method-call events without the buttons.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_close")) {
      public void handle() {
        EditBundleDialog_HtmlTemplateComponent.this.close();
      }
    });

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditBundleDialog_HtmlTemplateComponent.this.save();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // save and close settle pending edits with intermediateCommit and intermediateAbort on the
    // current session. The session-joining checks in all three actions compare against this
    // executor's session.
    this.executor = new LongTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" request parameter if present, else the labeled input name of
    // "editDialog". It is registered as the refresh target before anything is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDialog"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, nothing of the dialog body is
    // emitted.
    if (this.tryRenderHidden(rootMap, builderContext, id))
      return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId settles the final id attribute, and the result is HTML-escaped because it may come
    // from a request parameter.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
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
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The title is escaped so that markup characters in it appear as text rather than becoming
    // tags.
    builderContext.append(HtmlStringUtil.html(this.title));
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
    builderContext.append(" class=\"jt-panel customField\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Points the label at the name input, using the same "id"-parameter-or-labeled-name rule as
    // the other elements.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")));
    builderContext.append("\">Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The field's name is the labeled name of "name" in its posted form, so a submitted value can
    // be matched back to this input.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("name"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The shown value goes through registerInputValue, which receives both a BoundValue built from
    // the entity's stored name and the posted value for this field. The last argument is false,
    // and the result is escaped before it is placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null), new ValuePopulator() {
      @Override
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        // The populator is where a posted value reaches the entity. For example, posting "Core 2"
        // sets the entity's name to "Core 2" in the current session.
        BoundValue<String> stringValue = boundValue;
        PrimitiveAssociationSemantics.set(bundle, "name", stringValue.getParameterValue(String.class), String.class);
        // Records a binding between the value and the entity's "name" field, keyed by the entity
        // id.
        stringValue.addFieldBinding(EntityFieldHandler.create(bundle.getId(), "name"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), true, new Object[0]), false)));
    builderContext.append("\"/>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The bottom strip holds the Save and Cancel buttons, aligned to the right.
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
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button-default\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button\"");
    builderContext.append(">Cancel</button>");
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
  }

  /**
   * Must be called before save, because save uses both onSubmit and bundle. createNew is called
   * only when bundle is null.
   */
  public void showDlg(final String _title, final Entity bundle, final _FunctionTypes._return_P0_E0<? extends Entity> createNew, final _FunctionTypes._void_P1_E0<? super Entity> onSubmit) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // If this thread already holds the executor's session, the call reuses it and skips start and
    // epilog. Otherwise prolog opens a session, start begins work, and the finally block ends it.
    // For example, showDlg called from inside another action on the same executor joins that
    // session.
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }//if
      this.title = _title;
      this.onSubmit = onSubmit;
      // EntityOperations.equals is used for the null test. A new entity from createNew is made
      // inside the session opened above, so it can be aborted or committed along with the name
      // edit.
      this.bundle = !EntityOperations.equals(bundle, null) ? bundle : createNew.invoke();
      // load must come before refresh so the template exists on the client before it is redrawn.
      // Showing the dialog and focusing the name field come last, once the markup is in place.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("name")), HtmlTextComponent.focus(this.getWidget(ParameterUtil.getParameterString("name")).getWidgetId()));
    } catch (Throwable ex) {
      // With its own session, the failure goes to the executor's handler and DoNothingException
      // stops further processing. With a joined session, runtime exceptions pass through unchanged
      // and checked ones are wrapped, leaving handling to the outer call.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }//if-else
      }//if-else
    } finally {
      // epilog runs only when prolog ran in this call, and it is given the session that prolog
      // returned.
      if (useExec) {
        exec.epilog(session);
      }//if
    }//try-finally
  }

  public void close() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }//if
      // Discards pending changes in the current session, such as a name already written by the
      // populator or a new entity from createNew. The entity is left unsaved.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Hides the dialog first, then unloads its template from the client.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useExec) {
        // Same failure rule as in showDlg: own session goes to the handler, while a joined session
        // rethrows.
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }//if-else
      }//if-else
    } finally {
      if (useExec) {
        exec.epilog(session);
      }//if
    }//try-finally
  }

  public void save() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }//if
      // The commit comes before the dialog is hidden and before the callback runs. If it throws,
      // neither the hide nor the unload command is queued and onSubmit is not called.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      // onSubmit runs after the commit, so it receives the entity with the committed name. A
      // failure inside the callback cannot undo that commit.
      onSubmit.invoke(bundle);
    } catch (Throwable ex) {
      if (useExec) {
        // Any failure, including one thrown by onSubmit, follows the same path as in showDlg and
        // close.
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }//if-else
      }//if-else
    } finally {
      // Closes the session only when this call opened it.
      if (useExec) {
        exec.epilog(session);
      }//if
    }//try-finally
  }
}
