/*
 * Renders a modal "Select Group" dialog and handles its server-side actions. The dialog has a
 * combo box listing every UserGroup entity sorted by name, plus Compare and Cancel buttons.
 * showDlg stores a selection callback, help text and a confirmation function, then queues
 * responses that refresh, load, show and focus the dialog. getselectGroupComboData builds the
 * JavaScript that fills the client combo list; it serves the combo's Load event and is also
 * embedded once during rendering. submit reads the chosen group and either calls select directly
 * or first sends a browser confirm script that calls select back through an event. Each action
 * method opens its own transaction through the executor unless the thread's current session
 * already belongs to that executor.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectGroupDialog_HtmlTemplateComponent extends TemplateComponent {
  private Iterable<Entity> users;
  /**
   * HTML fragment shown under the combo box. showDlg sets it, and renderTemplate appends it
   * without escaping, and only when it is non-null.
   */
  private String help;
  /**
   * Builds the confirmation question for a chosen group. When it is null, submit calls select at
   * once instead of asking the browser to confirm.
   */
  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> confirmation;
  public SelectGroupDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectGroupDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectGroupDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectGroupDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "SelectGroupDialog" with no action controller and no parent
   * component.
   */
  public SelectGroupDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectGroupDialog", templateParameters);
  }
  public SelectGroupDialog_HtmlTemplateComponent() {
    super(null, null, "SelectGroupDialog");
  }
  /**
   * Wires four client events to server methods: the combo's Load event, plus the submit, select
   * and cancel method calls whose paths match the ones this class emits in generated scripts.
   */
  protected void initEventHandlers() {
    // The client combo raises this event to ask for list data. The returned script is sent back as
    // an eval response, so the browser runs it and the combo list is updated.
    addEventHandler(new TemplateEventHandler(this.getWidget("selectGroupCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          String data = getselectGroupComboData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
          SelectGroupDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      public void handle() {
        {
          submit();
        }
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_select")) {
      public void handle() {
        {
          // The group arrives as the string id written by submit's confirm script under
          // __param__group, and is converted back to an Entity here.
          select(ControllerOperations.getEventParameter("__param__group", Entity.class));
        }
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        {
          cancel();
        }
      }
    });
  }
  /**
   * Every action method below uses this executor to either join the caller's session or run inside
   * its own prolog/start/epilog cycle.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" parameter if one is present, otherwise from the
    // component's full labeled name for selectGroupDlg. Registering it as the refresh element lets
    // a later refresh replace this whole dialog.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupDlg"));
    this.setRefreshElementId(id);
    // tryRenderHidden can emit the dialog in some other form and report true, in which case the
    // markup below is skipped entirely.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupDlg"))));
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
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append("></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectGroupDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectGroupDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Select Group</div>");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupComboLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupComboLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCombo")));
    builderContext.append("\"");
    builderContext.append(">Group</label>");
    builderContext.appendNewLine();
    // The current combo value comes from the posted input for selectGroupCombo and is null when no
    // group has been chosen. It decides the input's "empty" class, its visible text and both
    // value-id attributes.
    Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCombo"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCombo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\"");
    builderContext.append(" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append(" local=\"true\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCombo"))));
    builderContext.append("\"");
    builderContext.append(" autocomplete=\"off\"");
    builderContext.append(" class=\"");
    // The "empty" class is added only while nothing is selected, which matches the empty
    // placeholder entry's styleClass in the list data.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\"");
    builderContext.append(" value=\"");
    // With no selection, the input shows the same "select group" text as the list's placeholder
    // entry. Otherwise it shows the group's name through the same name lookup that
    // getselectGroupComboData uses, so the input text matches the chosen list entry.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ?
      "select group" :
      new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity u) {
          return (String) PrimitiveAssociationSemantics.get(u, "name", String.class, "All Users");
        }
      }.invoke(value)
    )));
    builderContext.append("\"");
    builderContext.append(" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
    // Embeds the initial list script, HTML-escaped, in a hidden comboboxList div. It is called
    // with an empty prefix and a null skip, and the cast reaches the data method through the
    // component being rendered.
    builderContext.append(HtmlStringUtil.html(((SelectGroupDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getselectGroupComboData("", null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The description div is always written, but it is left empty when no help text was passed to
    // showDlg.
    if (this.help != null) {
      builderContext.appendIndent();
      builderContext.append(this.help);
      builderContext.appendNewLine();
    }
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
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Compare</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCancel"))));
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
   * Opens the dialog. onGroupSelected decides whether the dialog closes after a selection, help
   * becomes the description text, and confirm, when non-null, supplies the question asked before
   * selecting.
   */
  public void showDlg(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> onGroupSelected, String help, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> confirm) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    // A new transaction is opened only when the thread has no session or its session is not this
    // executor's. Otherwise the method runs inside the caller's session, and useExec stays false
    // so no commit or close happens here.
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else
      useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      // A null callback leaves any onGroupSelected already in the template parameters untouched,
      // so an earlier callback stays in effect.
      if (onGroupSelected != null)
        this.getTemplateParameters().put("onGroupSelected", onGroupSelected);
      this.help = help;
      this.confirmation = confirm;

      // The order matters. Refresh re-renders the dialog so the new help text appears, load runs
      // the client setup, and the dialog is then made visible with focus on the combo.
      Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectGroupDlg")), (jetbrains.mps.webr.htmlComponent.bl.HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectGroupDlg")).getWidgetId(), true)));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectGroupCombo")), (jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("selectGroupCombo")).getWidgetId())));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else
          throw new RuntimeException(ex);
    } finally {
      // Only the method that opened the transaction finishes it, so nested calls such as submit
      // calling select share one session.
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }
  /**
   * Handles the dialog's submit event. If no group is selected, nothing happens and the dialog
   * stays open.
   */
  public void submit() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else
      useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      // Reads the combo's current value as an Entity, converting it from the submitted labeled
      // input.
      final Entity group = ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("selectGroupCombo")).getWidgetId(), Entity.class);
      if (!(EntityOperations.equals(group, null))) {
        // When a confirmation function exists, no selection happens in this request. The browser
        // receives a script that shows window.confirm, and only if the user accepts does it raise
        // methodCall_select. That event reaches select through the handler registered in
        // initEventHandlers.
        if (this.confirmation != null) {
          this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"");
              // The question text and every value placed in the script go through stringLiteral,
              // so quotes in a group name cannot break the generated JavaScript string.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(SelectGroupDialog_HtmlTemplateComponent.this.confirmation.invoke(group)));
              builderContext.append("\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_select")));
              builderContext.append("\", {__param__group: \"");
              // The group is sent as the id string from typeConvertManager, which is the same
              // converter the list data uses for entry ids. The select handler then turns the
              // string back into an Entity.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(group)));
              builderContext.append("\"});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        } else
          this.select(group);
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else
          throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }
  /**
   * Passes the chosen group to the stored onGroupSelected callback. The dialog is hidden only when
   * the callback returns true, so a callback can return false to keep the dialog open, for example
   * after reporting a problem.
   */
  public void select(final Entity group) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else
      useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      // The callback is stored untyped in the template parameters, so it is cast back to a
      // function and its result unboxed to a boolean here.
      if (((Boolean)((_FunctionTypes._return_P1_E0)this.getTemplateParameters().get("onGroupSelected")).invoke(group))) {
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectGroupDlg")), (jetbrains.mps.webr.htmlComponent.bl.HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectGroupDlg")).getWidgetId(), false)));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else
          throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }
  /**
   * Closes the dialog without selecting anything.
   */
  public void cancel() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else
      useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      // intermediateAbort is called on the current transient session before the dialog is hidden,
      // which discards the changes made so far in that session.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectGroupDlg")), (jetbrains.mps.webr.htmlComponent.bl.HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectGroupDlg")).getWidgetId(), false)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else
          throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }
  /**
   * Returns a JavaScript snippet that assigns an array of list entries to a variable and passes it
   * to the client combo widget's update call. The same string is used as the eval response for the
   * Load event and as escaped text inside renderTemplate's hidden list div.
   */
  public String getselectGroupComboData(String prefix, final Integer skip) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else
      useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      // Loads all UserGroup entities, sorted by their name property.
      final Iterable<Entity> records = QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));
      final boolean remote = false;
      final int step = 20;
      // from starts at 0 and to at the full size, so the skip/take below covers every record. For
      // example, with 45 groups it skips 0 and takes 45, and the array holds the placeholder plus
      // 45 entries.
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var a = [");
            boolean first = true;
            // The placeholder is always non-empty here, so it becomes the first array entry. It
            // has an empty id and is marked empty with the "empty" style class, which matches the
            // class and text renderTemplate uses when nothing is selected.
            String emptyValue = "select group";
            if (StringUtils.isNotEmpty(emptyValue)) {
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
              builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
              first = false;
            }
            // Uses the same name lookup as the input text in renderTemplate, so list text and
            // selected text agree.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity u) {
                return (String) PrimitiveAssociationSemantics.get(u, "name", String.class, "All Users");
              }
            };
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
              // first is already false after the placeholder, so every group entry is preceded by
              // a comma, giving valid array syntax such as [placeholder,group1,group2].
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // Each entry's id is the typeConvertManager string for the entity. This is the form
              // ControllerOperations later converts back when submit reads the combo value.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false}");
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Looks up the client combo widget by the server-side widget id of selectGroupCombo
            // and hands it the array built above.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectGroupCombo"))));
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else
          throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }
}
