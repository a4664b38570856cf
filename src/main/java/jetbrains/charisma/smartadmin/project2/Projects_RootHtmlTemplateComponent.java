/*
 * Renders a "Projects" panel listing the projects the current user may read, and refreshes that
 * panel when projects are added or removed. onEnter records the user, loads the project list and
 * registers a listener for Project changes; onDestroy unregisters it. Before each render the
 * handler reloads the list and count, resets the row-striping flag and rebuilds the set of
 * projects with unfinished background jobs, and renderTemplate then reads those fields to emit
 * HTML. Both "Create new project" links route to createNewProject, which checks the license before
 * queuing a redirect. Each data method runs inside the executor's transaction, joining the
 * thread's session when it already belongs to that executor.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Projects_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Size of projects, set together with it in updateAccessibleProjects; zero switches the panel
   * from the table to the create/import links.
   */
  private int projectCount;
  /**
   * Projects readable by currentUser, including ones still being imported; reloaded before every
   * render and read by both renderTemplate and calculateNotAccessibleProjects.
   */
  private Iterable<Entity> projects;
  /**
   * Captured once in onEnter and used by getAccessibleProjects, while the permission checks in
   * renderTemplate ask CurrentUserResidence again on each call.
   */
  private Entity currentUser;
  /**
   * Row-striping flag: reset to true before each render and flipped by every isOdd call.
   */
  private Boolean odd;
  /**
   * Projects that have an unfinished background job; their names render as plain text instead of
   * edit links. Created empty in initTemplateProperties and cleared and refilled before each
   * render.
   */
  private Set<Entity> notAccessibleProjects;
  /**
   * Kept so that onDestroy can remove the same listener instance that onEnter registered.
   */
  private EntityAdapter<Entity> projectsListener;

  /**
   * Nested use: no action controller, with the given parent, template name and parameters.
   */
  public Projects_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Projects_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use under an action controller, with no parent component.
   */
  public Projects_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Projects_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use under the fixed template name "Projects", with no controller or parent.
   */
  public Projects_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Projects", templateParameters);
  }

  public Projects_RootHtmlTemplateComponent() {
    super(null, null, "Projects");
  }

  protected void initEventHandlers() {
    // Order matters here: calculateNotAccessibleProjects walks projects, so
    // updateAccessibleProjects must run first, or the job check would use the previous render's
    // list.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Projects_RootHtmlTemplateComponent.this.updateAccessibleProjects();
        // isOdd flips before returning, so the first row gets no "odd" class and the second does;
        // for three rows the classes are "", "odd", "".
        Projects_RootHtmlTemplateComponent.this.odd = true;
        Projects_RootHtmlTemplateComponent.this.calculateNotAccessibleProjects();
      }
    };
    // Two widgets lead to the same action: createNewProject1 appears when the list is empty and
    // createNewProject2 above the table.
    addEventHandler(new TemplateEventHandler(getWidget("createNewProject1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Projects_RootHtmlTemplateComponent.this.createNewProject();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("createNewProject2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Projects_RootHtmlTemplateComponent.this.createNewProject();
      }
    }));
  }

  protected void createExecutor() {
    // Gives every wrapped method below its transaction handling, per request.
    executor = new PerRequestTransactionExecutor();
  }

  protected void initTemplateProperties() {
    // Must exist before the first render, since calculateNotAccessibleProjects clears this set
    // rather than replacing it.
    notAccessibleProjects = SetSequence.<Entity>fromSet(new HashSet<Entity>());
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // For an application name "X" the page title becomes "Projects | X".
    MapSequence.fromMap(templateParameters).put("title", "Projects | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Entry to the page requires the READ_PROJECT permission for the resident user.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // The user is fixed here for getAccessibleProjects; later renders in this component reuse it.
    currentUser = CurrentUserResidence.getResident();
    updateAccessibleProjects();
    // Either callback queues a refresh of this whole component, so the next render reloads the
    // list and count through beforeRenderHandler.
    projectsListener = new EntityAdapter<Entity>() {
      public void addedAsync(Entity added) {
        Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Projects_RootHtmlTemplateComponent.this));
      }

      public void removedAsync(Entity removed) {
        Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Projects_RootHtmlTemplateComponent.this));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Project", projectsListener);
  }

  protected void onDestroy() {
    // Removal runs in try so that super.onDestroy still runs if it throws.
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Project", projectsListener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses an "id" template parameter if one is given, else the full labeled name of
    // projectsPanel.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsPanel"));
    // Marks this div as the element a refresh replaces, so the listener's refresh redraws only
    // this panel.
    setRefreshElementId(id);
    // When the framework renders the component hidden, nothing below is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Projects</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // An empty list shows only actions: the create link, plus the import link for application
    // admins, or a no-rights message when the user cannot create projects.
    if (projectCount == 0) {
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject1"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Create new project</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
        // The import link is offered only to users who hold ADMIN_APP as well as CREATE_PROJECT.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<p> or </p>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<p>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraImport1"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImport1"))));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "")));
          builderContext.append("\">");
          builderContext.append("import existing project from JIRA");
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</p>");
          builderContext.appendNewLine();
        }
      } else {
        builderContext.appendIndent();
        builderContext.append("You have no rights to create new project.");
        builderContext.appendNewLine();
      }
    } else {
      // With projects present the create link sits above the table, and without CREATE_PROJECT it
      // is left out and no message is shown.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Create new project</a>");
        builderContext.appendNewLine();
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append(" or ");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraImport2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImport2"))));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "")));
          builderContext.append("\">");
          builderContext.append("import existing project from JIRA");
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col width=\"3*\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"2*\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"1*\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"3*\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"3*\"/>");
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
      // The total is projectCount, the same count that chose this branch, so it matches the rows
      // below.
      builderContext.append(HtmlStringUtil.html(projectCount));
      builderContext.append(" total)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      builderContext.append("ID");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      builderContext.append("Issues");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Description");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Lead");
      builderContext.append("</th>");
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
      // Rows come from the stored projects list, queried again sorted by the name property.
      for (Entity p : QueryOperations.query(projects, "Project", new SortByProperty(null, "name", true))) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // The cast reaches the component being rendered; each call flips odd, so isOdd must be
        // called exactly once per row to keep the stripes alternating.
        if (((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Java precedence groups this as (not updatable AND not continuing import) OR has an
        // unfinished job: the name is plain text then, and otherwise it is an edit link.
        if (!(((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(OperationImpl.UPDATE.get(), p)) && !((Boolean) PrimitiveAssociationSemantics.get(p, "needsToContinueImport", Boolean.class, null)) || QueryOperations.contains(((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleProjects, p)) {
          builderContext.appendIndent();
          // A project without a name shows "<undefined>", escaped as HTML.
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>")));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProject"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // The project entity itself is passed as the p0 attribute, turned to a string by the
          // type converter.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(p)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Passing p makes the id differ per row, as every row has its own editProject link.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProject"), p)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The edit URL takes the project's shortName as its query parameter.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", (String) PrimitiveAssociationSemantics.get(p, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>")));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(p, "shortName", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // Each count links to the Issues page, filtered by the project's shortName as projectKey.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(p, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        // The shown count is the size of the project's issues after IssueImpl.removeDrafts, not
        // the raw size of the issues link.
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(IssueImpl.removeDrafts(new StaticTypedIterableDecorator("Issue", AssociationSemantics.<Entity>getToMany(p, "issues"))))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(p, "description", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The leader's full name comes first, then the login in brackets linked to that user's
        // page.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(p, "leader"), "fullName", String.class, null)));
        builderContext.append(" (<a");
        builderContext.append(" href=\"");
        // If there is no login, "<no user>" is used both in the link parameter and in the link
        // text.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(p, "leader"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(p, "leader"), "login", String.class, "<no user>")));
        builderContext.append("</a>");
        builderContext.append(")");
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
   * Checks the license first, so if checkLicense throws no redirect is queued and the error goes
   * through the catch below.
   */
  private void createNewProject() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // The thread's session belongs to this executor, so this call joins it and leaves prolog,
    // start and epilog to the outer caller.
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
      ProjectImpl.checkLicense(null);
      // The move to the project-creation page is queued as a command response to the client.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("CreateProject", "")));
    } catch (Throwable ex) {
      // In its own transaction the executor handles the failure, and DoNothingException then ends
      // the action without further processing.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        // When joined to an outer transaction the error goes up unchanged, with checked exceptions
        // wrapped in RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        // Only the transaction opened by prolog is closed here, on success or failure alike.
        exec.epilog(tran);
      }
    }
  }

  /**
   * Not a pure getter: each call inverts odd and returns the new value, so calling it twice per
   * row would break the striping.
   */
  public Boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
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
      // Unboxes odd, so it relies on beforeRenderHandler having set it to true first.
      odd = !odd;
      return odd;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Lists the projects currentUser may read with READ_PROJECT, including ones still being
   * imported; it uses the same join-or-open transaction logic as the other wrapped methods.
   */
  private Iterable<Entity> getAccessibleProjects() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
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
      // Uses the user stored in onEnter, not the resident looked up at call time.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).getProjectsWithBeingImported(PermissionImpl.READ_PROJECT.get(), currentUser);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Rebuilds notAccessibleProjects from the current projects list, adding each project that has an
   * unfinished job.
   */
  public void calculateNotAccessibleProjects() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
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
      // Cleared first, so a project whose job has finished since the last render becomes a link
      // again.
      SetSequence.<Entity>fromSet(notAccessibleProjects).clear();
      // With no jobs at all the set stays empty and the walk over projects is skipped.
      if (!(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasJobs())) {
        return;
      }
      Sequence.<Entity>fromIterable(projects).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // Each project is checked on its own, so a set of jobs covering two of five projects
          // adds just those two.
          if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(it)) {
            SetSequence.<Entity>fromSet(notAccessibleProjects).addElement(it);
          }
        }
      });
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reloads projects and then projectCount in one transaction, so the count always matches the
   * list it was taken from.
   */
  public void updateAccessibleProjects() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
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
      projects = getAccessibleProjects();
      // Counting goes through the query layer on the same iterable that renderTemplate will
      // iterate.
      projectCount = QueryOperations.getSize(projects);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Under an action controller the component starts from a new empty parameter map, and otherwise
   * it takes the parent class's parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
