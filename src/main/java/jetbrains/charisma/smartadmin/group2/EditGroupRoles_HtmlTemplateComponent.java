/*
 * Renders a user group's role list inside a panel and handles adding, editing and removing those
 * roles. The group entity comes from the "ug" template parameter; each use re-reads it and asks
 * its UserGroup persistent class whether the current user may update it. renderTemplate writes the
 * HTML and doBuildComponentTree builds the same two children, an EditUserRoleDialog (only with
 * update access) and a UserRole list, reusing old children by name. The dialog's submit callback
 * from onUserRoleSubmit and unassignRole both change roles, commit, then refresh this panel and
 * the sibling ViewGroupPermissions.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditGroupRoles_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller, parent, name and parameter map they pass;
   * the forms without a name use "EditGroupRoles".
   */
  public EditGroupRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGroupRoles", templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent() {
    super(null, null, "EditGroupRoles");
  }

  /**
   * Handlers are keyed by widget event names, so the widget names used here must match those
   * written in renderTemplate and in the UserRole child.
   */
  protected void initEventHandlers() {
    // The Add role link opens the dialog with three nulls: no existing assignment, role or
    // projects, so a submit creates a new assignment.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addRoleToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditUserRoleDialog_HtmlTemplateComponent) (getChildrenTemplateComponents(EditGroupRoles_HtmlTemplateComponent.this)).get("EditUserRoleDialog")).showDlg(null, null, null);
      }
    }));
    // An editRole click inside the UserRole child passes the clicked role assignment as parameter
    // 0; the dialog opens with that entity, its "role" link and its "projects" links typed as
    // Project.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "UserRole").getWidget("editRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditUserRoleDialog_HtmlTemplateComponent) (getChildrenTemplateComponents(EditGroupRoles_HtmlTemplateComponent.this)).get("EditUserRoleDialog")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), AssociationSemantics.getToOne(HtmlComponentUtil.getParameter(0, Entity.class), "role"), new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(HtmlComponentUtil.getParameter(0, Entity.class), "projects")));
      }
    }));
    // Server call from the page; the role assignment to remove arrives as the "__param__ur" event
    // parameter.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_unassignRole")) {
      public void handle() {
        EditGroupRoles_HtmlTemplateComponent.this.unassignRole(ControllerOperations.getEventParameter("__param__ur", Entity.class));
      }
    });
  }

  /**
   * Event work joins the inherited transaction; unassignRole and onUserRoleSubmit open their own
   * only when the thread's session is not this executor's.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id is resolved once and stored with setRefreshElementId, so refresh commands
    // issued for this component target this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroupRolesPanel"));
    setRefreshElementId(id);
    // If tryRenderHidden handles the panel, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editGroupRolesPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroupRolesPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Update access on the group gates both the Add role link and the dialog; without it the panel
    // holds only the role list.
    if (((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addRoleToGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addRoleToGroup"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Add role</a>");
      builderContext.appendNewLine();
      // The dialog receives the submit callback built by onUserRoleSubmit, so each render hands it
      // a fresh callback bound to this component.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("onSubmit", ((EditGroupRoles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onUserRoleSubmit());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditUserRoleDialog";
        // A child from the previous build is reused with the new parameters; a new one is made
        // only when none exists under this name.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built detached, with the default constructor
        // and the parameters set afterwards.
        childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditUserRoleDialog");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // editable repeats the update check so the UserRole list knows whether changes are allowed.
    childTemplateParameters.put("editable", ((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
    // roles is the group's current set of role assignments, read through the UserGroup class for
    // this entity.
    childTemplateParameters.put("roles", ((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserRole";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserRole_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new UserRole_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("UserRole");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The two decreases undo the two increases above, closing the content div and then the panel
    // div.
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
   * Mirrors the child creation in renderTemplate without writing HTML: same condition, names and
   * parameters, so the component tree matches the rendered one. Here a found child is always
   * registered with the current component, and a detached child uses the map constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      if (((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("onSubmit", ((EditGroupRoles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onUserRoleSubmit());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "EditUserRoleDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("editable", ((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
      childTemplateParameters.put("roles", ((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserRole";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserRole_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UserRole_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Deletes one role assignment of the group. The check needs both update access to the group and
   * ur among the group's roles, so an assignment of another group is refused with "No access.".
   */
  public void unassignRole(final Entity ur) {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean wasStart = false;
    // join the thread's transaction if it belongs to this executor, otherwise open a new one
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      wasStart = true;
      threadSession = transactionExecutor.prolog();
    }
    try {
      // start runs only when this call opened the transaction through prolog; an inherited
      // transaction is already running.
      if (wasStart) {
        transactionExecutor.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("ug")) && containsRole(((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) getTemplateParameters().get("ug")), ur);
        }
      }, "No access.");
      EntityOperations.remove(ur);
      // Commits the deletion within the ongoing session before the refresh commands are queued.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Queues a redraw of this panel in the command response.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // The page's permissions view beside this panel shows what the roles give, so it is redrawn too.
      Widget.addCommandResponseSafe(getChildrenTemplateComponents(getParentTemplateComponent()).get("ViewGroupPermissions"), HtmlTemplate.refresh(getChildrenTemplateComponents(getParentTemplateComponent()).get("ViewGroupPermissions")));
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the failure and
      // DoNothingException is thrown in its place; otherwise the error passes to the transaction's
      // owner, with checked exceptions wrapped in RuntimeException.
      if (wasStart) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog closes only a transaction this call opened, using the session prolog returned.
      if (wasStart) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Linear search by EntityOperations.equals; null roles or a null ur give false. For roles [A, B]
   * and ur B the loop returns true on its second step; for ur C it falls through to false.
   */
  private static boolean containsRole(Iterable<Entity> roles, Entity ur) {
    if (roles == null || EntityOperations.equals(ur, null)) {
      return false;
    }
    for (Entity role : roles) {
      if (EntityOperations.equals(role, ur)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the callback the dialog calls on submit with the edited assignment (null when adding),
   * the chosen role and its projects. The transaction bracket here covers only creating the
   * callback; its body runs whenever the dialog invokes it.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Iterable<Entity>> onUserRoleSubmit() {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean wasStart = false;
    // join the thread's transaction if it belongs to this executor, otherwise open a new one
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      wasStart = true;
      threadSession = transactionExecutor.prolog();
    }
    try {
      if (wasStart) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P3_E0<Entity, Entity, Iterable<Entity>>() {
        public void invoke(final Entity ur, Entity r, Iterable<Entity> projects) {
          // Editing replaces rather than updates: the old assignment must belong to this group and
          // is deleted, then a new one is created below.
          if (!(EntityOperations.equals(ur, null))) {
            UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
              public Boolean invoke() {
                return containsRole(((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) getTemplateParameters().get("ug")), ur);
              }
            }, "No access.");
            EntityOperations.remove(ur);
          }
          // createRoleWithCheck gets the role, projects, the group's current roles and the group;
          // only a true result shows "Role assigned.", while the commit and refreshes below run
          // either way.
          if (UserRoleImpl.createRoleWithCheck(r, projects, ((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) getTemplateParameters().get("ug")), (Entity) getTemplateParameters().get("ug"), false)) {
            Widget.addCommandResponseSafe(EditGroupRoles_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditGroupRoles_HtmlTemplateComponent.this, "Role assigned."));
          }
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(EditGroupRoles_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditGroupRoles_HtmlTemplateComponent.this));
          // The sibling ViewGroupPermissions is looked up by name among the parent's children and
          // refreshed like this panel.
          Widget.addCommandResponseSafe(getChildrenTemplateComponents(getParentTemplateComponent()).get("ViewGroupPermissions"), HtmlTemplate.refresh(getChildrenTemplateComponents(getParentTemplateComponent()).get("ViewGroupPermissions")));
        }
      };
    } catch (Throwable ex) {
      if (wasStart) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (wasStart) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }
}
