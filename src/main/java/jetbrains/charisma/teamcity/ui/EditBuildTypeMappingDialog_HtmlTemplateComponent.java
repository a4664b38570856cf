/*
 * The dialog keeps its state in two places: the mapping entity under template parameter "bc" and
 * the onSave callback field, and showDlg sets both. After showDlg, the change handlers write the
 * user's picks straight into that entity. Save and cancel then either commit those pending changes
 * or drop them. renderTemplate and doBuildComponentTree go through the same child helper and the
 * same conditions, so the named child components that the handlers look up exist in both passes.
 * save, cancel and showDlg use one transaction pattern: they join the executor's session when the
 * thread already runs in it, and otherwise open, start and close their own.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog that adds or edits a build configuration mapping ("bc"): the CI server project and build
 * configuration, the project and build field it fills, the processing options and, in the
 * advanced part, who may see it. Edits stay uncommitted until Save; Cancel drops them.
 */
public class EditBuildTypeMappingDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by showDlg and called by save after the commit with the saved mapping; null means no
   * callback runs.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component uses "EditBuildTypeMappingDialog".
   */
  public EditBuildTypeMappingDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBuildTypeMappingDialog", templateParameters);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent() {
    super(null, null, "EditBuildTypeMappingDialog");
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("saveMapping").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelMapping").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    // A second route to cancel, through the "methodCall_cancel" event path, so cancelling does not
    // depend on the button.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    // Picking a CI project stores it and clears the build configuration, whose list depends on it.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "SelectTeamcityProject").getWidget("selectTeamcityProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads "bc", so a change event before showDlg has set it has no mapping to write to.
        Entity bc = getMapping();
        ProjectRef pr = ControllerOperations.getLabeledInputValue(TemplateComponent.getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this).get("SelectTeamcityProject").getWidget(ParameterUtil.getParameterString("selectTeamcityProject")).getWidgetId(), ProjectRef.class);
        // A cleared selection (pr null) clears both the id and the name. The refresh lets
        // renderTemplate drop SelectBuildType again while teamcityProjectId is empty.
        PrimitiveAssociationSemantics.set(bc, "teamcityProjectId", (pr == null ? null : pr.id), String.class);
        PrimitiveAssociationSemantics.set(bc, "teamcityProjectName", (pr == null ? null : pr.name), String.class);
        PrimitiveAssociationSemantics.set(bc, "teamcityBuildTypeId", null, String.class);
        PrimitiveAssociationSemantics.set(bc, "teamcityBuildTypeName", null, String.class);
        Widget.addCommandResponseSafe(EditBuildTypeMappingDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditBuildTypeMappingDialog_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "SelectBuildType").getWidget("selectBuildType").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity bc = getMapping();
        BuildTypeRef bt = ControllerOperations.getLabeledInputValue(TemplateComponent.getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this).get("SelectBuildType").getWidget(ParameterUtil.getParameterString("selectBuildType")).getWidgetId(), BuildTypeRef.class);
        // No refresh here, because nothing else in the dialog is rendered from the build
        // configuration.
        PrimitiveAssociationSemantics.set(bc, "teamcityBuildTypeId", (bt == null ? null : bt.id), String.class);
        PrimitiveAssociationSemantics.set(bc, "teamcityBuildTypeName", (bt == null ? null : bt.name), String.class);
      }
    }));
    // Picking the project shows its build fields; a build field chosen for another project is dropped.
    addEventHandler(new TemplateEventHandler(getWidget("selectProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity bc = getMapping();
        // The posted value is the project's shortName, as emitted by projectSelect, and
        // findProject turns it back into the entity.
        DirectedAssociationSemantics.setToOne(bc, "project", ProjectImpl.findProject(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectProject")).getWidgetId(), String.class)));
        DirectedAssociationSemantics.setToOne(bc, "buildField", null);
        Widget.addCommandResponseSafe(EditBuildTypeMappingDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditBuildTypeMappingDialog_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void createExecutor() {
    // Change handlers set entity properties without committing, so the executor's session has to
    // carry those changes across requests until save's intermediateCommit or cancel's
    // intermediateAbort.
    executor = new LongTransactionExecutor();
  }

  private Entity getMapping() {
    // "bc" is put in place by showDlg.
    return (Entity) getTemplateParameters().get("bc");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter wins, and the full labeled name of the dialog element is the fallback.
    // Registering it as refresh element lets HtmlTemplate.refresh redraw this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBuildTypeMappingDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports the render as done, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    Entity bc = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc");
    open(builderContext, "div", "editBuildTypeMappingDlg", "jt-panel jt-dialog");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Build Configuration Mapping</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no mapping yet, only the frame and the Save and Cancel buttons are written, with empty
    // content.
    if (bc != null) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"><label>TeamCity server</label> ");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bc, "server"), "url", String.class, "<none>")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      child(builderContext, "SelectTeamcityProject", bc, true);
      // This must match the check in doBuildComponentTree, so that both passes create the same set
      // of children.
      if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(bc, "teamcityProjectId", String.class, null))) {
        child(builderContext, "SelectBuildType", bc, true);
      }
      // The project list is written inline rather than as a child, and its change reaches the
      // "selectProject" handler.
      projectSelect(builderContext, bc);
      child(builderContext, "SelectProjectBuildField", bc, true);
      checkbox(builderContext, "Add builds from failed runs too", "processRedBuilds", (Boolean) PrimitiveAssociationSemantics.get(bc, "processRedBuilds", Boolean.class, null));
      checkbox(builderContext, "Set \"fixed in build\" for resolved issues", "processResolvedIssues", (Boolean) PrimitiveAssociationSemantics.get(bc, "processResolvedIssues", Boolean.class, null));
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"><label>Command for issues fixed in ${build}</label> <input");
      attributes(builderContext, "mappingCommand");
      builderContext.append(" class=\"jt-input\" type=\"text\" value=\"");
      // defaultString turns a null command into an empty field. The value is registered under the
      // posted parameter name that save reads back through the "mappingCommand" widget.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(StringUtils.defaultString((String) PrimitiveAssociationSemantics.get(bc, "command", String.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mappingCommand"), true, new Object[]{}), false)));
      builderContext.append("\"/></div>");
      builderContext.appendNewLine();
      child(builderContext, "EditBuildTypeMappingDialogAdvanced", bc, true);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The widget names "saveMapping" and "cancelMapping" are the ones initEventHandlers binds
    // clicks to.
    open(builderContext, "button", "saveMapping", "jt-button");
    builderContext.appendIndent();
    builderContext.append("Save");
    builderContext.appendNewLine();
    close(builderContext, "button");
    open(builderContext, "button", "cancelMapping", "jt-button");
    builderContext.appendIndent();
    builderContext.append("Cancel");
    builderContext.appendNewLine();
    close(builderContext, "button");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    close(builderContext, "div");
  }

  /**
   * Builds the same children as renderTemplate with render false, so no HTML is written. This
   * keeps the components that the change handlers fetch by name present between renders.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity bc = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc");
    if (bc != null) {
      child(builderContext, "SelectTeamcityProject", bc, false);
      if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(bc, "teamcityProjectId", String.class, null))) {
        child(builderContext, "SelectBuildType", bc, false);
      }
      child(builderContext, "SelectProjectBuildField", bc, false);
      child(builderContext, "EditBuildTypeMappingDialogAdvanced", bc, false);
    }
  }

  /**
   * Reuses the child of the earlier pass under this name, or makes it; every child gets "bc", and
   * the build field selector also a no-op "refreshUserMaintainer".
   */
  private void child(TBuilderContext builderContext, String name, Entity bc, boolean render) {
    // A fresh map on each call, so a reused child still receives the current mapping.
    Map<String, Object> params = new StringHashMap<Object>();
    params.put("bc", bc);
    if ("SelectProjectBuildField".equals(name)) {
      params.put("refreshUserMaintainer", new _FunctionTypes._void_P0_E0() {
        public void invoke() {
        }
      });
    }
    TemplateComponent current = builderContext.getCurrentTemplateComponent();
    // Only a component with a current parent can reuse the child built under this name in the
    // earlier pass.
    TemplateComponent c = (current == null ? null : builderContext.getOldChildTemplateComponent(name));
    if (c == null) {
      if ("SelectTeamcityProject".equals(name)) {
        c = new SelectTeamcityProject_HtmlTemplateComponent(current, name, params);
      } else if ("SelectBuildType".equals(name)) {
        c = new SelectBuildType_HtmlTemplateComponent(current, name, params);
      } else if ("SelectProjectBuildField".equals(name)) {
        c = new SelectProjectBuildField_HtmlTemplateComponent(current, name, params);
      } else {
        c = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(current, name, params);
      }
    } else {
      // A reused child keeps its state but gets the new parameters, so it sees the current "bc".
      c.setTemplateParameters(params);
    }
    c.setRefName(name);
    if (current != null) {
      // Registered under its template name, which is the key the change handlers use with
      // getChildrenTemplateComponents.
      current.addChildTemplateComponent(c.getTemplateName(), c);
    }
    // render true writes the child's HTML, and false only builds its component tree.
    if (render) {
      TemplateComponent.buildTemplateComponent(c, builderContext);
    } else {
      TemplateComponent.buildComponentTree(c, builderContext);
    }
  }

  private static void attributes(TBuilderContext builderContext, String name) {
    builderContext.append(" name=\"");
    // The name is the post parameter under which the browser sends the value back. cn and id tie
    // the element to this component's widget of the same name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(name));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\"");
  }

  /**
   * The projects by key; the mapping's project is selected.
   */
  private static void projectSelect(TBuilderContext builderContext, Entity bc) {
    // The current project's shortName marks the selected option. With no project it is "", which
    // matches the leading empty option.
    String selected = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bc, "project"), "shortName", String.class, "");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"><label>Project</label> <select");
    attributes(builderContext, "selectProject");
    builderContext.append(" class=\"jt-input\"><option value=\"\"></option>");
    for (Entity p : QueryOperations.queryGetAll("Project")) {
      String key = PrimitiveAssociationSemantics.get(p, "shortName", String.class, "");
      // For example, a project with shortName "ABC" and name "Alpha" renders as an option with
      // value ABC and text Alpha. A project without a name shows its key instead.
      builderContext.append("<option value=\"" + HtmlStringUtil.html(key) + "\"" + (key.equals(selected) ? " selected=\"selected\"" : "") + ">" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "name", String.class, key)) + "</option>");
    }
    builderContext.append("</select></div>");
    builderContext.appendNewLine();
  }

  private static void checkbox(TBuilderContext builderContext, String label, String name, Boolean value) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><input");
    attributes(builderContext, name);
    builderContext.append(" class=\"jt-input\" type=\"checkbox\"");
    // A null stored value counts as false. The box is checked only when the registered value comes
    // back as Boolean.TRUE.
    if (Boolean.TRUE.equals(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.TRUE.equals(value)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name), true, new Object[]{}), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/> <label>" + label + "</label></div>");
    builderContext.appendNewLine();
  }

  /**
   * Raises the indent, which close lowers again, so every open needs a matching close for the same
   * tag.
   */
  private static void open(TBuilderContext builderContext, String tag, String name, String cssClass) {
    builderContext.appendIndent();
    builderContext.append("<" + tag);
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(name));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\" class=\"" + cssClass + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
  }

  private static void close(TBuilderContext builderContext, String tag) {
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</" + tag + ">");
    builderContext.appendNewLine();
  }

  /**
   * Checks that CI project, build configuration, project and build field are chosen, stores the
   * options, commits and hands the mapping to the callback.
   */
  private void save() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction = false;
    // The thread joins the executor's session only if it already runs in it. With no session, or a
    // different one, prolog opens a session, and the finally block then calls epilog for it.
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      Entity bc = getMapping();
      String error = null;
      // Checks run in order and only the first gap is reported. For example, with neither a CI
      // project nor a project chosen, only "Select a TeamCity project." is shown.
      if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(bc, "teamcityProjectId", String.class, null))) {
        error = "Select a TeamCity project.";
      } else if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(bc, "teamcityBuildTypeId", String.class, null))) {
        error = "Select a TeamCity build configuration.";
      } else if (EntityOperations.equals(AssociationSemantics.getToOne(bc, "project"), null) || EntityOperations.equals(AssociationSemantics.getToOne(bc, "buildField"), null)) {
        error = "Select a project and its build field.";
      }
      if (error != null) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, error));
        // Returning inside the try still runs the finally, so a session this call opened is
        // closed. Nothing is committed, and the dialog stays open.
        return;
      }
      // An unchecked box posts no value, and the resulting null is stored as false.
      PrimitiveAssociationSemantics.set(bc, "processRedBuilds", Boolean.TRUE.equals(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("processRedBuilds")).getWidgetId(), Boolean.class)), Boolean.class);
      PrimitiveAssociationSemantics.set(bc, "processResolvedIssues", Boolean.TRUE.equals(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("processResolvedIssues")).getWidgetId(), Boolean.class)), Boolean.class);
      // trimToNull stores a blank command such as "  " as null rather than as an empty string.
      String command = StringUtils.trimToNull(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("mappingCommand")).getWidgetId(), String.class));
      PrimitiveAssociationSemantics.set(bc, "command", command, String.class);
      // Commits before the dialog is hidden and before the callback, so the callback receives a
      // mapping that is already stored.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editBuildTypeMappingDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editBuildTypeMappingDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      if (onSave != null) {
        onSave.invoke(bc);
      }
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the failure and
      // DoNothingException replaces it. Otherwise the error goes to the caller, and a checked
      // exception is wrapped in RuntimeException.
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Drops every uncommitted edit, a new mapping included, and hides the dialog.
   */
  private void cancel() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction = false;
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Drops the pending edits but leaves "bc" and onSave as they are; the next showDlg replaces
      // both.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editBuildTypeMappingDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editBuildTypeMappingDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Opens the dialog on mapping, or on a new mapping (on the default TeamCity server) when
   * mapping is null. onSaveCallback runs after a successful save.
   */
  public void showDlg(Entity mapping, final _FunctionTypes._void_P1_E0<? super Entity> onSaveCallback) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction = false;
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Pending changes already in the session are dropped first, so they neither mix into this
      // dialog nor get committed by its Save.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      if (EntityOperations.equals(mapping, null)) {
        // The new mapping exists only in the session until save commits it.
        mapping = TeamcityBuildConfMappingImpl.constructor();
      }
      // Must come before load, because rendering reads the mapping from "bc".
      getTemplateParameters().put("bc", mapping);
      this.onSave = onSaveCallback;
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editBuildTypeMappingDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editBuildTypeMappingDlg")).getWidgetId(), true));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }
}
