/*
 * Renders one table row for the build-configuration mapping entity passed in template parameter
 * "m", and handles the row's edit, run, reset and delete actions. renderTemplate writes the row's
 * HTML and builds two child components inline: a StateOrProgress cell and a UserInfo cell for the
 * maintainer. doBuildComponentTree recreates those same two children without writing output. Each
 * action handler first calls checkRunningState, which throws while the mapping is running, then
 * acts on the entity and refreshes the parent list component. delete and checkRunningState open
 * their own transaction only when the current thread's session is absent or differs from the
 * executor's.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingAux;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects template parameters "m" (the mapping entity) and "odd" (a Boolean row-striping flag),
 * and is normally a child of a TeamcityBuildTypeMappingList component, which the edit handler
 * casts its parent to.
 */
public class TeamcityBuildTypeMapping_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child constructor: no controller, so actions are routed through the given parent component.
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor: a controller and no parent.
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the default template name "TeamcityBuildTypeMapping", with no controller and no parent.
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityBuildTypeMapping", templateParameters);
  }

  /**
   * Same default template name, with no parameters; they must be set before rendering because
   * renderTemplate reads "m" and "odd".
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent() {
    super(null, null, "TeamcityBuildTypeMapping");
  }

  /**
   * Registers four handlers. Three are keyed by the click event of a named widget, and the fourth
   * is keyed by the event path "methodCall_delete".
   */
  @Override
  protected void initEventHandlers() {
    // Edit: the running check comes first, so a running mapping never opens the dialog. The dialog
    // is looked up among the parent list's children under the name "EditBuildTypeMappingDialog"
    // and receives the entity from parameter 0, which the rendered link carries in its p0
    // attribute.
    addEventHandler(new TemplateEventHandler(getWidget("editMapping").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkRunningState((Entity) getTemplateParameters().get("m"), "edit");
        ((EditBuildTypeMappingDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((TeamcityBuildTypeMappingList_HtmlTemplateComponent) getParentTemplateComponent()).get("EditBuildTypeMappingDialog")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          // Called back by the dialog with the edited entity; only the parent list is refreshed,
          // so every row re-renders with the new values.
          public void invoke(Entity bc) {
            Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
          }
        });
      }
    }
    ));
    // Run: rejects a mapping that is already running, then starts asynchronous processing on the
    // entity's persistent class instance.
    addEventHandler(new TemplateEventHandler(getWidget("manualStart").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkRunningState((Entity) getTemplateParameters().get("m"), "run");
        ((TeamcityBuildConfMappingImpl) DnqUtils.<Entity>getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "TeamcityBuildConfMapping")).processAsync(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        // Refreshes right away rather than on completion, so the state cell can show progress
        // while processing continues.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }
    ));
    // Reset: the running check and the reset are skipped when parameter 0 resolves to no entity,
    // but the commit and refresh below still run in that case.
    addEventHandler(new TemplateEventHandler(getWidget("resetKnownBuild").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(EntityOperations.equals(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), null))) {
          checkRunningState((Entity) getTemplateParameters().get("m"), "reset");
          ((TeamcityBuildConfMappingImpl) DnqUtils.<Entity>getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "TeamcityBuildConfMapping")).reset(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        }
        // Commits the reset inside the ongoing session, so the refreshed list reads the updated
        // state.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }
    ));
    // Reads the entity from the event parameter "__param__m" instead of from parameter 0 as the
    // click handlers above do.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete(ControllerOperations.<Entity>getEventParameter("__param__m", Entity.class));
      }

    }
    );
  }

  /**
   * The executor set here is the one delete and checkRunningState use to decide whether to join an
   * existing transaction or open their own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes a single tr element. The row id is derived from "m" and registered as the refresh
   * element, so a refresh of this component replaces just this row.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    final String id = ParameterUtil.getParameterString("m", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"));
    setRefreshElementId(id);
    // If the framework renders the component hidden, none of the row markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<tr id=\"");
    // The row id comes from checkId on "m", so each mapping gets its own element id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("m", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\" class=\"");
    // "odd" is unboxed here, so it must be present and non-null. True adds the odd class; false
    // leaves the class attribute empty.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("odd"))) {
      builderContext.append("odd");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Edit link. cn names the widget whose click event the handler above listens for, p0 carries
    // "m" converted to a string by the typeConvertManager bean, and the href does nothing, so the
    // click handling happens through cn and p0.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMapping"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The element id combines the widget's labeled input name with "m", so the same widget in
    // different rows gets different ids.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMapping"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Link text is the name of the mapping's project, with "<undefined>" as the fallback value.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "project"), "name", String.class, "<undefined>")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Server URL cell; it has no fallback text, unlike the project name.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "url", String.class, null)));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The server entity's persistent class builds the project link from the stored
    // teamcityProjectId, and the link text is the stored teamcityProjectName.
    builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getProjectHref(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityProjectId", String.class, null), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityProjectName", String.class, null)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Separates the project link from the build type link, giving "Project :: BuildType" in the
    // cell.
    builderContext.append("::");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Same pattern as the project link, using teamcityBuildTypeId and teamcityBuildTypeName.
    builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getBuildTypeHref(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityBuildTypeId", String.class, null), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityBuildTypeName", String.class, null)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The state child gets only "m". A child from a previous render under the name "msg" is reused
    // with fresh parameters, so it survives re-renders; a new one is created only when none
    // exists.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("m", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "msg";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new StateOrProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is created detached and receives its parameters
      // afterwards.
      childTemplateComponent = new StateOrProgress_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("msg");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      // Registers the child under its template name so later lookups and refreshes can find it.
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is appended here, between the build-type cell and the last-build cell.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A teamcityLastBuildId of -1 shows "Unknown". Any other value, for example 4711, becomes a
    // link built by the server from that id, with the text taken from teamcityLastBuildNumber. The
    // value is unboxed for the comparison, so it must not be null.
    if (PrimitiveAssociationSemantics.<Long>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildId", Long.class, null) == -1L) {
      builderContext.appendIndent();
      builderContext.append("Unknown");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getBuildHref(PrimitiveAssociationSemantics.<Long>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildId", Long.class, null), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildNumber", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The UserInfo child shows the mapping's maintainer with no issue context. It follows the same
    // reuse-or-create rule as the "msg" child, under the name "UserInfo".
    Map<String, Object> userInfoParameters = new StringHashMap();
    userInfoParameters.put("issue", null);
    userInfoParameters.put("user", (AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "maintainer")));
    TemplateComponent userInfoParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent userInfoComponent;
    if (userInfoParent != null) {
      String childTemplateName = "UserInfo";
      userInfoComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (userInfoComponent == null) {
        userInfoComponent = new UserInfo_HtmlTemplateComponent(userInfoParent, childTemplateName, userInfoParameters);
      } else {
        userInfoComponent.setTemplateParameters(userInfoParameters);
      }
    } else {
      userInfoComponent = new UserInfo_HtmlTemplateComponent();
      userInfoComponent.setTemplateParameters(userInfoParameters);
    }
    userInfoComponent.setRefName("UserInfo");
    TemplateComponent parentOfUserInfo = builderContext.getCurrentTemplateComponent();
    if (parentOfUserInfo != null) {
      parentOfUserInfo.addChildTemplateComponent(userInfoComponent.getTemplateName(), userInfoComponent);
    }
    TemplateComponent.buildTemplateComponent(userInfoComponent, builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Run link; its cn and p0 feed the manualStart handler in the same way as the edit link.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("manualStart"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("manualStart"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Run</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Reset link, wired to the resetKnownBuild handler.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetKnownBuild"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetKnownBuild"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Reset</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Delete link. Besides the entity in p0, it carries the project name in p1 and includes that
    // name in its element id, with the same "<undefined>" fallback as the first cell.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteMapping"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    builderContext.append(" p1=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "project"), "name", String.class, "<undefined>"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteMapping"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "project"), "name", String.class, "<undefined>"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the component tree without output. It must create the "msg" and "UserInfo" children
   * with the same names and parameters, in the same order, as renderTemplate, so events and
   * refreshes resolve to the same child components.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("m", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "msg";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new StateOrProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike renderTemplate, this registers the child only when a current component exists,
      // inside the same branch.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child gets its parameters through the constructor rather
      // than through a setter.
      childTemplateComponent = new StateOrProgress_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> userInfoParameters = new StringHashMap();
    userInfoParameters.put("issue", null);
    userInfoParameters.put("user", (AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "maintainer")));
    TemplateComponent userInfoParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent userInfoComponent;
    if (userInfoParent != null) {
      String childTemplateName = "UserInfo";
      userInfoComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (userInfoComponent != null) {
        userInfoComponent.setTemplateParameters(userInfoParameters);
      } else {
        userInfoComponent = new UserInfo_HtmlTemplateComponent(userInfoParent, childTemplateName, userInfoParameters);
      }
      userInfoParent.addChildTemplateComponent(userInfoComponent.getTemplateName(), userInfoComponent);
    } else {
      userInfoComponent = new UserInfo_HtmlTemplateComponent(userInfoParameters);
    }
    TemplateComponent.buildComponentTree(userInfoComponent, builderContext);
  }

  /**
   * Removes the mapping after the running check, commits, and refreshes the parent list.
   */
  private void delete(Entity m) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    // Opens a transaction only when the thread has no session or has a session other than the
    // executor's. In that case prolog and start open it here, and the finally block closes it with
    // epilog.
    boolean _ctrl = txSession == null || txSession != txExecutor.getSession();
    if (_ctrl) {
      txSession = txExecutor.prolog();
    }
    try {
      if (_ctrl) {
        txExecutor.start();
      }
      // Runs first so that a running mapping is never removed. When it throws, removal, commit and
      // refresh are all skipped.
      checkRunningState((Entity) getTemplateParameters().get("m"), "delete");
      EntityOperations.remove(m);
      // The intermediate commit makes the removal persistent before the parent re-renders, so the
      // deleted row disappears from the list.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
    } catch (Throwable t) {
      // When this method owns the transaction, the executor handles the failure and a
      // DoNothingException replaces it, ending the event without further processing.
      if (_ctrl) {
        txExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        // When joining an outer transaction, unchecked exceptions propagate unchanged and checked
        // ones are wrapped, so the outer owner decides what happens.
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (_ctrl) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * The action word is used only to build the error message. The entity actually checked is the
   * template's "m" parameter, not the argument.
   */
  public void checkRunningState(Entity m, String action) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean _ctrl = txSession == null || txSession != txExecutor.getSession();
    if (_ctrl) {
      txSession = txExecutor.prolog();
    }
    try {
      if (_ctrl) {
        txExecutor.start();
      }
      // The teamcityBuildConfMappingAux bean decides whether the mapping is currently running; if
      // it is not, the method returns normally.
      if (((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).isRunning((Entity) getTemplateParameters().get("m"))) {
        // For "run", the message is "The mapping is already running"; for "edit", for example, it
        // is "Can't edit running mapping.". A removed entity yields an exception with no entity
        // attached; otherwise the exception is tied to the entity.
        throw (EntityOperations.isRemoved((Entity) getTemplateParameters().get("m")) ?
          new ConstraintsValidationException(new UserConstraintValidationException((nullSafeEquals(action, "run") ? "The mapping is already running" : "Can't " + action + " running mapping."))) :
          new ConstraintsValidationException(new UserConstraintValidationException((nullSafeEquals2(action, "run") ? "The mapping is already running" : "Can't " + action + " running mapping."), (TransientEntity) ((Entity) getTemplateParameters().get("m"))))
        );
      }
    } catch (Throwable t) {
      // Same transaction-owner rule as in delete. Because either path throws, the caller's steps
      // after the check never run for a running mapping.
      if (_ctrl) {
        txExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (_ctrl) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * True when both arguments are null, or when a is non-null and a.equals(b) holds.
   */
  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  /**
   * Identical in logic to nullSafeEquals; it is used for the message in the branch where the
   * entity is not removed.
   */
  private static boolean nullSafeEquals2(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
