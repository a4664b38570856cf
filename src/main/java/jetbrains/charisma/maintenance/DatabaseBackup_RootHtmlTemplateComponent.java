/*
 * Renders an administrator panel for database backups and reacts to its widgets. onEnter seeds the
 * three fields from the persistent entity store and the backup-config bean. renderTemplate and
 * doBuildComponentTree branch on those fields in the same way: a running backup gets a progress
 * child, a recorded error gets a message, and otherwise the page shows an enable checkbox plus,
 * when enabled, a settings child. A hidden ticker fires every 3000 ms and calls refreshContent,
 * which re-reads the store's backup state and queues a refresh of the progress child or of the
 * whole panel. A "backup now" click inside the settings child starts an asynchronous backup when
 * disk space allows.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Page component whose refresh target is the outer "databasePanel" div. Its child components are
 * registered by template name so later handlers and ticks can find them again.
 */
public class DatabaseBackup_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * True while a backup is running. onEnter and refreshContent set it from the store's backup
   * start ticks, and the backup-now handler sets it directly. Both render methods use it to pick
   * the progress branch.
   */
  private boolean backupInProgress;
  /**
   * Configuration entity from the "databaseBackupConfig" bean. Its boolean "isOn" property drives
   * the checkbox and decides whether the settings child is built. onEnter must assign it before
   * any render, because both render methods read it.
   */
  private Entity dbBackupConfig;
  /**
   * Only refreshContent sets this, and only on a tick that follows one where a backup was running;
   * onEnter clears it. When it is non-null and no backup is running, the panel shows its message
   * in place of the form, and no child component is built.
   */
  private Throwable backupException;

  /**
   * The constructors forward to TemplateComponent. Those taking no template name use
   * "DatabaseBackup", and those taking no action controller or parent pass null for it.
   */
  public DatabaseBackup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DatabaseBackup", templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent() {
    super(null, null, "DatabaseBackup");
  }

  @Override
  protected void initEventHandlers() {
    // The before-render hook is intentionally empty; all state is prepared in onEnter and
    // refreshContent.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
      }
    };
    // A checkbox click only queues a refresh of the whole panel. The posted value reaches "isOn"
    // through the bound value registered in renderTemplate, so the re-render shows or hides the
    // settings child to match.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableDatabaseBackup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(DatabaseBackup_RootHtmlTemplateComponent.this,HtmlTemplate.refresh(DatabaseBackup_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the click handler: it runs only if the current user holds the ADMIN_APP
      // permission. This is the same check doHasAccess makes, applied again for each event.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
      }
    }));
    // Tick handler with no permission guard. Every tick, at the interval written into the ticker
    // span, runs refreshContent.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DatabaseBackup_RootHtmlTemplateComponent.this.refreshContent();
      }
    }));
    // The backupNow button belongs to the BackupSettings child, so its click event is found by
    // looking that child up by name. The handler is registered on this component.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "BackupSettings").getWidget("backupNow").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // When the disk-space check fails, only an error message is queued and backupInProgress
        // keeps its value. In both cases the panel refresh at the end of the handler is queued.
        if (CharismaLicenseChecker.isEnoughDiskSpace()) {
          ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).asyncBackup();
          // The flag is set right after starting the asynchronous backup, so the refresh queued
          // below renders the progress branch.
          backupInProgress = true;
        } else {
          Widget.addCommandResponseSafe(DatabaseBackup_RootHtmlTemplateComponent.this,BaseHtmlTemplate.showErrorMessage(DatabaseBackup_RootHtmlTemplateComponent.this,"Not enough disk space to make backup."));
        }
        Widget.addCommandResponseSafe(DatabaseBackup_RootHtmlTemplateComponent.this,HtmlTemplate.refresh(DatabaseBackup_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Each request gets its own transaction executor. refreshContent uses it to open a session
    // when the calling thread has none of its own.
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Sets the page title; for example, an application named X gets "Database Backup | X".
    MapSequence.fromMap(templateParameters).put("title", "Database Backup | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access needs the ADMIN_APP permission and is refused outright in the hosted configuration,
    // whatever the user's permissions.
    return (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) && !(ConfigurationUtil.isYoutrackHosted());
  }

  @Override
  protected void onEnter() {
    // A positive start-tick value means a backup has started. Entering the page during a backup
    // therefore shows progress at once, without waiting for a tick.
    this.backupInProgress = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getBackupStartTicks() > 0;
    // Drops any error kept from an earlier visit, so the form shows again.
    this.backupException = null;
    this.dbBackupConfig = (Entity) ServiceLocator.getBean("databaseBackupConfig");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" request parameter, falling back to the full labeled name
    // of "databasePanel". It becomes the refresh element id, so HtmlTemplate.refresh(this)
    // replaces this div, and tryRenderHidden may end rendering early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("databasePanel"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("databasePanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("databasePanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Database Backup</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ticker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ticker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The ticker interval is 3000 ms, converted to text by the shared type converter. The span is
    // hidden and only emits tick events.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(3000))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();

    // Three-way branch that must stay in step with doBuildComponentTree. A running backup shows
    // the progress child; otherwise an error shows its message; otherwise the checkbox and
    // settings form are shown.
    if (!(((DatabaseBackup_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupInProgress)) {
      if (backupException != null) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"error-message\"");
        builderContext.append(">");
        // The exception text is HTML-escaped before output.
        builderContext.append(HtmlStringUtil.html(this.backupException.getLocalizedMessage()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"infoNote\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("For details please refer to the <a");
        builderContext.append(" target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html("http://wiki.example/display/YTD3/Managing+Database"));
        builderContext.append("\">managing database documentation</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h5 class=\"jt-fieldset-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Database Backup");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The input's name echoes the posted parameter for this field when there is one, so a
        // resubmitted form keeps its name.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableDatabaseBackup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Registers a bound value holding the current "isOn". When the form is posted, the
        // populator writes the posted boolean back into the entity and records a field binding for
        // it. The box is checked when the registered value, or the posted one, converts to true;
        // the conversion defaults to false.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get(dbBackupConfig, "isOn", Boolean.class, null), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> typedValue = boundValue;
            PrimitiveAssociationSemantics.set(dbBackupConfig, "isOn", typedValue.getParameterValue(boolean.class), Boolean.class);
            typedValue.addFieldBinding(EntityFieldHandler.create(dbBackupConfig.getId(), "isOn"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h5>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<fieldset class=\"jt-fieldset\"");
        builderContext.append(" style=\"background-color: transparent;border: 0\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // The settings child, with its backupNow button, is built only while backups are
          // switched on.
          if ((Boolean) PrimitiveAssociationSemantics.get(dbBackupConfig, "isOn", Boolean.class, null)) {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap();
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "BackupSettings";
              // The previous render's child instance is reused when one exists, which keeps its
              // state across refreshes; otherwise a new one is created. Either way it gets a fresh
              // empty parameter map.
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new BackupSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // With no current component, the child is built standalone and is not registered
              // anywhere.
              childTemplateComponent = new BackupSettings_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("BackupSettings");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              // Registering the child under its template name is what lets the backupNow handler
              // find it with getChild.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</fieldset>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      // Progress branch: the BackupProgress child is created or reused the same way.
      // refreshContent later looks it up by name to refresh it alone.
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BackupProgress";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BackupProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new BackupProgress_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("BackupProgress");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same children as renderTemplate without writing any output. The error branch
    // builds none, and a disabled config builds none. Keep both methods' conditions identical so
    // the handlers find the children they expect.
    if (!(((DatabaseBackup_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupInProgress)) {
      if (backupException == null) {
        if ((Boolean) PrimitiveAssociationSemantics.get(dbBackupConfig, "isOn", Boolean.class, null)) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "BackupSettings";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new BackupSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Here the current component is known to be non-null, so the child is registered
            // unconditionally.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Standalone fallback, built from its parameters alone and not attached to any parent.
            childTemplateComponent = new BackupSettings_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BackupProgress";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BackupProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registered under "BackupProgress", the name refreshContent uses to find it.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new BackupProgress_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Ticker callback. It compares the state seen on the previous tick with the store's current
   * state and queues the smallest refresh that matches. When no transaction of this executor is
   * bound to the thread, it opens one for the duration of the call.
   */
  public void refreshContent() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A session is opened only when the thread has none or has one that differs from the
    // executor's. The flag records this, so only this call starts and closes it.
    if ((tran == null) || (tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
      // Example: a tick during a backup has wasBackuping and isBackuping true, so only the
      // progress child refreshes. The next tick after it finishes fetches the store's exception
      // (possibly null) and refreshes the whole panel. The tick after that has both flags false
      // and a null error, so nothing is queued.
      boolean wasBackuping = backupInProgress;
      backupException = wasBackuping ? store.getBackupException() : null;
      boolean isBackuping = store.getBackupStartTicks() > 0;
      backupInProgress = isBackuping;
      // If a backup started without this panel having a progress child, for example one started
      // from another session, the child lookup is null. The whole panel is then refreshed so that
      // the progress branch builds it.
      if (isBackuping && (BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress") != null) {
        Widget.addCommandResponseSafe((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress"),HtmlTemplate.refresh((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress")));
      } else if (wasBackuping || isBackuping || backupException != null) {
        Widget.addCommandResponseSafe(this,HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      // Inside its own transaction, the executor handles the failure and DoNothingException is
      // thrown. Otherwise runtime exceptions are rethrown as-is and checked ones are wrapped.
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
      // The transaction is closed only if this call opened it.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    Map<String, Object> rootMap;
    {
      TemplateActionController action = this.templateActionController;
      if (action != null) {
        rootMap = new StringHashMap();
      } else {
        rootMap = super.initTemplateParameters();
      }
    }
    return rootMap;
  }
}
