/*
 * Renders and drives a dialog that lets a user pick one user group and link it to a bundle
 * entity's "groups" association. showDlg stores the bundle and a callback, then queues load,
 * refresh and show commands. The render pass emits the dialog markup with a combobox bound to
 * selectedGroup. The combobox fetches its options through a "Load" event answered by
 * getgroupSelectorData, which returns JavaScript listing the groups not yet in the bundle. Save
 * runs submit, which links the chosen group, commits, closes the dialog and invokes the callback;
 * cancel and close only hide and unload it. showDlg must run before submit or a selector load,
 * since both read the bundle and the callback it stores.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.IHtmlPanel;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddGroupToBundleDialog_HtmlTemplateComponent extends TemplateComponent {


  /**
   * Bundle whose groups are being extended; set by showDlg. getgroupSelectorData reads it to
   * exclude groups already linked, and submit uses it as the owner of the new link.
   */
  private Entity bundle;
  /**
   * Group chosen in the combobox, written back by the ValuePopulator registered in renderTemplate
   * when the form posts. It is cleared before every render, and a null value means submit links
   * nothing.
   */
  private Entity selectedGroup;
  /**
   * Callback passed to showDlg, run by submit only after the link has been committed and the
   * dialog has been closed.
   */
  private _FunctionTypes._void_P0_E0 onSubmit;

  /**
   * Nested use under a parent component, with no action controller of its own.
   */
  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Top-level use with the fixed template name "AddGroupToBundleDialog" and no controller or
   * parent.
   */
  public AddGroupToBundleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddGroupToBundleDialog", templateParameters);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent() {
    super(null, null, "AddGroupToBundleDialog");
  }

  /**
   * Handlers are keyed by widget event names, so the names used here ("cancel", "close", "save",
   * "groupSelector") must match the cn ref paths that renderTemplate emits for those elements.
   */
  protected void initEventHandlers() {
    // Resets the selection before each render, so a reopened dialog starts with the "No group
    // selected" placeholder rather than the previous pick.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        selectedGroup = null;
      }
    };
    // Cancel and the close anchor both just hide and unload the dialog; neither touches the
    // bundle.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        closeDialog();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        closeDialog();
      }
    }));
    // The Save button is the only path that changes data.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        submit();
      }
    }));
    // The combobox raises "Load" to fetch its option list; the prefix and skip event parameters
    // are read and passed along to the data method.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("groupSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getgroupSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        // The returned text is a script, so it goes back as an eval response and the client
        // executes it to refill the combobox.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Action methods compare the thread's current session with this executor's session to decide
   * whether to open their own transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter, defaulting to the labeled input name of "groupDialog", is also
    // registered as the refresh element, so a refresh replaces this root div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDialog"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, nothing further is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Root panel; its cn ref path is how the client side locates the "groupDialog" widget that
    // showDlg and closeDialog toggle.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDialog"))));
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
    // Empty anchor placed first in the toolbar, carrying its own cn and id as the "getFocus"
    // element.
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
    // Close anchor; its click is bound in initEventHandlers to closeDialog.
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
    builderContext.append("<div class=\"jt-panel-title\">Add group</div>");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Label whose for attribute is derived from the "groupSelector" labeled input name, tying it
    // to the combobox below.
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector")));
    builderContext.append("\">Select group</label>");
    builderContext.appendNewLine();
    // Registers selectedGroup as a bound input under the posted "groupSelector" parameter; on
    // post, the populator stores the posted Entity back into selectedGroup on the current
    // component. The returned value drives the _valueId, the empty class and the visible text
    // emitted below.
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((AddGroupToBundleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedGroup, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = boundValue;
        ((AddGroupToBundleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedGroup = typedValue.getParameterValue(Entity.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"))));
    builderContext.append("\"");
    // The combobox div carries the converted value as _valueId, and the input repeats it as
    // valueId.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // The "empty" class marks the placeholder state, matching the styleClass that
    // getgroupSelectorData gives its placeholder option.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // With no value the input shows "No group selected"; otherwise it shows the group's "name",
    // read with "All Users" as the fourth argument, the same lookup the option list uses.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "No group selected" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity group) {
        return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
    // Save button; its click triggers submit through the handler registered in initEventHandlers.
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
    // Cancel button; its click triggers closeDialog.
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Opens the dialog for a given bundle, with a callback to run after a successful save.
   */
  public void showDlg(Entity bundle, _FunctionTypes._void_P0_E0 onSubmit) {
    boolean useExec;
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    // Transaction reuse: if this thread already runs inside the executor's session, as in an event
    // handler of this component, the work runs inline; otherwise prolog opens a session, start
    // begins it and epilog in the finally block ends it.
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
      // Both fields are stored before the load and refresh commands, so the render and any later
      // selector load or submit see this bundle.
      this.bundle = bundle;
      this.onSubmit = onSubmit;
      // Order matters: load the template, refresh its markup, then make the "groupDialog" panel
      // visible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("groupDialog")), IHtmlPanel.setVisible(this.getWidget(ParameterUtil.getParameterString("groupDialog")).getWidgetId(), true));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Only the call that ran prolog closes the session, so an inherited transaction is never
      // ended here.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same session-reuse and error handling as showDlg.
   */
  private void submit() {
    boolean useExec;
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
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
      // With no group picked, nothing is linked, but the commit, close and callback still run.
      if (!EntityOperations.equals(selectedGroup, null)) {
        DirectedAssociationSemantics.createToMany(bundle, "groups", selectedGroup);
      }
      // Commits the new link before closing and calling back, so the link is already stored even
      // if onSubmit later throws.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      closeDialog();
      // Requires showDlg to have set onSubmit earlier.
      onSubmit.invoke();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Hides the dialog through HtmlDialog.setVisible(false), then unloads the template; showDlg
   * shows it through IHtmlPanel.setVisible(true).
   */
  private void closeDialog() {
    boolean useExec;
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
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
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("groupDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("groupDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds a script that replaces the combobox options with every group not yet in the bundle,
   * preceded by a placeholder entry.
   */
  public String getgroupSelectorData(String prefix, final Integer skip) {
    String data;
    boolean useExec;
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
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
      // all user groups that are not yet in the bundle
      final Iterable<Entity> records = QueryOperations.exclude(QueryOperations.queryGetAll("UserGroup"), new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(bundle, "groups")));
      final boolean remote = false;
      final int step = 20;
      final int size = QueryOperations.getSize(records);
      // The bounds are wrapped so the anonymous builder below can read them. from = 0 and to =
      // size make skip/take return the whole set; for example, 35 eligible groups yield 35 options
      // plus the placeholder, 36 entries in all.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // ContentBuilder renders the closure into a string, with this component as the current
      // template component so the widget id lookup below resolves.
      data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = "No group selected";
          // The placeholder comes first with an empty id and empty: true, and clearing first makes
          // every later entry start with a comma.
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity group) {
              return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
            }
          };
          // Comma handling keeps the array literal valid; with the placeholder present, every
          // group entry is prefixed with a comma.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // stringLiteral escapes the name so quotes or backslashes cannot break the JavaScript
            // string; the renderer is the same name lookup used in renderTemplate.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The option id is the entity converted to a string by the "typeConvertManager" bean,
            // which is what the combobox posts back and what the ValuePopulator turns into
            // selectedGroup.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Produces, for example, var a = [{text: "No group selected", id: "", empty: true,
          // styleClass: "empty"},{text: "Developers", id: "…", empty: false}]; followed by
          // cr.findGlobal("<selector id>", []).update(a); which refreshes the client-side
          // combobox.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupSelector"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, remote, this);
      // The data is returned from inside the try, so the finally block still closes any session
      // that this call opened.
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
