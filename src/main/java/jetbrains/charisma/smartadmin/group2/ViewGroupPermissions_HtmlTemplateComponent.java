/*
 * Renders a read-only HTML panel that lists every permission a user group holds through its roles,
 * taking the group entity from the "ug" template parameter. getPermissions walks the group's role
 * assignments and merges them into one PermissionRoleProject per permission entity, collecting the
 * granting roles and either the projects or an all-projects mark. renderTemplate turns those
 * entries into a table sorted by permission name, with role and project links, or into a short
 * message when the map is empty. Row striping uses the odd field, which the before-render handler
 * resets and each isOdd call flips. Both public accessors run through the executor, opening a
 * session only when the thread has none matching it.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ViewGroupPermissions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row parity flag shared between the before-render handler and isOdd; it is set to true before
   * each render so every render stripes rows from the same starting point.
   */
  private Boolean odd;

  public ViewGroupPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ViewGroupPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ViewGroupPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ViewGroupPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The forms without a template name use the fixed name "ViewGroupPermissions".
   */
  public ViewGroupPermissions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewGroupPermissions", templateParameters);
  }
  public ViewGroupPermissions_HtmlTemplateComponent() {
    super(null, null, "ViewGroupPermissions");
  }

  @Override
  protected void initEventHandlers() {
    // Resetting parity here keeps a re-render from continuing the previous render's alternation.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() { public void invoke(TBuilderContext builderContext) {

        ViewGroupPermissions_HtmlTemplateComponent.this.odd = true;

      }    };
  }

  @Override
  protected void createExecutor() {
    // getPermissions and isOdd read this executor to decide whether to open their own session or
    // reuse the thread's current one.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" parameter falls back to the component's full labeled input name, and the same value
    // becomes the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewGroupPermissions"));
    setRefreshElementId(id);
    
    // When the hidden form is rendered, nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewGroupPermissions"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same fallback name as above, and the result is HTML-escaped before it
    // goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewGroupPermissions"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p class=\"info\">This tab shows a read-only view of group permissions. A group&#39;s permissions combine the permissions of all its roles.</p>");
    builderContext.appendNewLine();
    
    // getPermissions rebuilds the map from the role graph on each call, so this check and the loop
    // below each walk the group's roles separately.
    if (MapSequence.fromMap(((ViewGroupPermissions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPermissions()).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Permission</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Roles</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Projects</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      
      // Only the map values are listed, sorted ascending by the permission's visible name, which
      // is looked up through the persistent Permission class instance.
      for (final PermissionRoleProject p : Sequence.fromIterable(MapSequence.fromMap(((ViewGroupPermissions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPermissions()).values()).sort(new ISelector<PermissionRoleProject, Comparable<?>>() {
        public Comparable<?> select(PermissionRoleProject it) {
          return ((PermissionImpl) DnqUtils.getPersistentClassInstance(it.permission, "Permission")).getVisibleName(it.permission);
        }
      }, true)) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        // Each call flips the parity, so with the flag reset to true the first row gets no class,
        // the second gets "odd", the third none, and so on.
        if (((ViewGroupPermissions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html(((PermissionImpl) DnqUtils.getPersistentClassInstance(p.permission, "Permission")).getVisibleName(p.permission)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        
        // Roles are sorted ascending by name; a role without a name is shown and linked as "<no
        // role>", and each link is followed by a non-breaking space as a separator.
        for (final Entity r : QueryOperations.query(p.roles, "Role", new SortByProperty(null, "name", true))) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name",
              new QueryParameter("name", (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
            )));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("&nbsp;");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        
        // The all-projects mark takes precedence over any collected projects; for example, role A
        // with no projects and role B with project X granting the same permission display "All
        // Projects".
        if (p.allProjects) {
          builderContext.appendIndent();
          builderContext.append("<i>All Projects</i>");
          builderContext.appendNewLine();
        } else {
          
          for (final Entity pr : QueryOperations.query(p.projects, "Project", new SortByProperty(null, "name", true))) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The link targets EditProject by shortName, while the visible text is the project
            // name, or "<undefined>" when the name is missing.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName",
                new QueryParameter("shortName", (String) PrimitiveAssociationSemantics.get(pr, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
              )));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(pr, "name", String.class, "<undefined>")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("&nbsp;");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // A row with no cells is written after the last permission row on each pass through this
      // branch.
      builderContext.append("<tr></tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else {
      // Shown when no role of the group grants any permission, including when the group has no
      // role assignments.
      builderContext.appendIndent();
      builderContext.append("<p>The group has no permissions.</p>");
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

  }

  /**
   * Builds a map from permission entity to the roles that grant it and the projects they cover; a
   * permission reached through several roles ends up in a single entry.
   */
  public Map<Entity, PermissionRoleProject> getPermissions() {
    ITransactionExecutor txExecutor = executor;
    boolean startedExecutor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    // A new session is opened only when the thread has none or has one other than the executor's;
    // a reused session is left open for its owner, so epilog runs only when startedExecutor is
    // set.
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      startedExecutor = true;
    } else {
      startedExecutor = false;
    }
    try {
      if (startedExecutor)
        txExecutor.start();
      final Map<Entity, PermissionRoleProject> res = MapSequence.fromMap(new HashMap<Entity, PermissionRoleProject>());
      // Each group role assignment links one role with zero or more projects, and the role's
      // permissions are read through that link.
      for (Entity ur : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("ug"), "groupRoles"))) {
        for (final Entity p : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions"))) {
          // Keying by the permission entity merges duplicates: two roles granting the same
          // permission add both roles to one entry.
          PermissionRoleProject r = MapSequence.fromMap(res).get(p);
          if (r == null) {
            r = new PermissionRoleProject(p);
            MapSequence.fromMap(res).put(p, r);
          }
          // Roles go into a set, so a role assigned twice with different projects appears once.
          SetSequence.fromSet(r.roles).addElement(AssociationSemantics.getToOne(ur, "role"));
          // a role assigned without projects applies to all projects
          if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(ur, "projects")))) {
            r.allProjects = true;
          } else {
            // Projects from every assignment are unioned into the set, even after allProjects has
            // already been set by another assignment.
            SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(ur, "projects"))));
          }
        }
      }
      return res;
    } catch (Throwable ex) {
      if (startedExecutor) {
        txExecutor.handleException(ex);
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (startedExecutor) {
        txExecutor.epilog(threadSession);
      }
    }
    // Reached only when handleException returns without throwing, so the caller receives
    // DoNothingException instead of a result.
    throw new DoNothingException();
  }

  /**
   * Advances the row stripe and reports the new parity, using the same session handling as
   * getPermissions.
   */
  public Boolean isOdd() {
    ITransactionExecutor txExecutor = executor;
    boolean startedExecutor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      startedExecutor = true;
    } else {
      startedExecutor = false;
    }
    try {
      if (startedExecutor)
        txExecutor.start();
      // The flag is flipped before it is returned: starting from true, successive calls yield
      // false, true, false.
      odd = !odd;
      return odd;
    } catch (Throwable ex) {
      if (startedExecutor) {
        txExecutor.handleException(ex);
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (startedExecutor) {
        txExecutor.epilog(threadSession);
      }
    }
    throw new DoNothingException();
  }

}
