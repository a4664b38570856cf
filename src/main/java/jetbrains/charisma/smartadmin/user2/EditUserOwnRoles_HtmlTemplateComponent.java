/*
 * Builds and handles a panel listing the role assignments of the user held in template parameter
 * "u". renderTemplate writes the panel markup and adds two children under fixed names: an
 * EditUserRoleDialog with an "Assign role" link, added only when the current user may UPDATE "u",
 * and a UserRole list. doBuildComponentTree sets up the same children without writing markup.
 * Click handlers open the dialog either empty or filled from a clicked assignment. The dialog's
 * submit callback from onUserRoleSubmit and the unassignRole event both check that the assignment
 * belongs to "u", change data, commit, and queue a refresh of this panel.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.group2.EditUserRoleDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartadmin.group2.UserRole_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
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

public class EditUserOwnRoles_HtmlTemplateComponent extends TemplateComponent {

  public EditUserOwnRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUserOwnRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditUserOwnRoles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditUserOwnRoles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "EditUserOwnRoles" with no action controller and no parent
   * component.
   */
  public EditUserOwnRoles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUserOwnRoles", templateParameters);
  }

  public EditUserOwnRoles_HtmlTemplateComponent() {
    super(null, null, "EditUserOwnRoles");
  }

  @Override
  protected void initEventHandlers() {
    // The dialog is found by its child name "EditUserRoleDialog", which is only registered when
    // the UPDATE check in renderTemplate or doBuildComponentTree passed. All three arguments are
    // null here, unlike the edit handler below, which passes an existing assignment.
    addEventHandler(new TemplateEventHandler(getWidget("addRoleToGroup").getEventName("click") , new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((EditUserRoleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditUserOwnRoles_HtmlTemplateComponent.this).get("EditUserRoleDialog")).showDlg(null, null, null);
      }
    })
    );
    // The widget "editRole" lives in the UserRole child, and parameter 0 is the clicked user-role
    // entity. Its "role" link and its "projects" links, typed as Project, are passed with it, so
    // the dialog opens with that assignment's values.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "UserRole").getWidget("editRole").getEventName("click") , new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((EditUserRoleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditUserOwnRoles_HtmlTemplateComponent.this).get("EditUserRoleDialog")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), AssociationSemantics.<Entity>getToOne(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "role"), new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "projects")));
      }
    })
    );
    // Dispatched through the method-call event path; the user role to remove arrives as event
    // parameter "__param__ur" and is read as an Entity.
    addEventHandler(new TemplateEventHandler(this.<String>getEventPath("methodCall_unassignRole") ) {
      @Override
      public void handle() {
        EditUserOwnRoles_HtmlTemplateComponent.this.unassignRole(ControllerOperations.<Entity>getEventParameter("__param__ur", Entity.class));
      }
    }
    );
  }

  @Override
  protected void createExecutor() {
    // unassignRole and onUserRoleSubmit compare the thread's session with this executor's session
    // to decide whether to open their own transaction.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter overrides the default id, which is the labeled input name of
    // editUserOwnRolesPanel. The same id is registered as the element that HtmlTemplate.refresh
    // targets.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("editUserOwnRolesPanel") );
    setRefreshElementId(id);

    // When tryRenderHidden reports it has handled the render, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().<String>getRefPath("editUserOwnRolesPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("editUserOwnRolesPanel") )));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "Assign role" link and the dialog child appear only when the current user may UPDATE
    // "u". The same check gates the dialog in doBuildComponentTree and is passed to the list as
    // "editable".
    if (((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().<String>getRefPath("addRoleToGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("addRoleToGroup") )));
      builderContext.append("\"");
      builderContext.append(" class=\"actionUnderTable\"");
      builderContext.append(" href=\"javascript:void(0)\">Assign role</a>");
      builderContext.appendNewLine();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // onUserRoleSubmit is called here during rendering; what it returns is a closure that runs
      // later, when the dialog submits.
      childTemplateParameters.put("onSubmit", ((EditUserOwnRoles_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).<_FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Iterable<Entity>>>onUserRoleSubmit());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditUserRoleDialog";
        // A child kept from the previous build is reused with its parameters replaced, so the same
        // instance stays under the name "EditUserRoleDialog".
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the dialog is created detached and is never registered as a
        // child.
        childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name matches the child name, and the click handlers look the dialog up by that
      // name.
      childTemplateComponent.setRefName("EditUserRoleDialog");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // "editable" repeats the UPDATE check on "u". "roles" is the user's userRoles association,
    // typed as UserRole.
    childTemplateParameters.put("editable", ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
    childTemplateParameters.put("roles", new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "userRoles")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserRole";
      // Same reuse rule as for the dialog: keep the old UserRole child if there is one, otherwise
      // create it under the current component.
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
    // Closes the inner content div and then the outer panel div, undoing both indent increases in
    // reverse order.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Creates the same children, with the same names and parameters, as renderTemplate. It uses
    // buildComponentTree instead of writing markup, so the component tree matches what rendering
    // would produce.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("onSubmit", ((EditUserOwnRoles_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).<_FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Iterable<Entity>>>onUserRoleSubmit());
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
        // The detached variant passes the parameters to the constructor and is not added to any
        // parent.
        childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("editable", ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
    childTemplateParameters.put("roles", new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "userRoles")));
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

  /**
   * Deletes one of "u"'s role assignments and refreshes the panel. Access requires UPDATE on "u"
   * and that ur is one of "u"'s userRoles, so a user role of another user sent as the event
   * parameter fails the check with message "No access." before anything is removed.
   */
  public void unassignRole(final Entity ur) {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    // If there is no thread session, or it is not the executor's session, this call opens its own
    // transaction with prolog and start and closes it with epilog in finally. Otherwise the work
    // joins the current session.
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        @Override
        public Boolean invoke() {
          return ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserOwnRoles_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity)EditUserOwnRoles_HtmlTemplateComponent.this.getTemplateParameters().get("u"))) && EditUserOwnRoles_HtmlTemplateComponent.this.isOwnUserRole(ur);
        }
      }
      , "No access." );
      EntityOperations.remove(ur);
      // The removal is committed before the refresh command is queued for this panel.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      // In a transaction this call opened, the executor handles the failure and a
      // DoNothingException is thrown. Otherwise runtime exceptions propagate unchanged and checked
      // ones are wrapped in RuntimeException.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Scans "u"'s userRoles linearly with EntityOperations.equals. For example, with assignments A
   * and B and ur equal to B, it returns true on the second step; an empty association returns
   * false.
   */
  private boolean isOwnUserRole(Entity ur) {
    for (Entity userRole : AssociationSemantics.<Entity>getToMany(((Entity)this.getTemplateParameters().get("u")), "userRoles")) {
      if (EntityOperations.equals(userRole, ur)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The transaction bracket here covers only creating the closure, which is returned at once.
   * invoke runs later, inside whatever session is current when the dialog submits.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Iterable<Entity>> onUserRoleSubmit() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      return new _FunctionTypes._void_P3_E0<Entity, Entity, Iterable<Entity>>() {
        @Override
        public void invoke(final Entity ur, final Entity r, final Iterable<Entity> projects) {
          // When ur is given, the old assignment is removed after the ownership check and a new
          // one is created from r and projects. When ur is null, only the creation happens.
          if (!(EntityOperations.equals(ur, null))) {
            UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
              @Override
              public Boolean invoke() {
                return EditUserOwnRoles_HtmlTemplateComponent.this.isOwnUserRole(ur);
              }
            }
            , "No access." );
            EntityOperations.remove(ur);
          }
          // createRoleWithCheck receives the role, the projects, "u"'s current userRoles, "u"
          // itself and true. The "Role assigned." message is queued only when it returns true,
          // while the commit and the refresh happen either way.
          if (UserRoleImpl.createRoleWithCheck(r, projects, new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany(((Entity)EditUserOwnRoles_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "userRoles")), ((Entity)EditUserOwnRoles_HtmlTemplateComponent.this.getTemplateParameters().get("u")), true)) {
            Widget.addCommandResponseSafe(EditUserOwnRoles_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditUserOwnRoles_HtmlTemplateComponent.this, "Role assigned." ));
          }
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(EditUserOwnRoles_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditUserOwnRoles_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
