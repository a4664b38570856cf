/*
 * Renders the role administration panel as HTML and handles deleting a role. renderTemplate writes
 * a panel that either reports that no roles exist or lists every Role entity sorted by name in a
 * table. Edit, create and delete links appear only when the current user holds the matching
 * permission. The odd field is shared by the before-render handler, which resets it to true, and
 * isOdd, which flips it once per table row to stripe alternate rows. The registered delete event
 * handler passes an Entity parameter to delete, which runs in the per-request transaction
 * executor, removes the role, commits and queues a refresh of this component.
 */
package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.security.BaseRoleImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Roles_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping toggle. It is set to true before each render and negated by every isOdd call, so
   * its value depends on how many rows the current render has written.
   */
  private Boolean odd;

  /**
   * The constructors pass null for whichever of the action controller or parent component they do
   * not take; the two that take no template name use "Roles".
   */
  public Roles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Roles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Roles_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Roles_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Roles_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Roles", templateParameters);
  }

  public Roles_RootHtmlTemplateComponent() {
    super(null, null, "Roles");
  }

  protected void initEventHandlers() {
    // Reset before each render so striping restarts: the first isOdd call of a render flips true
    // to false, leaving the first row without the odd class.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Roles_RootHtmlTemplateComponent.this.odd = true;
      }
    };
    TemplateEventHandler evH;
    // The event path is derived from "methodCall_delete"; the handler reads the event parameter
    // "__param__r" as an Entity and hands it to delete.
    evH = new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        Roles_RootHtmlTemplateComponent.this.delete(ControllerOperations.<Entity>getEventParameter("__param__r", Entity.class));
      }
    };
    this.addEventHandler(evH);
  }

  protected void createExecutor() {
    // delete and isOdd both open their own transaction through this executor when the thread is
    // not already bound to its session.
    this.executor = new PerRequestTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Example: with an application name of App, the layout title becomes "Roles | App".
    MapSequence.fromMap(templateParameters).put("title", "Roles | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Viewing the page needs READ_ROLE, and the current user is both the receiver and the argument
    // of the permission check.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ROLE.get(), CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is looked up under "id", with the panel's labeled input name as the second
    // argument, and the same id is registered through setRefreshElementId.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rolesPanel"));
    this.setRefreshElementId(id);

    // When tryRenderHidden returns true, nothing else is written for this component.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // Outer panel div. Each increaseIndent below is matched by a decreaseIndent before its closing
    // tag, so nested output stays aligned.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rolesPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rolesPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Roles</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Empty-store branch: it writes a message plus either a create link for CREATE_ROLE holders or
    // a line saying the user cannot create one, and no table is written.
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll("Role"))) {
      builderContext.appendIndent();
      builderContext.append("No roles. ");
      builderContext.appendNewLine();
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ROLE.get(), CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject1"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // Both create links point at the EditRole template with no name value, unlike the per-row
        // edit link, which adds the role's name as a query parameter.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name")));
        builderContext.append("\">create new role</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("And you have no rights to create new one.");
        builderContext.appendNewLine();
      }
    } else {
      // Non-empty branch: the create link appears above the table only for CREATE_ROLE holders.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ROLE.get(), CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewRole2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewRole2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name")));
        builderContext.append("\">Create new role</a>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Four columns: name at 20%, description and permissions sharing the span of 2, and the
      // delete column at 10%.
      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<col span=\"2\"/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Name <span class=\"light\">(");
      // The total comes from a separate size query over all Role entities, independent of the
      // emptiness check and the sorted row query.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(QueryOperations.queryGetAll("Role")))));
      builderContext.append(" total)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<th>Description</th>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<th>Permissions</th>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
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

      // Rows come from all Role entities sorted by the name property. The permission checks sit
      // inside the loop, so they run again for every row.
      for (Entity r : QueryOperations.query(QueryOperations.queryGetAll("Role"), "Role", new SortByProperty(null, "name", true))) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        // isOdd negates the shared flag on each call, so this check must run exactly once per row.
        // With the flag reset to true, rows 1, 2 and 3 get no class, class="odd", and no class.
        if (((Roles_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // With UPDATE_ROLE the name becomes an EditRole link whose p0 carries the entity's string
        // form; without it, the name is printed as escaped plain text.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ROLE.get(), CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editRole"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editRole"), r)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The name query parameter carries the role's name, with "<no role>" passed as the
          // fallback argument of the lookup, the same as in the link text.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter("name", ((String) PrimitiveAssociationSemantics.<String>get(r, "name", String.class, "<no role>")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.<String>get(r, "name", String.class, "<no role>"))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.<String>get(r, "name", String.class, "<no role>"))));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<td>");
        // The description is read as a blob string and HTML-escaped like the name.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(r, "description")));
        builderContext.append("</td>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<td>");
        // The permissions text comes from the BaseRole implementation for r and is appended as
        // returned.
        builderContext.append(((BaseRoleImpl) DnqUtils.getPersistentClassInstance(r, "BaseRole")).getPermissionsAsString(r));
        builderContext.append("</td>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<td align=\"right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // Only DELETE_ROLE holders get a Delete link, which carries the role as p0 and its name as
        // p1 and has a javascript void href; others get a non-breaking space. delete checks the
        // same permission again.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.DELETE_ROLE.get(), CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteRole"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((((String) PrimitiveAssociationSemantics.<String>get(r, "name", String.class, "<no role>"))))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteRole"), r, (((String) PrimitiveAssociationSemantics.<String>get(r, "name", String.class, "<no role>"))))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("&nbsp;");
          builderContext.appendNewLine();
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
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Closes the indentation opened for the panel content, then writes the content div and outer
    // panel div closings.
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
   * Removes a role in a transaction. If the thread's session is already the executor's session,
   * that transaction is reused; otherwise prolog saves the previous session, start opens a
   * transaction, and epilog in finally restores the saved session.
   */
  public void delete(final Entity r) {
    ITransactionExecutor __txExecutor = executor;
    TransientStoreSession __oldSession = __txExecutor.getThreadSession();
    boolean __startTx;
    if (__oldSession != null && __oldSession == __txExecutor.getSession()) {
      // we should not create or start transaction
      __startTx = false;
    } else {
      __oldSession = __txExecutor.prolog();
      __startTx = true;
    }
    try {
      if (__startTx) {
        __txExecutor.start();
      }

      // Permission is checked again here, with the message "You can't delete this role.", before
      // anything is removed.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.DELETE_ROLE.get(), CurrentUserResidence.getResident());
        }
      }, "You can't delete this role.");
      EntityOperations.remove(r);

      // Commits the removal within the current transaction before the refresh response is queued.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable __ex) {
      if (__startTx) {
        __txExecutor.handleException(__ex);
        throw new DoNothingException();
      } else {
        if (__ex instanceof RuntimeException) {
          throw ((RuntimeException) __ex);
        }
        throw new RuntimeException(__ex);
      }

    } finally {
      if (__startTx) {
        __txExecutor.epilog(__oldSession);
      }

    }
  }

  /**
   * Not a plain getter: it negates odd and returns the new value, using the same transaction
   * handling as delete. Calling it before the before-render handler has set odd unboxes null and
   * throws NullPointerException.
   */
  public Boolean isOdd() {
    ITransactionExecutor __txExecutor = executor;
    TransientStoreSession __oldSession = __txExecutor.getThreadSession();
    boolean __startTx;
    if (__oldSession != null && __oldSession == __txExecutor.getSession()) {
      // we should not create or start transaction
      __startTx = false;
    } else {
      __oldSession = __txExecutor.prolog();
      __startTx = true;
    }
    try {
      if (__startTx) {
        __txExecutor.start();
      }

      odd = !(odd);
      return odd;
    } catch (Throwable __ex) {
      if (__startTx) {
        __txExecutor.handleException(__ex);
        throw new DoNothingException();
      } else {
        if (__ex instanceof RuntimeException) {
          throw ((RuntimeException) __ex);
        }
        throw new RuntimeException(__ex);
      }

    } finally {
      if (__startTx) {
        __txExecutor.epilog(__oldSession);
      }

    }
  }

  /**
   * Components created for an action controller start from a fresh empty StringHashMap; otherwise
   * the superclass supplies the map.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

}
