/*
 * Renders the administration side menu as HTML for the current user, with one list item per
 * section the user's permissions allow and a count or status label on most items. The item whose
 * page is the current non-layout root gets the "active" class. The framework first calls
 * doBuildComponentTree to set up the extension children, then renderTemplate writes the markup
 * into the TBuilderContext. A hidden ticker span raises a tick event that re-renders the whole
 * menu, which keeps the counters current. When there are expiration messages or an update, a popup
 * script is emitted. Closing it calls onMessageClose, which sets a session flag so the popup is
 * not emitted again.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.charisma.installation.Settings_RootHtmlTemplateComponent;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.maintenance.DatabaseBackup_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.IssueLinkTypes_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.JiraIntegration_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.Statistics_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.TextIndex_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.checkUpdate.UpdateCheckResult;
import jetbrains.charisma.maintenance.checkUpdate.UpdateChecker;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.smartadmin.group2.CreateGroup_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.group2.EditGroup_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.group2.Groups_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.CreateProject_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.EditProject_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.Projects_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.role2.EditRole_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.role2.Roles_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.user2.EditUser_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.user2.Users_RootHtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AdminMenu_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Child form: the component hangs under a parent template and has no action controller of its
   * own, so the first super argument is null.
   */
  public AdminMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public AdminMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  /**
   * Root form driven by an action controller, with no parent component.
   */
  public AdminMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public AdminMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * Standalone form that fixes the template name to "AdminMenu" and has neither controller nor
   * parent.
   */
  public AdminMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdminMenu", templateParameters);
  }
  
  /**
   * Same as the parameter-map form above, but without template parameters.
   */
  public AdminMenu_HtmlTemplateComponent() {
    super(null, null, "AdminMenu");
  }
  
  /**
   * Registers the two server-side events this menu reacts to: the ticker's "tick" and the method
   * call that the popup's close listener fires.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("adminMenuTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A tick answers with a refresh command for this whole component, so every counter and
        // status label is computed again on each tick.
        Widget.addCommandResponseSafe(AdminMenu_HtmlTemplateComponent.this, HtmlTemplate.refresh(AdminMenu_HtmlTemplateComponent.this));
      }
    }));
    // The event path registered here must match the one written into the popup script in
    // renderTemplate, or closing the popup reaches no handler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onMessageClose")) {
      @Override
      public void handle() {
        AdminMenu_HtmlTemplateComponent.this.onMessageClose();
      }
    });
  }
  
  
  /**
   * The executor created here is the one getInformationMessage and onMessageClose read from the
   * executor field to decide whether they need their own transaction session.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  
  /**
   * Each time the component is entered, the resident user's entity is looked up and told to update
   * its last activity with that same resident.
   */
  protected void onEnter() {
    ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).updateLastActivity(CurrentUserResidence.getResident());
  }
  
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" template parameter, with the labeled input name of
    // "adminMenu" passed as the second argument. It is then registered as the refresh element, so
    // a tick refresh replaces this element in the page.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminMenu"));
    setRefreshElementId(id);
    // When the base class renders the component in its hidden form, none of the menu markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's reference path for "adminMenu", tying the DOM
    // element back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adminMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before being written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-v-menu\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Ticker element: an invisible span whose tick event is the one handled in initEventHandlers.
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adminMenuTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminMenuTicker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The interval value 5000 is turned into text through the typeConvertManager bean and then
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(5000)));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // First list: the section items. Each one is written only if the resident user holds the
    // matching read permission, so a user without any of the five permissions gets an empty list.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      // The projects item is active on the project list, edit project and create project pages.
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof Projects_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditProject_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof CreateProject_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Project list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Each link is built from a template name through UrlUtil. The projects link passes an empty
      // second argument.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Projects", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Projects <span class=\"jt-v-menu-counter\">(");
      // Unlike the other counters, this one counts only the projects the user can reach with
      // READ_PROJECT, not every project entity.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident()))));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Users item, gated by READ_USER and active on the user list and edit user pages.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER.get(), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof Users_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditUser_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("User list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The users link passes "groupName" as the second argument, where the other links pass an
      // empty string.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Users", "groupName")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Users <span class=\"jt-v-menu-counter\">(");
      // Counts every User entity, no matter which users this viewer may see.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(QueryOperations.queryGetAll("User"))));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Groups item, gated by READ_USERGROUP and active on the group list, edit and create pages.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP.get(), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof Groups_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditGroup_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof CreateGroup_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Group list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Groups", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Groups <span class=\"jt-v-menu-counter\">(");
      // Counts all UserGroup entities.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(QueryOperations.queryGetAll("UserGroup"))));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Roles item, gated by READ_ROLE and active on the role list and edit role pages.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ROLE.get(), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof Roles_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditRole_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Role list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Roles", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Roles <span class=\"jt-v-menu-counter\">(");
      // Counts all Role entities.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(QueryOperations.queryGetAll("Role"))));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Issue link types are gated by the application-admin permission rather than by a read
    // permission. This item also has no title attribute.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof IssueLinkTypes_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("IssueLinkTypes", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Issue Link Types ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-v-menu-counter\">(");
      // Counts all IssueLinkType entities.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(QueryOperations.queryGetAll("IssueLinkType"))));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The second list holds the maintenance items and is written only for users with the
    // application-admin permission. The same check gates the extension children in
    // doBuildComponentTree.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // A separator item divides this list from the section list above it.
      builderContext.append("<li class=\"jt-v-menu-separator\">&nbsp;</li>");
      builderContext.appendNewLine();
      // This variable is reused for both extension inserts in this list: the one before Settings
      // and the one after JIRA Integration.
      TemplateComponent childTemplateComponent;
      {
        // First extension insert, with onTop set to true so it renders at the head of the
        // maintenance items.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("onTop", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdminMenuExt";
          // A child kept from the previous build under the same name is reused and only gets the
          // new parameters. Otherwise a fresh child is created under the current component.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        }
        else {
          // Without a current component, the child is built standalone and gets its parameters
          // afterwards, because this constructor takes none.
          childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set on both paths, so reused and new children are addressed the same
        // way.
        childTemplateComponent.setRefName("AdminMenuExt");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // The child is registered with the current component only when one exists. The
          // standalone child stays unattached.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      // Writes the extension's markup at this exact spot in the list, before the Settings item.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      // The Settings item is written for every admin, with no counter.
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof Settings_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Settings", "")));
      builderContext.append("\">Settings </a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof DatabaseBackup_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The backup item depends on the hosted configuration. A non-hosted install links to
      // DatabaseBackup, and a hosted one links to DatabaseExport. Both stay in the same list item
      // and keep the same active check.
      if (!ConfigurationUtil.isYoutrackHosted()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("DatabaseBackup", "")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Database Backup ");
        builderContext.appendNewLine();
        // A positive backup start tick value from the persistentEntityStore bean adds "(backing
        // up)". A value of zero or less adds nothing.
        if (((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getBackupStartTicks() > 0) {
          builderContext.appendIndent();
          builderContext.append("<span>(backing up)</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("DatabaseExport", "")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Database Export ");
        builderContext.appendNewLine();
        // Same store check as the backup branch, labelled "(exporting)" for the hosted case.
        if (((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getBackupStartTicks() > 0) {
          builderContext.appendIndent();
          builderContext.append("<span>(exporting)</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      // The text index item is always written for admins. Only its pending counter depends on
      // configuration.
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof TextIndex_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("TextIndex", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Text Index");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" ");
      builderContext.appendNewLine();
      // The counter appears only when documents are pending and the install is not hosted. For
      // example, 12 pending docs gives "(12 to index)", and 0 gives no span.
      if (((TextIndexManager)ServiceLocator.getBean("textIndexManager")).pendingDocs() > 0 && !ConfigurationUtil.isYoutrackHosted()) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"jt-v-menu-counter\">(");
        // pendingDocs() is called a second time here, so the printed number is a fresh reading
        // rather than the value the condition tested.
        builderContext.append(HtmlStringUtil.html(((TextIndexManager)ServiceLocator.getBean("textIndexManager")).pendingDocs()));
        builderContext.append(" to index)</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      // The Statistics item is left out entirely on hosted installs.
      if (!ConfigurationUtil.isYoutrackHosted()) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-v-menu-item ");
        if (builderContext.getNonLayoutRootTemplateComponent() instanceof Statistics_RootHtmlTemplateComponent) {
          builderContext.append("active");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Statistics", "")));
        builderContext.append("\">Statistics</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof JiraIntegration_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("JIRA Integration ");
      builderContext.appendNewLine();
      // While the jiraSoapAsyncProcessor bean reports that it is importing, the JIRA item shows an
      // "(importing)" counter.
      if (((JiraSoapAsyncProcessor)ServiceLocator.getBean("jiraSoapAsyncProcessor")).isImporting()) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"jt-v-menu-counter\">(importing)</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      {
        // Second extension insert, with onTop set to false, placed after the JIRA item at the end
        // of the maintenance list. It uses the same child name as the first insert, so the onTop
        // parameter is the only thing that tells the two calls apart.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("onTop", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdminMenuExt";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        }
        else {
          childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("AdminMenuExt");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      // Writes the second extension's markup as the last entry before the list closes.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // The popup is emitted when there is at least one expiration message or the last update check
    // found an update, and the session field "informationMessagesWereShown" is not true. That
    // field is set to true by onMessageClose.
    if ((((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).getExpirationMessages().length > 0 || ((UpdateChecker)ServiceLocator.getBean("updateChecker")).getRecentResult().getUpdateAvailable()) && !(Boolean)BaseApplication.getSessionField("informationMessagesWereShown", true)) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The popup script goes into the JavaScript content block instead of the HTML stream, and
      // the block is closed right after the close listener.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.showWithCloseListener(\"");
      // The message text comes from getInformationMessage on the current component and is escaped
      // as a JavaScript string literal.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((AdminMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInformationMessage()));
      builderContext.append("\", function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // The close listener calls back this component's onMessageClose through its event path, with
      // an empty argument object.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onMessageClose")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    // Closes the panel content div and then the outer menu div, reversing the two indent increases
    // made when they were opened.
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
   * Builds the component tree without writing any output. For admins it creates or reuses the same
   * two extension children that renderTemplate inserts, with onTop true and then onTop false.
   * Unlike renderTemplate, it sets no ref name, and when there is no current component it passes
   * the parameters straight to the constructor.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) {
      {
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("onTop", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdminMenuExt";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          else {
            childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // On this path the child is always registered with the current component, whether it was
          // reused or newly created.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        else {
          childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the child so its own subtree is built as well.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("onTop", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdminMenuExt";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          else {
            childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        else {
          childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(childTemplateParameters);
        }
        // The second child's subtree is built with onTop set to false, matching the second insert
        // in renderTemplate.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
  
  /**
   * Builds the popup text by joining the expiration messages and the update check's message. It
   * runs inside a transaction opened by the executor when the calling thread does not already hold
   * the executor's session.
   */
  public String getInformationMessage() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // An own session is needed when the thread has none, or has one that is not the executor's
    // session. Otherwise the caller's session is used as is.
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      // prolog returns the session that epilog must later close in the finally block.
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      StringBuilder message = new StringBuilder();
      // Expiration messages are separated by newlines, with none before the first. For example,
      // "A" and "B" give "A\nB".
      for (String msg : ((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).getExpirationMessages()) {
        if (message.length() > 0) {
          message.append("\n");
        }
        message.append(msg);
      }
      UpdateCheckResult result = ((UpdateChecker)ServiceLocator.getBean("updateChecker")).getRecentResult();
      // The update message is always prefixed with a newline. With messages "A" and "B" and update
      // text "U" the result is "A\nB\nU". With no expiration messages it starts with a newline, as
      // "\nU".
      if (result.getUpdateAvailable()) {
        message.append("\n").append(result.getMessage());
      }
      return message.toString();
    }
    catch (final Throwable t) {
      // If this call opened the transaction, the executor handles the failure and
      // DoNothingException is thrown. Otherwise a runtime exception is rethrown as is, and any
      // other throwable is wrapped in a RuntimeException.
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    }
    finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  
  /**
   * Called when the popup is closed. It records in the session that the information messages were
   * shown, which makes the condition in renderTemplate false, so later renders in this session
   * emit no popup.
   */
  public void onMessageClose() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // Same session rule as getInformationMessage: the executor's transaction is opened only when
    // the thread lacks the executor's session.
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Sets "informationMessagesWereShown" to true, the flag renderTemplate checks before
      // emitting the popup script.
      BaseApplication.setSessionField("informationMessagesWereShown", true, true);
    }
    catch (final Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    }
    finally {
      // A transaction this method opened is always closed here, whether the session update
      // succeeded or failed.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
