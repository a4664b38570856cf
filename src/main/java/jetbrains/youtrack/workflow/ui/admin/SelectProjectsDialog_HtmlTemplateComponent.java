/*
 * Drives a modal dialog for attaching a workflow to projects the current user may update.
 * `showDlg` stores the workflow and its current project usages in the two fields, then queues a
 * refresh, a load and a show of the dialog. Rendering lists the projects as checkbox items, and
 * the `load` handler pushes the same projects plus the selected ids to the client-side
 * `selectProjects` widget as evaluated JavaScript. Posted values for `selectProjects` replace
 * `selected` through a populator. `save` attaches the workflow to `selected` and commits, while
 * `cancel` aborts; both hide the dialog, and all three public methods share the same transaction
 * wrapper.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds one dialog's state in `workflow` and `selected`. Because rendering and `save` read these
 * fields, `showDlg` has to run before the dialog is shown or saved.
 */
public class SelectProjectsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set only by `showDlg`. It supplies the name in the dialog title and is the workflow that
   * `save` attaches.
   */
  private Entity workflow;
  /**
   * `showDlg` fills this with the workflow's current project usages. It is replaced whenever the
   * client posts `selectProjects` values, and `save` hands whatever it holds at that moment to
   * `attachWorkflowToProjects`.
   */
  private Iterable<Entity> selected;

  /**
   * The constructors differ only in which of controller and parent they pass on. The two without a
   * template name use "SelectProjectsDialog".
   */
  public SelectProjectsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectProjectsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectProjectsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectProjectsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectProjectsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectProjectsDialog", templateParameters);
  }

  public SelectProjectsDialog_HtmlTemplateComponent() {
    super(null, null, "SelectProjectsDialog");
  }

  /**
   * Registers three handlers: the `load` event of the `selectProjects` widget, and the
   * `methodCall_save` and `methodCall_cancel` event paths, which forward to `save` and `cancel`.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("selectProjects").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Builds a JavaScript statement and queues it for evaluation on the client:
        // cr.findGlobal(widgetId, []).update([items], [selectedIds]). For example, with projects A
        // and B where only A is attached, it produces update([{name: "A", id: idA},{name: "B", id:
        // idB}], [idA]).
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Each string inserted into the script goes through `stringLiteral`, so it is placed
            // inside the surrounding double quotes as a JavaScript string literal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectProjects"))));
            builderContext.append("\", []).update([");
            // `first` puts a comma before every item except the first, which keeps the array
            // literal valid and also handles an empty project list.
            boolean first = true;
            // These are the projects the current user holds UPDATE_PROJECT permission on.
            // `renderTemplate` runs the same query, so the client list and the rendered list
            // match.
            for (Entity r : ListSequence.fromList(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.UPDATE_PROJECT.get(), CurrentUserResidence.getResident()))) {
              // A project without a name is shown as "<undefined>".
              String v = (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<undefined>");
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id is the entity converted to a string by the `typeConvertManager` bean. The
              // selected ids below and the `_id` attributes in `renderTemplate` use the same
              // conversion, so the client can match selections to items.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean firstSelected = true;
            // Registers `selected` as the value bound to the posted `selectProjects` parameter and
            // iterates the sequence the registration yields. Each entry is written as a quoted,
            // converted id in the second array.
            for (final Object r : Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider ctc) {
                BoundValue<Iterable<Entity>> typedValue = boundValue;
                // When the request carries `selectProjects` values, they are read as entities and
                // replace `selected` wholesale.
                selected = typedValue.getParameterValues(Entity.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjects"), true), true)))) {
              if (!firstSelected) {
                builderContext.append(",");
              } else {
                firstSelected = false;
              }
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes the selected-id array and the `update` call.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectProjectsDialog_HtmlTemplateComponent.this)));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        SelectProjectsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        SelectProjectsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Each public method brackets its work with this executor, through prolog/start/epilog or by
   * reusing the thread's session.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" request parameter, with the full labeled name of
    // `selectProjectsDlg` as the second argument. The id is also set as the refresh target, so a
    // later `HtmlTemplate.refresh` replaces this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectsDlg"));
    setRefreshElementId(id);
    // When `tryRenderHidden` handles the render, none of the dialog markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Each rendered element gets its id through `checkId` on its own labeled input name, and the
    // value is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectsDlg"))));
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectProjectsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectProjectsDlg"))));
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
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Attach workflow <b>");
    // The title shows the workflow name, HTML-escaped, with null as the default when the name is
    // absent.
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(workflow, "name", String.class, null)));
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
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
    // A fixed-width multi-select combobox: the `selectProjects` input followed by a list of
    // checkbox items. The `load` handler later feeds data to the same input on the client.
    builderContext.append("<div class=\"combobox multi\" style=\"width: 400px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjects"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjects"))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"contentWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"comboboxList\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Records whether the loop wrote any project. If it wrote none, a single placeholder item is
    // rendered instead.
    boolean hasOptions = false;
    for (Entity r : ListSequence.fromList(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.UPDATE_PROJECT.get(), CurrentUserResidence.getResident()))) {
      hasOptions = true;
      String v = (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<undefined>");
      // `c` becomes the checkbox CSS state: "checked" when the project is in the registered
      // selected values, otherwise "unchecked". Right after `showDlg`, for example, every project
      // already using the workflow renders as checked.
      String c = QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
        // This parameter is an ITemplateComponentProvider that only shares its name with the outer
        // `builderContext`. The populator assigns through the outer instance, just as the one in
        // the `load` handler does.
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedValue = boundValue;
          SelectProjectsDialog_HtmlTemplateComponent.this.selected = typedValue.getParameterValues(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjects"), true), true)), r) ? "checked" : "unchecked";
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // `_id` holds the same converted entity string that the `load` handler sends as the item id.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"checkbox ");
      builderContext.append(c);
      builderContext.append("\">&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span>");
      builderContext.append(HtmlStringUtil.html(v));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    if (!(hasOptions)) {
      builderContext.appendIndent();
      // The placeholder uses `_id` "nomatch" and displays the escaped text <empty list>.
      builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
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
    // Ok and Cancel are plain buttons identified by their ref paths and ids. No handler in this
    // method is attached to them.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ok"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Ok</button>");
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
    builderContext.append(" class=\"jt-button\"");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Opens the dialog for the given workflow. If the thread already runs in the executor's session,
   * the body runs inside it directly. Otherwise this call opens a transaction with `prolog` and
   * `start` and closes it with `epilog` in the `finally` block.
   */
  public void showDlg(Entity workflow) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Reusing the open session avoids nesting a second transaction when this call is made from
    // code already running under the same executor.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      this.workflow = workflow;
      // Starting `selected` from the current usages makes projects already attached to the
      // workflow appear checked in both the HTML list and the client update.
      this.selected = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(this.workflow, "Workflow")).getProjectsUsages(this.workflow);
      // The order matters. The refresh re-renders with the new fields, the load fires the `load`
      // handler that pushes project data to the client widget, and then the dialog is made
      // visible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")).getWidgetId(), true));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // `epilog` runs only for a transaction this call opened; a reused session is left for its
      // owner to finish.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same transaction wrapper as `showDlg`. It persists the attachment of `workflow` to
   * the current `selected` projects, hides the dialog and refreshes the parent component.
   */
  public void save() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      WorkflowImpl.attachWorkflowToProjects(workflow, selected);
      // The intermediate commit stores the attachment in the current transient session before the
      // parent refresh re-renders from it.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")).getWidgetId(), false));
      // The parent is refreshed so its rendering reflects the newly attached projects.
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same transaction wrapper. It discards uncommitted changes in the current transient
   * session through `intermediateAbort` and hides the dialog; `workflow` and `selected` are left
   * unchanged.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
