/*
 * Renders a read-only HTML panel of every permission one user holds, gathered from the user's own
 * roles and from the roles of each group the user belongs to, with columns for groups, roles and
 * projects. Before each render the handler resets the row-stripe flag and builds the permission
 * map; renderTemplate then reads that map through the current component and calls isOdd once per
 * table row. getPermissions and isOdd share one transaction pattern: reuse the thread's session
 * when it is the executor's own session, otherwise open one with prolog and start, and close it
 * with epilog. For the guest user, permissions whose operation is an edit operation are called out
 * in a notice and highlighted in the table.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ViewUserPermissions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stripe toggle for table rows. beforeRenderHandler sets it to true, and isOdd flips it before
   * returning, so the first row gets false (no "odd" class), the second true, the third false, and
   * so on.
   */
  private Boolean odd;
  /**
   * Permission entity mapped to its aggregated groups, roles and projects. It is filled only by
   * beforeRenderHandler, which must run before renderTemplate because renderTemplate reads this
   * field and never computes it.
   */
  private Map<Entity, PermissionGroupRoleProject> permissions;


  public ViewUserPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String thisCN, Map<String, Object> templateParameterMap) {
    super(null, parentTemplateComponent, thisCN, templateParameterMap);
  }

  public ViewUserPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String thisCN) {
    super(null, parentTemplateComponent, thisCN);
  }

  public ViewUserPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, String thisCN, Map<String, Object> templateParameterMap) {
    super(templateActionController, null, thisCN, templateParameterMap);
  }

  public ViewUserPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String thisCN, Map<String, Object> templateParameterMap) {
    super(templateActionController, parentTemplateComponent, thisCN, templateParameterMap);
  }

  /**
   * The constructors differ only in which action controller and parent component reach the
   * superclass; the two without a name argument use "ViewUserPermissions" as the component name.
   */
  public ViewUserPermissions_HtmlTemplateComponent(Map<String, Object> templateParameterMap) {
    super(null, null, "ViewUserPermissions", templateParameterMap);
  }

  public ViewUserPermissions_HtmlTemplateComponent() {
    super(null, null, "ViewUserPermissions");
  }



  protected void initEventHandlers() {
    // The map is rebuilt and the stripe reset on every render, so each render starts from the
    // first-row state and shows the user's current role assignments.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ViewUserPermissions_HtmlTemplateComponent.this.odd = true;
        ViewUserPermissions_HtmlTemplateComponent.this.permissions = ViewUserPermissions_HtmlTemplateComponent.this.getPermissions();
      }
    };
  }

  /**
   * This executor is the one getPermissions and isOdd test against the thread session to decide
   * whether to open their own transaction.
   */
  protected void createExecutor() {
    executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }

  /**
   * Merges permissions from two sources into one map entry per permission: first the user's direct
   * UserRoles, then the groupRoles of each group returned by UserImpl.getUserGroups. Example: role
   * R1 gives permission P with no projects directly, and group G has role R2 giving P on project
   * X; the result has one entry for P with roles {R1, R2}, groups {G}, projects {X} and
   * allProjects true.
   */
  public Map<Entity, PermissionGroupRoleProject> getPermissions() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // When the thread already runs in the executor's session, the work joins it; otherwise prolog
    // opens a session and useExecutor makes start, handleException and epilog apply below.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Keying by the permission entity collapses a permission granted by several roles or groups
      // into a single row.
      final Map<Entity, PermissionGroupRoleProject> res = MapSequence.fromMap(new HashMap<Entity, PermissionGroupRoleProject>());
      // Template parameter "u" is the user whose permissions are shown; each UserRole links one
      // role to a set of projects.
      for (final Entity ur : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany((Entity)getTemplateParameters().get("u"), "userRoles"))) {
        for (final Entity p : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(ur, "role"), "permissions"))) {
          // Get-or-create, so later roles granting the same permission extend the existing entry
          // instead of replacing it.
          PermissionGroupRoleProject r = MapSequence.fromMap(res).get(p);
          if (r == null) {
            r = new PermissionGroupRoleProject(p);
            MapSequence.fromMap(res).put(p, r);
          }
          // Direct roles add no group, so an entry reached only this way keeps an empty groups
          // set, which renderTemplate shows as "Own role".
          SetSequence.fromSet(r.roles).addElement(AssociationSemantics.<Entity>getToOne(ur, "role"));
          // A UserRole with no projects grants the permission everywhere. Once allProjects is true
          // it never returns to false, even if a later role lists specific projects; those
          // projects are still collected but the table then shows only "All Projects".
          if (QueryOperations.<Entity>isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects")))) {
            r.allProjects = true;
          } else {
            SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects"))));
          }
        }
      }
      // Second pass: the same merge for roles the user gets through group membership, this time
      // also recording the group.
      for (final Entity g : Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("u"), "User")).getUserGroups((Entity)getTemplateParameters().get("u")))) {
        for (final Entity ur : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany(g, "groupRoles"))) {
          for (final Entity p : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(ur, "role"), "permissions"))) {
            PermissionGroupRoleProject r = MapSequence.fromMap(res).get(p);
            if (r == null) {
              r = new PermissionGroupRoleProject(p);
              MapSequence.fromMap(res).put(p, r);
            }
            // The group is recorded once per permission it grants, and the set absorbs repeats
            // when several of the group's roles grant the same permission.
            SetSequence.fromSet(r.groups).addElement(g);
            SetSequence.fromSet(r.roles).addElement(AssociationSemantics.<Entity>getToOne(ur, "role"));
            if (QueryOperations.<Entity>isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects")))) {
              r.allProjects = true;
            } else {
              SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects"))));
            }
          }
        }
      }
      return res;
    } catch (Throwable ex) {
      // With a transaction opened here, the executor handles the failure and the caller gets a
      // DoNothingException; inside an inherited session, runtime exceptions pass through unchanged
      // and checked ones are wrapped.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened with prolog, so an inherited session is
      // left open for its owner.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Not a pure getter: every call flips the stripe state, so it must be called exactly once per
   * row to keep the alternation.
   */
  public Boolean isOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Flip first, then return the new value; starting from true, calls return false, true,
      // false.
      this.odd = !this.odd;
      return this.odd;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  @Override 
  protected void renderTemplate(Map<String , Object> context, TBuilderContext tBuilderContext) {
    // The element id comes from the "id" request parameter tied to this component's labeled input
    // name, and the refresh target is set to it before anything is written.
    String id = ParameterUtil.getParameterString("id", tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewUserPermissions"));
    setRefreshElementId(id);
    // When the component is to be rendered hidden, tryRenderHidden handles output and the visible
    // markup below is skipped.
    if (tryRenderHidden(context, tBuilderContext, id)) {
      return;
    }
    tBuilderContext.appendIndent();
    tBuilderContext.append("<div");
    tBuilderContext.append(" cn=\"");
    tBuilderContext.append(tBuilderContext.getCurrentTemplateComponent().getRefPath("viewUserPermissions"));
    tBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tBuilderContext);
    tBuilderContext.append(" id=\"");
    // The id is checked by the builder context and HTML-escaped before it goes into the attribute.
    tBuilderContext.append(HtmlStringUtil.html(tBuilderContext.checkId("id", tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewUserPermissions"))));
    tBuilderContext.append("\"");
    tBuilderContext.append(" class=\"jt-panel\"");
    tBuilderContext.append(">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<div class=\"jt-panel-content\">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<p class=\"info\">This tab shows a read-only view of user permissions. A user&#39;s permissions combine the permissions of all its groups/roles. </p>");
    tBuilderContext.appendNewLine();
    // The guest notice appears only when the viewed user equals the guest from userService and at
    // least one aggregated permission's operation is an edit operation.
    if (EntityOperations.<Entity>equals((Entity)tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), ((UserService) ServiceLocator.getBean("userService")).getGuest()) && Sequence.fromIterable(MapSequence.fromMap(((ViewUserPermissions_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).permissions).values()).where(new IWhereFilter<PermissionGroupRoleProject>() {
      public boolean accept(PermissionGroupRoleProject it) {
        return ((OperationImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(it.permission, "operation"), "Operation")).isEditOperation(AssociationSemantics.<Entity>getToOne(it.permission, "operation"));
      }
    }).isNotEmpty()) {
      tBuilderContext.appendIndent();
      tBuilderContext.append("<p class=\"info\">");
      tBuilderContext.appendNewLine();
      tBuilderContext.increaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("Current user is &#39;<b");
      tBuilderContext.append(">guest</b>&#39;. It has edit permissions (see highlighted items below).");
      tBuilderContext.appendNewLine();
      tBuilderContext.decreaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("</p>");
      tBuilderContext.appendNewLine();
    }
    // With an empty map the table is replaced by the "no permissions" paragraph.
    if (MapSequence.fromMap(((ViewUserPermissions_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).permissions).isNotEmpty()) {
      tBuilderContext.appendIndent();
      tBuilderContext.append("<a></a>");
      tBuilderContext.appendNewLine();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<table class=\"table\">");
      tBuilderContext.appendNewLine();
      tBuilderContext.increaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<thead>");
      tBuilderContext.appendNewLine();
      tBuilderContext.increaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<tr>");
      tBuilderContext.appendNewLine();
      tBuilderContext.increaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<th>Permission</th>");
      tBuilderContext.appendNewLine();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<th>Groups</th>");
      tBuilderContext.appendNewLine();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<th>Roles</th>");
      tBuilderContext.appendNewLine();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<th>Projects</th>");
      tBuilderContext.appendNewLine();
      tBuilderContext.decreaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("</tr>");
      tBuilderContext.appendNewLine();
      tBuilderContext.decreaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("</thead>");
      tBuilderContext.appendNewLine();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<tbody>");
      tBuilderContext.appendNewLine();
      tBuilderContext.increaseIndent();
      // Rows are ordered by the permission's persistentClass, with the operation's ordinal as the
      // secondary key, both ascending.
      for (PermissionGroupRoleProject p : Sequence.fromIterable(MapSequence.fromMap(((ViewUserPermissions_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).permissions).values()).sort(new ISelector<PermissionGroupRoleProject, Comparable<?>>() {
        public Comparable<?> select(PermissionGroupRoleProject it) {
          return (String)PrimitiveAssociationSemantics.get(it.permission, "persistentClass", null);
        }
      }, true).alsoSort(new ISelector<PermissionGroupRoleProject, Comparable<?>>() {
        public Comparable<?> select(PermissionGroupRoleProject it) {
          return (Integer)PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(it.permission, "operation"), "ordinal", Integer.class, null);
        }
      }, true)) {
        tBuilderContext.appendIndent();
        tBuilderContext.append("<tr");
        // Each row calls isOdd once, giving alternating "odd" classes starting with the second
        // row.
        if (((ViewUserPermissions_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).isOdd()) {
          tBuilderContext.append(" class=\"odd\"");
        }
        tBuilderContext.append(">");
        tBuilderContext.appendNewLine();
        tBuilderContext.increaseIndent();
        // Same guest and edit-operation test as the notice above, applied per row so the matching
        // permission cells get the highlighted class and warning title.
        if (EntityOperations.<Entity>equals((Entity)tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), ((UserService) ServiceLocator.getBean("userService")).getGuest()) && ((OperationImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(p.permission, "operation"), "Operation")).isEditOperation(AssociationSemantics.<Entity>getToOne(p.permission, "operation"))) {
          tBuilderContext.appendIndent();
          tBuilderContext.append("<td class=\"highlighted\" title=\"Edit operation for guest user!\">");
          // The permission's visible name is HTML-escaped before output.
          tBuilderContext.append(HtmlStringUtil.html(((PermissionImpl) DnqUtils.getPersistentClassInstance(p.permission, "Permission")).getVisibleName(p.permission)));
          tBuilderContext.append("</td>");
          tBuilderContext.appendNewLine();
        } else {
          tBuilderContext.appendIndent();
          tBuilderContext.append("<td>");
          tBuilderContext.append(HtmlStringUtil.html(((PermissionImpl) DnqUtils.getPersistentClassInstance(p.permission, "Permission")).getVisibleName(p.permission)));
          tBuilderContext.append("</td>");
          tBuilderContext.appendNewLine();
        }
        tBuilderContext.appendIndent();
        tBuilderContext.append("<td>");
        tBuilderContext.appendNewLine();
        tBuilderContext.increaseIndent();
        // An empty groups set means the permission came only from the user's own roles.
        if (QueryOperations.<Entity>isEmpty(p.groups)) {
          tBuilderContext.appendIndent();
          tBuilderContext.append("Own role");
          tBuilderContext.appendNewLine();
        } else {
          // Groups are sorted by name, and each link targets the EditGroup template with the group
          // name as the "name" query parameter; "All Users" is passed as the fallback name for
          // both the link and the text.
          for (Entity g : QueryOperations.<Entity>query(p.groups, "UserGroup", new jetbrains.teamsys.dnq.runtime.queries.SortByProperty(null, "name", true))) {
            tBuilderContext.appendIndent();
            tBuilderContext.append("<a");
            tBuilderContext.append(" href=\"");
            tBuilderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", (String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            tBuilderContext.append("\">");
            tBuilderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
            tBuilderContext.append("</a>");
            tBuilderContext.appendNewLine();
            tBuilderContext.appendIndent();
            tBuilderContext.append("&nbsp;");
            tBuilderContext.appendNewLine();
          }
        }
        tBuilderContext.decreaseIndent();
        tBuilderContext.appendIndent();
        tBuilderContext.append("</td>");
        tBuilderContext.appendNewLine();
        tBuilderContext.appendIndent();
        tBuilderContext.append("<td>");
        tBuilderContext.appendNewLine();
        tBuilderContext.increaseIndent();
        // Every entry has at least one role, since each path in getPermissions adds the role right
        // after finding or creating the entry; roles link to EditRole by name, sorted by name.
        for (Entity r : QueryOperations.<Entity>query(p.roles, "Role", new jetbrains.teamsys.dnq.runtime.queries.SortByProperty(null, "name", true))) {
          tBuilderContext.appendIndent();
          tBuilderContext.append("<a");
          tBuilderContext.append(" href=\"");
          tBuilderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter("name", (String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          tBuilderContext.append("\">");
          tBuilderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>")));
          tBuilderContext.append("</a>");
          tBuilderContext.appendNewLine();
          tBuilderContext.appendIndent();
          tBuilderContext.append("&nbsp;");
          tBuilderContext.appendNewLine();
        }
        tBuilderContext.decreaseIndent();
        tBuilderContext.appendIndent();
        tBuilderContext.append("</td>");
        tBuilderContext.appendNewLine();
        tBuilderContext.appendIndent();
        tBuilderContext.append("<td>");
        tBuilderContext.appendNewLine();
        tBuilderContext.increaseIndent();
        // allProjects takes precedence over any collected projects, so the specific list is not
        // printed when a role granted the permission on all projects.
        if (p.allProjects) {
          tBuilderContext.appendIndent();
          tBuilderContext.append("<i>All Projects</i>");
          tBuilderContext.appendNewLine();
        } else {
          for (Entity pr : QueryOperations.<Entity>query(p.projects, "Project", new jetbrains.teamsys.dnq.runtime.queries.SortByProperty(null, "name", true))) {
            tBuilderContext.appendIndent();
            tBuilderContext.append("<a");
            tBuilderContext.append(" href=\"");
            // Project links are keyed by shortName while the link text shows the project name,
            // with "<undefined>" passed as the fallback text.
            tBuilderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", (String)PrimitiveAssociationSemantics.get(pr, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            tBuilderContext.append("\">");
            tBuilderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(pr, "name", String.class, "<undefined>")));
            tBuilderContext.append("</a>");
            tBuilderContext.appendNewLine();
            tBuilderContext.appendIndent();
            tBuilderContext.append("&nbsp;");
            tBuilderContext.appendNewLine();
          }
        }
        tBuilderContext.decreaseIndent();
        tBuilderContext.appendIndent();
        tBuilderContext.append("</td>");
        tBuilderContext.appendNewLine();
        tBuilderContext.decreaseIndent();
        tBuilderContext.appendIndent();
        tBuilderContext.append("</tr>");
        tBuilderContext.appendNewLine();
      }
      tBuilderContext.appendIndent();
      tBuilderContext.append("<tr></tr>");
      tBuilderContext.appendNewLine();
      tBuilderContext.decreaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("</tbody>");
      tBuilderContext.appendNewLine();
      tBuilderContext.decreaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("</table>");
      tBuilderContext.appendNewLine();
    } else {
      tBuilderContext.appendIndent();
      tBuilderContext.append("<p>The user has no permissions.</p>");
      tBuilderContext.appendNewLine();
    }
    // Closes the jt-panel-content and jt-panel divs opened at the start, unwinding the two indent
    // levels added there.
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</div>");
    tBuilderContext.appendNewLine();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</div>");
    tBuilderContext.appendNewLine();
  }
}
