/*
 * Renders and handles a page section for database backups: the backup location, the cron
 * expression, the users notified about backup failures, a backup-now link, the list of backup
 * files, and two dialogs. Before each render, the backup configuration entity is loaded from the
 * service locator into dbConfig. The markup, the dialog parameters and the click handlers all read
 * and change that entity. Each handler changes notified users or settings, commits intermediately
 * and answers with a refresh of this component. The children "bfl", "SelectUserDialog" and
 * "BackupSettingsDialog" are registered in both doBuildComponentTree and renderTemplate, and the
 * handlers later look them up by those names.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.installation.SystemPropertyResolver;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose default template name is "BackupSettings". The constructors differ only
 * in which of the action controller and the parent component they pass on, passing null for the
 * one not given.
 */
public class BackupSettings_HtmlTemplateComponent extends TemplateComponent {
  public BackupSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public BackupSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public BackupSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public BackupSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Used with no controller and no parent; the template name is fixed to "BackupSettings" and only
   * the parameters are supplied.
   */
  public BackupSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupSettings", templateParameters);
  }
  public BackupSettings_HtmlTemplateComponent() {
    super(null, null, "BackupSettings");
  }
  /**
   * Users holding the ADMIN_APP permission, sorted by fullName; set in onEnter and handed to the
   * select-user dialog by addUser as its list of candidates.
   */
  private Iterable<Entity> admins;
  private boolean odd;
  /**
   * The backup configuration entity, reloaded from the "databaseBackupConfig" bean before every
   * render; it stays null until the before-render handler has run, and rendering, the handlers and
   * the dialog parameter all depend on it.
   */
  private Entity dbConfig;

  @Override
  protected void initEventHandlers() {
    // Runs before each render: resets odd and reloads dbConfig, so the markup and the handlers
    // that follow work on the current configuration entity.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = true;
        dbConfig = (Entity) ServiceLocator.getBean("databaseBackupConfig");
      }
    };
    // Remove link: parameter 0 is the user entity that renderTemplate encoded into the link's p0
    // attribute through typeConvertManager. The user is dropped from notifiedUsers, and the change
    // is flushed with intermediateCommit before the refresh response re-renders the list.
    addEventHandler(new TemplateEventHandler(getWidget("unassignUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.removeToMany(dbConfig, "notifiedUsers", HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
      }
    }));
    // Settings link: the BackupSettingsDialog child, registered under that name during the build,
    // is loaded into the response and shown. Its callback receives two flags saying whether the
    // cron expression and the backup path were changed.
    addEventHandler(new TemplateEventHandler(getWidget("changeBackupSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((BackupSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog")), HtmlTemplate.load(((BackupSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog"))));
        ((BackupSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog")).showDlg(new _FunctionTypes._void_P2_E0<Boolean, Boolean>() {
          public void invoke(Boolean cronChanged, Boolean backupPathChanged) {
            // A changed path is applied only when ConfigurationUtil's hosted check is false. The
            // absolute backup directory taken from the config is logged to SecurityLog and set as
            // the persistent entity store's backup path.
            if (!(ConfigurationUtil.isYoutrackHosted()) && backupPathChanged) {
              String backupLocation = ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbConfig, "DatabaseBackupConfig")).getBackupDirectory(dbConfig).getAbsolutePath();
              SecurityLog.info("Backup path changed to: " + backupLocation);
              ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).setBackupPath(backupLocation);
            }
            // A changed cron expression is logged and the backup is rescheduled from the stored
            // config; when both flags are false, only the refresh below happens.
            if (cronChanged) {
              SecurityLog.info("Backup cron expression changed to: " + ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbConfig, "DatabaseBackupConfig")).getOrCreateCronExpression(dbConfig));
              ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbConfig, "DatabaseBackupConfig")).rescheduleBackup(dbConfig);
            }
            // The refresh runs in every callback case, so the shown location and cron expression
            // reflect what the dialog stored.
            Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
          }
        });
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
      }
    }));
    // Add link: delegates to addUser, which opens the user selection dialog inside the component's
    // transaction wrapper.
    addEventHandler(new TemplateEventHandler(getWidget("addUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BackupSettings_HtmlTemplateComponent.this.addUser();
      }
    }));
    // Bound to the event path methodCall_deleteBackup. The file name arrives as the __param__name
    // event parameter and is passed unchanged to deleteBackup.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteBackup")) {
      public void handle() {
        BackupSettings_HtmlTemplateComponent.this.deleteBackup(ControllerOperations.getEventParameter("__param__name", String.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Executor that the transaction wrapper in addUser, getBackups and deleteBackup uses for
    // prolog, start, handleException and epilog.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Builds admins from the users holding ADMIN_APP, with null as the second argument, sorted by
    // the fullName property; addUser later passes this query to the select dialog.
    admins = QueryOperations.query(UserImpl.getUsersWithPermission(PermissionImpl.ADMIN_APP.get(), null), "User", new SortByProperty(null, "fullName", true));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" template parameter when one is given, otherwise the full labeled
    // name of backupSettings. It is also registered as this component's refresh element, the
    // target of the HtmlTemplate.refresh responses sent by the handlers.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettings"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is emitted, not even the child components
    // below.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each clickable element gets a cn ref path and an id checked through checkId. The names used
    // here (changeBackupSettings, addUser, unassignUser) match the widgets that initEventHandlers
    // binds click handlers to.
    builderContext.appendIndent().append("<div").append(" cn=\"").append(builderContext.getCurrentTemplateComponent().getRefPath("backupSettings")).append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"").append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettings")))).append("\"").append(">").appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent().append("<p class=\"note\">").appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent().append("<a").append(" cn=\"").append(builderContext.getCurrentTemplateComponent().getRefPath("changeBackupSettings")).append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"").append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeBackupSettings")))).append("\"").append(" href=\"javascript:void(0)\"").append(">Change backup settings</a>. You can ").append("<a").append(" cn=\"").append(builderContext.getCurrentTemplateComponent().getRefPath("addUser")).append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"").append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUser")))).append("\"").append(" href=\"javascript:void(0)\"").append(">add a user</a> with root administrative privileges who will be notified about backup failures.").appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent().append("</p>").appendNewLine().appendIndent().append("<table class=\"table\">").appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent().append("<col width=\"60%\"/>").appendNewLine().appendIndent().append("<col width=\"40%\"/>").appendNewLine().appendIndent().append("<tr>").appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent().append("<th>Backup settings</th>").appendNewLine().appendIndent().append("<th>Notify about backup failures</th>").appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent().append("</tr>").appendNewLine().appendIndent().append("<tr>").appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent().append("<td>").appendNewLine();
    builderContext.increaseIndent();
    // The location row is omitted when the hosted check is true. The value is the config bean's
    // backupLocation property, resolved by SystemPropertyResolver, turned into an absolute path
    // and HTML-escaped.
    if (!(ConfigurationUtil.isYoutrackHosted())) {
      builderContext.appendIndent().append("<div");
      builderContext.append(">").appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent().append("<b>Backup location: </b>").append(HtmlStringUtil.html(new File(SystemPropertyResolver.resolve((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("databaseBackupConfig"), "backupLocation", String.class, null))).getAbsolutePath())).appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent().append("</div>").appendNewLine();
    }
    builderContext.appendIndent().append("<div");
    builderContext.append(">").appendNewLine();
    builderContext.increaseIndent();
    // The expression comes from getOrCreateCronExpression on the config, the same call whose
    // result the change handler logs, and is HTML-escaped before output.
    builderContext.appendIndent().append("<b>Cron expression: </b>").append(HtmlStringUtil.html(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbConfig, "DatabaseBackupConfig")).getOrCreateCronExpression(dbConfig))).appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent().append("</div>").appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent().append("</td>").appendNewLine().appendIndent().append("<td>").appendNewLine();
    builderContext.increaseIndent();
    // With no notified users the cell shows "Nobody". Otherwise each user gets one div holding the
    // full name, a login link to the User page and a Remove link.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(dbConfig, "notifiedUsers")))) {
      builderContext.appendIndent().append("Nobody").appendNewLine();
    } else {
      for (Entity u : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(dbConfig, "notifiedUsers"))) {
        builderContext.appendIndent().append("<div");
        // The login falls back to "<no user>" when it is absent. The Remove link's p0 is the
        // user's string form from typeConvertManager, which the unassignUser handler reads back as
        // parameter 0.
        builderContext.append(">").append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null))).append(" (").append("<a").append(" href=\"").append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))).append("\">").append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"))).append("</a>").append(") ").append("<a").append(" cn=\"").append(builderContext.getCurrentTemplateComponent().getRefPath("unassignUser")).append("\"").append(" p0=\"").append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u))).append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // checkId also receives u, so each user's Remove link is checked with its own entity
        // instead of all links sharing one id check.
        builderContext.append(" id=\"").append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unassignUser"), u))).append("\"").append(" href=\"javascript:void(0)\"").append(">Remove</a>").append("</div>").appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent().append("</td>").appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent().append("</tr>").appendNewLine();
    builderContext.decreaseIndent();
    // The paragraph gets class "note" only when there are no backup files. getBackups runs a fresh
    // BackupUtil lookup inside the transaction wrapper on every call, including the check and the
    // parameter further down.
    builderContext.appendIndent().append("</table>").appendNewLine().appendIndent().append("<br/>").appendNewLine().appendIndent().append("<p class=\"");
    if (Sequence.fromIterable(((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isEmpty()) {
      builderContext.append("note");
    }
    builderContext.append("\"").append(">").appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent().append("<a").append(" cn=\"").append(builderContext.getCurrentTemplateComponent().getRefPath("backupNow")).append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"").append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupNow")))).append("\"").append(" href=\"javascript:void(0)\"").append(">Backup database now</a>").appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent().append("</p>").appendNewLine();
    // The backup file list child "bfl" is built only when backups exist, and its backupFiles
    // parameter comes from a separate getBackups call. A child kept from the previous build is
    // reused with the new parameters; otherwise a new one is created under this component.
    if (Sequence.fromIterable(((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isNotEmpty()) {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("backupFiles", ((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups());
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "bfl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new BackupFileList_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name, plus registration under the template name, lets deleteBackup find this child
      // through getChildrenTemplateComponents(this).get("bfl").
      childTemplateComponent.setRefName("bfl");
      {
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // The select dialog receives an empty parameter map and is registered as "SelectUserDialog",
    // the name addUser looks up before calling showDlg.
    final Map<String, Object> selectDialogParameters = new StringHashMap();
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "SelectUserDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, selectDialogParameters);
      } else {
        childTemplateComponent.setTemplateParameters(selectDialogParameters);
      }
    } else {
      childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(selectDialogParameters);
    }
    childTemplateComponent.setRefName("SelectUserDialog");
    {
      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_2 != null) {
        currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The settings dialog receives dbConfig as a parameter, so it edits the same entity this
    // component reloads before rendering. It is registered as "BackupSettingsDialog", the name the
    // change handler looks up.
    final Map<String, Object> dialogTemplateParameters = new StringHashMap();
    dialogTemplateParameters.put("dbConfig", dbConfig);
    final TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent dialogTemplateComponent = null;
    if (currentTemplateComponent_3 != null) {
      final String childTemplateName = "BackupSettingsDialog";
      dialogTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (dialogTemplateComponent == null) {
        dialogTemplateComponent = new BackupSettingsDialog_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName, dialogTemplateParameters);
      } else {
        dialogTemplateComponent.setTemplateParameters(dialogTemplateParameters);
      }
    } else {
      dialogTemplateComponent = new BackupSettingsDialog_HtmlTemplateComponent();
      dialogTemplateComponent.setTemplateParameters(dialogTemplateParameters);
    }
    dialogTemplateComponent.setRefName("BackupSettingsDialog");
    {
      TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_4 != null) {
        currentTemplateComponent_4.addChildTemplateComponent(dialogTemplateComponent.getTemplateName(), dialogTemplateComponent);
      }
    }
    new AbstractWrapper(dialogTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(dialogTemplateComponent, builderContext);
    // Closes the outer div; this decreaseIndent pairs with the increase made right after the div
    // was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent().append("</div>").appendNewLine();
  }

  /**
   * Mirrors the child part of renderTemplate: the same three children, names, parameters and
   * non-empty backups condition, but only the component tree is built and no markup is written.
   * The names registered here are the ones the handlers and deleteBackup look up.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (Sequence.fromIterable(((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isNotEmpty()) {
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("backupFiles", ((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups());
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "bfl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is registered under its template name whether it was reused or newly created,
        // so lookups by "bfl" keep working across rebuilds.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is created through the map constructor and not
        // registered under any parent.
        childTemplateComponent = new BackupFileList_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    final Map<String, Object> selectDialogParameters = new StringHashMap();
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "SelectUserDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(selectDialogParameters);
      } else {
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, selectDialogParameters);
      }
      // Registered as "SelectUserDialog" so that addUser's lookup resolves to this instance.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(selectDialogParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> dialogTemplateParameters = new StringHashMap();
    dialogTemplateParameters.put("dbConfig", dbConfig);
    final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent dialogTemplateComponent = null;
    if (currentTemplateComponent_1 != null) {
      final String childTemplateName = "BackupSettingsDialog";
      dialogTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (dialogTemplateComponent != null) {
        dialogTemplateComponent.setTemplateParameters(dialogTemplateParameters);
      } else {
        dialogTemplateComponent = new BackupSettingsDialog_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName, dialogTemplateParameters);
      }
      // Registered as "BackupSettingsDialog" so that the change handler's lookups resolve to this
      // instance with the current dbConfig.
      currentTemplateComponent_1.addChildTemplateComponent(dialogTemplateComponent.getTemplateName(), dialogTemplateComponent);
    } else {
      dialogTemplateComponent = new BackupSettingsDialog_HtmlTemplateComponent(dialogTemplateParameters);
    }
    TemplateComponent.buildComponentTree(dialogTemplateComponent, builderContext);
  }
  /**
   * Opens the select-user dialog with admins as its candidates. When the callback receives a
   * non-null user, it adds the user to notifiedUsers, flushes with intermediateCommit and
   * refreshes the component; a null selection changes nothing.
   */
  public void addUser() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // The executor takes charge only when the thread has no session or holds a different one than
    // the executor's. In that case prolog opens a session, start begins work and epilog in finally
    // closes it; otherwise the body runs in the session already present.
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((SelectUserDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("SelectUserDialog")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity u) {
          if (!(EntityOperations.equals(u, null))) {
            DirectedAssociationSemantics.createToMany(dbConfig, "notifiedUsers", u);
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
          }
        }
      }, admins);
    } catch (Throwable ex) {
      // When the executor is in charge, the failure goes to handleException and DoNothingException
      // is thrown in its place. Otherwise runtime exceptions are rethrown as they are and checked
      // ones are wrapped, so the enclosing transaction's caller sees the failure.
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns BackupUtil.getBackups() under the same transaction wrapper; nothing is cached, so each
   * call lists the backups again.
   */
  public Iterable<File> getBackups() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      return BackupUtil.getBackups();
    } catch (Throwable ex) {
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * The boolean from BackupUtil.deleteBackup chooses the outcome: on true, an info message, an
   * updated file list and a refresh; on false, only an error message naming the file.
   */
  public void deleteBackup(String name) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (BackupUtil.deleteBackup(name)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "Successfully deleted backup file: " + name));
        ((BackupFileList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bfl")).getTemplateParameters().put("backupFiles", this.getBackups());
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      } else {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, "Can't delete backup file: " + name));
      }
    } catch (Throwable ex) {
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
        exec.epilog(tran);
      }
    }
  }
}
