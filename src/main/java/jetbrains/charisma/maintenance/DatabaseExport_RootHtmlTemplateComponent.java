/*
 * Renders and drives an admin panel for making, listing and deleting database export files of the
 * persistent entity store. Entering the page reads whether a store backup is already running. A
 * hidden ticker widget then fires every 3000 ms and calls refreshContent, which polls the store,
 * records any backup error and queues refresh responses. Rendering picks one of four states from
 * backupInProgress, backupException and the backup file list, and doBuildComponentTree must pick
 * the same child components for the same state. Each action method wraps its work in the shared
 * per-request transaction executor, reusing the thread's session when it already belongs to that
 * executor.
 */
package jetbrains.charisma.maintenance;

import java.io.File;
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
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DatabaseExport_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * True while the store reports a backup start tick count above zero; set by onEnter, by
   * createBackup right after starting an async backup, and again by each refreshContent.
   */
  private boolean backupInProgress;
  /**
   * Looked up from the service locator on each page entry.
   */
  private Entity dbBackupConfig;
  /**
   * Error from the store's last backup; it is captured only on a refresh where a backup was
   * running at the previous check. While it is non-null, rendering shows the message instead of
   * the create or update links.
   */
  private Throwable backupException;

  public DatabaseExport_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DatabaseExport_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DatabaseExport_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DatabaseExport_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a given name, the template name defaults to "DatabaseExport"; parent and controller
   * are both null.
   */
  public DatabaseExport_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DatabaseExport", templateParameters);
  }

  public DatabaseExport_RootHtmlTemplateComponent() {
    super(null, null, "DatabaseExport");
  }

  /**
   * Wires four events: the ticker's tick polls backup state, the create and update links both
   * start a backup through the same method, and the deleteBackup method-call event reads the file
   * name from the "__param__name" event parameter at the time the event fires.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("myTicker")
      .getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DatabaseExport_RootHtmlTemplateComponent.this.refreshContent();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("createDatabaseBackup")
      .getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DatabaseExport_RootHtmlTemplateComponent.this.createBackup();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("updateDatabaseBackup")
      .getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DatabaseExport_RootHtmlTemplateComponent.this.createBackup();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteBackup")) {
      @Override
      public void handle() {
        DatabaseExport_RootHtmlTemplateComponent.this.deleteBackup(ControllerOperations.getEventParameter("__param__name", String.class));
      }
    });
  }

  /**
   * Every action method reads this executor field first, so it has to be set before any handler
   * runs.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Produces a title of "Database Export | " followed by the application name taken from the
   * central manager bean.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Database Export | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  /**
   * Both conditions must hold: the current user has the admin-application permission and the
   * hosted-configuration check returns true. Either one failing denies access.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()) && ConfigurationUtil.isYoutrackHosted();
  }

  /**
   * A start tick count above zero means a backup is already running, so reloading the page during
   * a backup shows the progress view. Clearing backupException drops any error left from an
   * earlier visit.
   */
  protected void onEnter() {
    backupInProgress = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getBackupStartTicks() > 0;
    backupException = null;
    dbBackupConfig = (Entity) ServiceLocator.getBean("databaseBackupConfig");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id comes from an "id" template parameter when one is given, otherwise from the
    // labeled input name of databasePanel.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("databasePanel"));
    // Set before the hidden-render shortcut, so the refresh element id is recorded even when
    // nothing is written.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("databasePanel") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // Built from the same "id" parameter and labeled name as the refresh id above, html-escaped.
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("databasePanel"))) + "\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Database Export</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("myTicker") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("myTicker"))) + "\"");
    // The interval attribute is 3000 converted to text by the type convert manager; each tick
    // raises the tick event that calls refreshContent.
    builderContext.append(" interval=\"" + HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
      .toString(Integer.valueOf(3000))) + "\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    // Four states: a running backup shows the progress child; otherwise an error shows the
    // message, an empty file list shows the create link, and any files show the update link plus
    // the file list child.
    if (!(((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupInProgress)) {
      if (backupException != null) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"error-message\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(backupException.getLocalizedMessage()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      } else if (Sequence.fromIterable(((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isEmpty()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("createDatabaseBackup") + "\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createDatabaseBackup"))) + "\"");
        builderContext.append(" href=\"javascript:void(0)\">Create database export file</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("updateDatabaseBackup") + "\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateDatabaseBackup"))) + "\"");
        builderContext.append(" href=\"javascript:void(0)\">Update database export file</a>");
        builderContext.appendNewLine();
        // The list child gets a fresh backupFiles entry on each render, and deleteBackup later
        // replaces that same entry before refreshing.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("backupFiles", ((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups());
        TemplateComponent currentTemplateComponent;
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "bfl";
          // Reusing the child from the previous build keeps its state; only its parameters are
          // replaced.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new jetbrains.charisma.maintenance.BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is built standalone and is never attached to a
          // parent.
          childTemplateComponent = new jetbrains.charisma.maintenance.BackupFileList_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("bfl");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    } else {
      builderContext.appendIndent();
      // The progress child takes no parameters, but an empty map is still passed.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent;
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BackupProgress";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new jetbrains.charisma.maintenance.BackupProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new jetbrains.charisma.maintenance.BackupProgress_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("BackupProgress");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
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

  /**
   * Builds the child tree without writing output and must mirror renderTemplate's choice of
   * branch. refreshContent looks up the child named "BackupProgress" and deleteBackup the child
   * named "bfl", so a missing child here breaks those calls. The error state and the empty-list
   * state add no child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupInProgress)) {
      if (backupException == null && !(Sequence.fromIterable(((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isEmpty())) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("backupFiles", ((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups());
        TemplateComponent currentTemplateComponent;
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "bfl";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new jetbrains.charisma.maintenance.BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new jetbrains.charisma.maintenance.BackupFileList_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent;
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BackupProgress";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.maintenance.BackupProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.charisma.maintenance.BackupProgress_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * On failure inside a session this method opened, the exception goes to the executor's handler
   * and surfaces as DoNothingException. Inside an existing session, a RuntimeException is rethrown
   * unchanged and any other Throwable is wrapped in a RuntimeException.
   */
  Iterable<File> getBackups() {
    // reuse the thread's session if it belongs to this executor, otherwise open one for this call
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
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
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Starts an asynchronous store backup only when the disk space check passes; otherwise it queues
   * an error message and leaves backupInProgress unchanged. refreshContent runs in both cases.
   * After a start it sees wasBackuping as true, so it always queues at least one refresh.
   */
  private void createBackup() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      if (CharismaLicenseChecker.isEnoughDiskSpace()) {
        ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).asyncBackup();
        // Set right away so the following refreshContent treats this as a running backup before
        // the tick count has been polled.
        backupInProgress = true;
      } else {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Not enough disk space to make backup."));
      }
      refreshContent();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Polls the store on each tick. Worked trace: while a backup runs and the progress child exists,
   * only that child is refreshed. On the first tick after the start tick count drops to 0 with no
   * error, older files are pruned and the whole panel refreshes. When nothing was or is running
   * and no error is held, no response is queued.
   */
  public void refreshContent() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
      boolean wasBackuping = backupInProgress;
      // The store's error is read only when a backup was running at the last check. On the next
      // idle tick the field resets to null, and that tick queues no refresh by itself.
      backupException = wasBackuping ? store.getBackupException() : null;
      boolean isBackuping = store.getBackupStartTicks() > 0;
      backupInProgress = isBackuping;
      // If a backup is running but the progress child is absent, as right after createBackup from
      // the link view, control falls to the next branch and the whole panel refreshes so the child
      // gets built.
      if (isBackuping && getChildrenTemplateComponents(this).get("BackupProgress") != null) {
        Widget.addCommandResponseSafe(((BackupProgress_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("BackupProgress")), HtmlTemplate.refresh(((BackupProgress_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("BackupProgress"))));
      } else if (wasBackuping || isBackuping || backupException != null) {
        // This prunes backup files down to the last one. It runs only on the refresh where a
        // backup has just finished without an error.
        if (wasBackuping && !isBackuping && backupException == null) {
          BackupUtil.deleteBackupsExceptingLast();
        }
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Deletes the named file through BackupUtil. On success it queues an info message, replaces the
   * list child's backupFiles with a freshly fetched list, and refreshes the whole panel. When
   * BackupUtil reports false, it only queues an error message. The list child is looked up by the
   * name "bfl", which the build adds only in the state that has backup files.
   */
  public void deleteBackup(String name) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      if (BackupUtil.deleteBackup(name)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "Successfully deleted backup file: " + name));
        ((BackupFileList_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("bfl")).getTemplateParameters()
          .put("backupFiles", getBackups());
        // A full refresh rerenders the panel, so deleting the last file replaces the list with the
        // create link.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      } else {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, "Can't delete backup file: " + name));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * With an action controller present, the component starts from a new empty parameter map;
   * otherwise the superclass supplies the parameters.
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
