/*
 * Renders one HTML table row for the mail rule entity held in template parameter "m": its project
 * name, mailbox URL, optional To and Folder filters, the maintainer through a nested UserInfo
 * component, a nested MailMappingState component, and Edit and Delete links. The links carry the
 * rule, converted to a string, as attributes, and clicking them comes back to the event handlers
 * registered in initEventHandlers. Edit opens the "ed" dialog owned by the parent MailRules
 * component. Delete removes the rule inside a transaction. Both paths call checkFetchingState,
 * which throws a user validation error while the rule's mailbox is running. Nested components are
 * reused across renders and registered under their names; doBuildComponentTree builds the same
 * children without writing markup.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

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
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailRule_HtmlTemplateComponent extends TemplateComponent {

  public MailRule_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String toRefName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, toRefName, parameters);
  }

  /**
   * Same as the constructor above, but with no parameter map; the caller must supply parameters
   * before rendering.
   */
  public MailRule_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String toRefName) {
    super(null, parentTemplateComponent, toRefName);
  }

  public MailRule_HtmlTemplateComponent(TemplateActionController parentTemplateActionController, String toRefName, Map<String, Object> parameters) {
    super(parentTemplateActionController, null, toRefName, parameters);
  }

  public MailRule_HtmlTemplateComponent(TemplateActionController parentTemplateActionController, TemplateComponent parentTemplateComponent, String toRefName, Map<String, Object> parameters) {
    super(parentTemplateActionController, parentTemplateComponent, toRefName, parameters);
  }

  /**
   * Creates a root component with no parent controller or component, named "MailRule", for
   * rendering on its own with the given parameters.
   */
  public MailRule_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailRule", templateParameters);
  }

  public MailRule_HtmlTemplateComponent() {
    super(null, null, "MailRule");
  }

  /**
   * Registers two handlers, one for the Edit link's click and one for the "methodCall_delete"
   * event fired for the Delete link.
   */
  protected void initEventHandlers() {
    // The rule arrives as event parameter index 0, matching the p0 attribute written on the Edit
    // link in renderTemplate.
    this.addEventHandler(new TemplateEventHandler(getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Runs before the dialog lookup, so the dialog is never opened for a rule whose mailbox is
        // fetching; the thrown validation error ends the handler.
        checkFetchingState(HtmlComponentUtil.getParameter(0, Entity.class), "edit");
        ((EditMailRuleDialog_HtmlTemplateComponent) getChildrenTemplateComponents(((MailRules_HtmlTemplateComponent) getParentTemplateComponent())).get("ed")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity mm) {
            // The dialog's completion callback refreshes the grandparent component, not this row
            // or its direct parent, so the whole enclosing area is redrawn after a save.
            Widget.addCommandResponseSafe(getParentTemplateComponent().getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent().getParentTemplateComponent()));
          }
        });
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        // The entity to remove is read from the "__param__m" event parameter, not from this
        // component's template parameters.
        MailRule_HtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__m", Entity.class));
      }

    });
  }

  @Override
  protected void createExecutor() {
    // delete and checkFetchingState both use this executor to decide whether to join the thread's
    // session or open their own.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderCtx) {
    // The refresh id is derived from "id", the labeled input name of "m" and the rule entity, so
    // each rule row gets its own id for partial refreshes.
    String refreshElementId = ParameterUtil.getParameterString("id", builderCtx.getCurrentTemplateComponent().getFullLabeledInputName("m"), (Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m"));
    setRefreshElementId(refreshElementId);
    // When tryRenderHidden returns true, no row markup is written at all.
    if (tryRenderHidden(rootMap, builderCtx, refreshElementId)) return;
    builderCtx.appendIndent();
    builderCtx.append("<tr");
    builderCtx.append(" cn=\"");
    // cn names the "m" reference path and p0 holds the rule converted by the typeConvertManager
    // bean and HTML-escaped; the same pairing is repeated on both links below.
    builderCtx.append(builderCtx.getCurrentTemplateComponent().getRefPath("m"));
    builderCtx.append("\"");
    builderCtx.append(" p0=\"");
    builderCtx.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderCtx);
    builderCtx.append(" id=\"");
    builderCtx.append(HtmlStringUtil.html(builderCtx.checkId("id", builderCtx.getCurrentTemplateComponent().getFullLabeledInputName("m"), ((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderCtx.append("\"");
    builderCtx.append(" class=\"");
    // "odd" is cast to Boolean and unboxed, so callers must always pass it: a missing value throws
    // NullPointerException. With false the class attribute is written empty, as class="".
    if (((Boolean) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("odd"))) {
      builderCtx.append("odd");
    }
    builderCtx.append("\"");
    builderCtx.append(">");
    builderCtx.appendNewLine();
    builderCtx.increaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("<td");
    builderCtx.append(">");
    builderCtx.appendNewLine();
    builderCtx.increaseIndent();
    builderCtx.appendIndent();
    // Reads the name of the rule's "project" association. The last argument "<undefined>" is the
    // fallback, and HTML escaping makes it show as literal text rather than a tag.
    builderCtx.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "project"), "name", String.class, "<undefined>"))));
    builderCtx.appendNewLine();
    builderCtx.decreaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("</td>");
    builderCtx.appendNewLine();
    builderCtx.appendIndent();
    builderCtx.append("<td");
    builderCtx.append(">");
    builderCtx.appendNewLine();
    builderCtx.increaseIndent();
    builderCtx.appendIndent();
    // Resolves the persistent class instance for the rule's "mailbox" entity and asks it for that
    // mailbox's URL. The same association is read twice, once to find the class and once as the
    // argument.
    builderCtx.append(HtmlStringUtil.html(((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "mailbox"), "Mailbox")).getUrl(AssociationSemantics.getToOne(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "mailbox"))));
    builderCtx.appendNewLine();
    builderCtx.decreaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("</td>");
    builderCtx.appendNewLine();
    builderCtx.appendIndent();
    builderCtx.append("<td");
    builderCtx.append(">");
    builderCtx.appendNewLine();
    builderCtx.increaseIndent();
    // isNotEmpty treats both null and "" as absent, so the "To:" paragraph appears only when the
    // rule has a non-empty "to" value.
    if (StringUtils.isNotEmpty(((String) PrimitiveAssociationSemantics.get(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "to", String.class, null)))) {
      builderCtx.appendIndent();
      builderCtx.append("<p");
      builderCtx.append(">");
      builderCtx.appendNewLine();
      builderCtx.increaseIndent();
      builderCtx.appendIndent();
      builderCtx.append("To: ");
      builderCtx.appendNewLine();
      builderCtx.appendIndent();
      builderCtx.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "to", String.class, null))));
      builderCtx.appendNewLine();
      builderCtx.decreaseIndent();
      builderCtx.appendIndent();
      builderCtx.append("</p>");
      builderCtx.appendNewLine();
    }
    // Same rule for "folder": with folder "" or null the cell ends up empty except for the "To:"
    // paragraph, if that was written.
    if (StringUtils.isNotEmpty(((String) PrimitiveAssociationSemantics.get(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "folder", String.class, null)))) {
      builderCtx.appendIndent();
      builderCtx.append("<p");
      builderCtx.append(">");
      builderCtx.appendNewLine();
      builderCtx.increaseIndent();
      builderCtx.appendIndent();
      builderCtx.append("Folder: ");
      builderCtx.appendNewLine();
      builderCtx.appendIndent();
      builderCtx.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "folder", String.class, null))));
      builderCtx.appendNewLine();
      builderCtx.decreaseIndent();
      builderCtx.appendIndent();
      builderCtx.append("</p>");
      builderCtx.appendNewLine();
    }
    builderCtx.decreaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("</td>");
    builderCtx.appendNewLine();
    builderCtx.appendIndent();
    builderCtx.append("<td");
    builderCtx.append(">");
    builderCtx.appendNewLine();
    builderCtx.increaseIndent();
    builderCtx.appendIndent();
    // The UserInfo child shows the rule's "maintainer"; "issue" is explicitly null because this
    // row has no issue context.
    Map<String, Object> userInfoParameters = new StringHashMap();
    userInfoParameters.put("issue", null);
    userInfoParameters.put("user", AssociationSemantics.getToOne(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "maintainer"));
    TemplateComponent userInfoParent = builderCtx.getCurrentTemplateComponent();
    TemplateComponent templc = null;
    if (userInfoParent != null) {
      String templateName = "UserInfo";
      // A child built during the previous render under the same name is reused with fresh
      // parameters, so the component state carries over between refreshes; otherwise a new one is
      // attached to this parent.
      templc = builderCtx.getOldChildTemplateComponent(templateName);
      if (templc != null) {
        templc.setTemplateParameters(userInfoParameters);
      } else {
        templc = new UserInfo_HtmlTemplateComponent(userInfoParent, templateName, userInfoParameters);
      }
    } else {
      // Without a current component the child is created detached and given its parameters
      // afterwards.
      templc = new UserInfo_HtmlTemplateComponent();
      templc.setTemplateParameters(userInfoParameters);
    }
    templc.setRefName("UserInfo");
    userInfoParent = builderCtx.getCurrentTemplateComponent();
    if (userInfoParent != null) {
      // Registering the child under its template name is what lets later renders find it through
      // getOldChildTemplateComponent.
      userInfoParent.addChildTemplateComponent(templc.getTemplateName(), templc);
    }
    // Writes the nested component's markup inline at the current indent, inside the open cell.
    buildTemplateComponent(templc, builderCtx);
    builderCtx.appendNewLine();
    builderCtx.decreaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("</td>");
    builderCtx.appendNewLine();
    // The mapping-state child gets the same rule "m". No enclosing cell is written around it here,
    // so whatever markup it emits goes straight into the row.
    Map<String, Object> mmsParameters = new StringHashMap();
    mmsParameters.put("m", ((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    TemplateComponent mmsParent = builderCtx.getCurrentTemplateComponent();
    TemplateComponent mmsComponent = null;
    if (mmsParent != null) {
      String templateName_1 = "mms";
      mmsComponent = builderCtx.getOldChildTemplateComponent(templateName_1);
      if (mmsComponent != null) {
        mmsComponent.setTemplateParameters(mmsParameters);
      } else {
        mmsComponent = new MailMappingState_HtmlTemplateComponent(mmsParent, templateName_1, mmsParameters);
      }
    } else {
      mmsComponent = new MailMappingState_HtmlTemplateComponent();
      mmsComponent.setTemplateParameters(mmsParameters);
    }
    mmsComponent.setRefName("mms");
    mmsParent = builderCtx.getCurrentTemplateComponent();
    if (mmsParent != null) {
      mmsParent.addChildTemplateComponent(mmsComponent.getTemplateName(), mmsComponent);
    }
    // Renders after registration, following the same reuse-or-create order as the UserInfo child
    // above.
    buildTemplateComponent(mmsComponent, builderCtx);
    builderCtx.appendIndent();
    builderCtx.append("<td");
    builderCtx.append(" class=\"align-right\"");
    builderCtx.append(">");
    builderCtx.appendNewLine();
    builderCtx.increaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("<a");
    builderCtx.append(" cn=\"");
    // The Edit link's id comes from checkId over "edit" and the rule; its href does nothing, so
    // the click is handled only through the registered "edit" event.
    builderCtx.append(builderCtx.getCurrentTemplateComponent().getRefPath("edit"));
    builderCtx.append("\"");
    builderCtx.append(" p0=\"");
    builderCtx.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderCtx);
    builderCtx.append(" id=\"");
    builderCtx.append(HtmlStringUtil.html(builderCtx.checkId("id", builderCtx.getCurrentTemplateComponent().getFullLabeledInputName("edit"), ((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderCtx.append("\"");
    builderCtx.append(" href=\"javascript:void(0)\">Edit</a>");
    builderCtx.appendNewLine();
    builderCtx.appendIndent();
    builderCtx.append("<span");
    builderCtx.append(" class=\"lightText\"");
    builderCtx.append(">");
    builderCtx.appendNewLine();
    builderCtx.increaseIndent();
    builderCtx.appendIndent();
    builderCtx.append(" | ");
    builderCtx.appendNewLine();
    builderCtx.decreaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("</span>");
    builderCtx.appendNewLine();
    builderCtx.appendIndent();
    builderCtx.append("<a");
    builderCtx.append(" cn=\"");
    builderCtx.append(builderCtx.getCurrentTemplateComponent().getRefPath("delete"));
    builderCtx.append("\"");
    builderCtx.append(" p0=\"");
    builderCtx.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderCtx.append("\"");
    builderCtx.append(" p1=\"");
    // p1 carries the project name, with the same "<undefined>" fallback as the first cell,
    // converted and escaped like p0.
    builderCtx.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "project"), "name", String.class, "<undefined>")))));
    builderCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderCtx);
    builderCtx.append(" id=\"");
    // The id for Delete is built from both the rule and its project name, unlike Edit, which uses
    // the rule alone.
    builderCtx.append(HtmlStringUtil.html(builderCtx.checkId("id", builderCtx.getCurrentTemplateComponent().getFullLabeledInputName("delete"), ((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "project"), "name", String.class, "<undefined>")))));
    builderCtx.append("\"");
    builderCtx.append(" href=\"javascript:void(0)\">Delete</a>");
    builderCtx.appendNewLine();
    builderCtx.decreaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("</td>");
    builderCtx.appendNewLine();
    builderCtx.decreaseIndent();
    builderCtx.appendIndent();
    builderCtx.append("</tr>");
    builderCtx.appendNewLine();
  }

  /**
   * Mirrors the child setup in renderTemplate so the tree exists without output. Children are
   * registered inside the parent branch, and without a parent they are built through the
   * parameter-taking constructor instead of setTemplateParameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderCtx) {
    Map<String, Object> userInfoParameters = new StringHashMap();
    userInfoParameters.put("issue", null);
    userInfoParameters.put("user", AssociationSemantics.getToOne(((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")), "maintainer"));
    TemplateComponent userInfoParent = builderCtx.getCurrentTemplateComponent();
    TemplateComponent templc = null;
    if (userInfoParent != null) {
      String templateName = "UserInfo";
      templc = builderCtx.getOldChildTemplateComponent(templateName);
      if (templc != null) {
        templc.setTemplateParameters(userInfoParameters);
      } else {
        templc = new UserInfo_HtmlTemplateComponent(userInfoParent, templateName, userInfoParameters);
      }
      userInfoParent.addChildTemplateComponent(templc.getTemplateName(), templc);
    } else {
      templc = new UserInfo_HtmlTemplateComponent(userInfoParameters);
    }
    // Recurses into the child so its own descendants are built before the next sibling.
    buildComponentTree(templc, builderCtx);
    Map<String, Object> mmsParameters = new StringHashMap();
    mmsParameters.put("m", ((Entity) builderCtx.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    TemplateComponent mmsParent = builderCtx.getCurrentTemplateComponent();
    TemplateComponent mmsComponent = null;
    if (mmsParent != null) {
      String templateName_1 = "mms";
      mmsComponent = builderCtx.getOldChildTemplateComponent(templateName_1);
      if (mmsComponent != null) {
        mmsComponent.setTemplateParameters(mmsParameters);
      } else {
        mmsComponent = new MailMappingState_HtmlTemplateComponent(mmsParent, templateName_1, mmsParameters);
      }
      mmsParent.addChildTemplateComponent(mmsComponent.getTemplateName(), mmsComponent);
    } else {
      mmsComponent = new MailMappingState_HtmlTemplateComponent(mmsParameters);
    }
    buildComponentTree(mmsComponent, builderCtx);
  }

  /**
   * Joins the thread's session when it already belongs to this executor. Otherwise it opens one
   * with prolog and start and always closes it in finally with epilog.
   */
  private void delete(final Entity m) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // reuse the thread's session if it belongs to this executor, otherwise open a new one
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Runs inside the same session as the removal, so a running mailbox aborts the delete before
      // anything is removed.
      checkFetchingState(m, "delete");
      EntityOperations.remove(m);
      // Commits the removal within the current session before the refresh is queued.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Refreshes the grandparent component, the same target the edit callback uses.
      Widget.addCommandResponseSafe(getParentTemplateComponent().getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent().getParentTemplateComponent()));
    } catch (Throwable ex) {
      // In its own session any failure, including the fetching validation error, goes to the
      // executor's handler and is replaced by DoNothingException. In a joined session runtime
      // exceptions propagate unchanged and checked ones are wrapped in RuntimeException.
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
        // Passes the session that prolog returned, so only a session this call opened is closed.
        exec.epilog(session);
      }
    }
  }

  /**
   * Uses the same session-joining pattern as delete, so it can be called from the edit handler
   * with no transaction open or from inside delete's transaction.
   */
  private void checkFetchingState(final Entity m, final String methodName) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // reuse the thread's session if it belongs to this executor, otherwise open a new one
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Asks the mailboxLifecycle bean whether the mailbox of the passed rule is currently
      // running; if it is not, the method returns without effect.
      if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isRunning(AssociationSemantics.getToOne(m, "mailbox"))) {
        // The message is built from methodName, for example "delete" gives "Can't delete rule
        // while fetching.". The entity attached to the error is this component's template "m", not
        // the argument. It is left out when that entity has already been removed.
        throw EntityOperations.isRemoved(((Entity) getTemplateParameters().get("m"))) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't " + methodName + " rule while fetching.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't " + methodName + " rule while fetching.", ((TransientEntity) ((Entity) getTemplateParameters().get("m")))));
      }
    } catch (Throwable ex) {
      // The validation error thrown above also lands here, so with its own session the caller sees
      // DoNothingException rather than the ConstraintsValidationException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Closes only a session opened by this call; a joined session stays open for the caller.
      if (useExec) {
        exec.epilog(session);
      }
    }
  }
}
