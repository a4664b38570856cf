/*
 * Renders the admin panel for connecting to a JIRA server and importing a JIRA project, and polls
 * an asynchronous import until it finishes. onEnter loads the settings entity and the async
 * processor from the service locator, resets the issue-type filter and checks import status,
 * starting a one-second ticker if an import is running. Each tick rechecks the status, stops the
 * ticker once the import ends, and refreshes the child content with the current isImporting flag.
 * The import button turns the selected JIRA project into a key, then either checks the license
 * limit for a new project or asks the browser to confirm re-importing an existing one, before
 * building JiraImportSettings and starting the job. The private helpers share one transaction
 * pattern: they open their own session only when the thread has none, or has one other than the
 * executor's.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.admin.JiraImportSettings;
import jetbrains.charisma.admin.JiraSoapImportJob;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JiraIntegration_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Issue types the user has unchecked in the import form; reset to an empty set on every onEnter
   * and handed to the import settings in startImport.
   */
  private Set<String> restrictedIssueTypes;
  /**
   * Settings entity from the service locator; startImport reads the URL, login and password from
   * it, and the save handler writes the password.
   */
  private Entity jis;
  /**
   * Cached result of jiraProcessor.isImporting(), refreshed by checkImportStatus and passed to the
   * child content as its isImporting template parameter.
   */
  private boolean isImporting;
  private JiraSoapAsyncProcessor jiraProcessor;
  /**
   * Empty string while an import runs, otherwise whatever error the processor last reported,
   * possibly null.
   */
  private String errorMessage;

  public JiraIntegration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraIntegration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JiraIntegration_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraIntegration_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the component uses the default template name "JiraIntegration".
   */
  public JiraIntegration_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraIntegration", templateParameters);
  }

  public JiraIntegration_RootHtmlTemplateComponent() {
    super(null, null, "JiraIntegration");
  }

  @Override
  protected void initEventHandlers() {
    // Ticker handler fired on every tick: it re-reads the processor state, stops ticking once the
    // import has ended, and pushes the new flag into the child content before refreshing it.
    addEventHandler(new TemplateEventHandler(getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkImportStatus();
        // The timer is stopped before the final refresh, so the last tick still redraws the
        // content with isImporting false.
        if (!isImporting) {
          stopTimer();
        }
        ((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent")).getTemplateParameters().put("isImporting", isImporting);
        Widget.addCommandResponseSafe(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent")), HtmlTemplate.refresh(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))));
      }
    }));
    // Save handler: the stored password is overwritten only when the password field is non-empty,
    // so leaving it blank keeps the existing password.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraServerSettings").getWidget("saveJiraSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (StringUtils.isNotEmpty(ControllerOperations.getLabeledInputValue(((JiraServerSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraServerSettings")).getWidget(ParameterUtil.getParameterString("jiraPassword")).getWidgetId(), String.class))) {
          PrimitiveAssociationSemantics.set(jis, "jiraPassword", ControllerOperations.getLabeledInputValue(((JiraServerSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraServerSettings")).getWidget(ParameterUtil.getParameterString("jiraPassword")).getWidgetId(), String.class), String.class);
        }
        // The intermediate commit makes the entity changes persistent within the current request
        // before the whole panel is redrawn.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(JiraIntegration_RootHtmlTemplateComponent.this));
      }
    }));
    // The enable checkbox handler writes nothing itself; it only commits the current session and
    // redraws the panel.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraServerSettings").getWidget("enableJiraIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(JiraIntegration_RootHtmlTemplateComponent.this));
      }
    }));
    // Parameter 0 is the issue type name of the clicked checkbox. A checked box removes the type
    // from the restricted set and an unchecked box adds it. For example, unchecking "Bug" adds
    // "Bug" and checking it again removes it, and set semantics ignore repeats.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraImportProject").getWidget("issueType").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("issueType", HtmlComponentUtil.getParameter(0, String.class))).getWidgetId(), Boolean.class)) {
          SetSequence.fromSet(restrictedIssueTypes).removeElement(HtmlComponentUtil.getParameter(0, String.class));
        } else {
          SetSequence.fromSet(restrictedIssueTypes).addElement(HtmlComponentUtil.getParameter(0, String.class));
        }

      }
    }));
    // Import click: a missing local project means a new one must be created, which is limited by
    // the license; an existing project needs browser confirmation before importing.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraImportProject").getWidget("importProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String projectKey = getProjectKey();
        Entity project = ProjectImpl.findProject(projectKey);
        if (EntityOperations.equals(project, null)) {
          // A new project is refused when the licensed count is not above the current count. With
          // a limit of 10, ten existing projects give the error, while nine start the import.
          if (CharismaLicenseChecker.getProjectCount() <= QueryOperations.getSize(QueryOperations.queryGetAll("Project"))) {
            Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(JiraIntegration_RootHtmlTemplateComponent.this, "Can't create project due to license restrictions"));
          } else {
            startImport();
          }
        } else {
          // For an existing project the response is a JavaScript eval that shows a confirm dialog;
          // on OK it calls the methodCall_startImport event handled below, and on Cancel nothing
          // happens.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"Project already exists. Import new and changed issues?\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              // The event path is emitted as an escaped JavaScript string literal so it can sit
              // inside the generated callMethod call.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_startImport")));
              builderContext.append("\", {});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, JiraIntegration_RootHtmlTemplateComponent.this)));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Second closure given to the handler: it yields whether the current user holds
      // CREATE_PROJECT permission.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident());
      }
    }));
    // Target of the confirm dialog: it starts the import directly, with no license check, because
    // this path is reached only for a project that already exists.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_startImport")) {
      @Override
      public void handle() {
        startImport();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Per-request executor used by the prolog/start/epilog sequence in every private helper.
    executor = new PerRequestTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {

    // The page title joins a fixed label with the application name from the centralManager bean.
    MapSequence.fromMap(templateParameters).put("title", "JIRA Integration Settings | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Entering the page requires ADMIN_APP permission for the current user.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    // Both collaborators come from the service locator on each entry, so the fields are null until
    // onEnter has run, and every helper that uses them depends on that order.
    jis = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
    jiraProcessor = (JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor");
    // A fresh set on each entry discards issue-type choices made during an earlier visit.
    restrictedIssueTypes = SetSequence.fromSet(new HashSet<String>());
    // The status must be read first, because the branch below chooses between starting the ticker
    // and clearing a leftover error.
    checkImportStatus();
    if (isImporting) {
      startTimer();
    } else if (StringUtils.isNotEmpty(errorMessage)) {
      jiraProcessor.setErrorMessage(null);
    }
  }

  /**
   * Emits the outer panel with a hidden ticker span and the nested content component; the content
   * child is reused from the previous build when one exists, and it always gets a fresh parameter
   * map.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegration"));
    // Registering the id lets a refresh of this component replace exactly this outer div.
    setRefreshElementId(id);
    // When the framework renders the component hidden, the full markup is skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">JIRA Integration</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    // The span is never visible; it exists only as the source of tick events for the ticker
    // widget.
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    // The content child receives isImporting only as a template parameter; the tick handler later
    // overwrites that entry directly.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("isImporting", isImporting);
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "JiraIntegrationContent";
      // Reusing the old child instance keeps its state between renders; only its parameters are
      // replaced.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Outside a component context a standalone child is created and then given the parameters.
      childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("JiraIntegrationContent");
    TemplateComponent currentParentComponent = builderContext.getCurrentTemplateComponent();
    if (currentParentComponent != null) {
      // Registering the child under its template name is what lets the event handlers look it up
      // as "JiraIntegrationContent".
      currentParentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup inline here, inside the inner panel-content div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The four closing tags unwind the divs opened above, innermost first, each with the indent
    // decreased before it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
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
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("isImporting", isImporting);

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "JiraIntegrationContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Here the parameters go through the constructor instead of a later setTemplateParameters
      // call.
      childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Copies the processor state into isImporting and errorMessage and queues a visible error
   * message when the processor reports one.
   */
  private void checkImportStatus() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere = false;
    // A new transaction is opened only when the thread has no session or one that belongs to a
    // different executor; startedHere then controls start, exception handling and epilog.
    if ((txSession == null) || (txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      startedHere = true;
    }
    try {
      if (startedHere) txExecutor.start();

      isImporting = jiraProcessor.isImporting();
      // While an import runs the error is forced to an empty string, so no message is shown until
      // the import has ended.
      errorMessage = isImporting ? "" : jiraProcessor.getErrorMessage();
      if (StringUtils.isNotEmpty(errorMessage)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, errorMessage));
      }

    } catch (Throwable ex) {
      // In a transaction it opened itself, the executor handles the failure and DoNothingException
      // ends the request quietly; otherwise the error is rethrown unchecked for the outer
      // transaction to handle.
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // The session is closed only by the helper that opened it, leaving any outer transaction
      // open.
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Reads the selected JIRA project label and returns the text between its last '(' and its final
   * character. For example, "My Project (MP)" has '(' at index 11, so substring(12, 14) gives
   * "MP".
   */
  private String getProjectKey() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere = false;
    if ((txSession == null) || (txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      startedHere = true;
    }
    try {
      if (startedHere) txExecutor.start();

      String value = ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("selectJiraProject")).getWidgetId(), String.class);
      // Returns null for an empty selection or a single character.
      if (StringUtils.isEmpty(value) || value.length() < 2) {
        return null;
      }
      // When there is no '(' the start index becomes 0, so only the last character is dropped, and
      // "ABC" gives "AB".
      return value.substring(value.lastIndexOf('(') + 1, value.length() - 1);

    } catch (Throwable ex) {
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  private void startTimer() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere = false;
    if ((txSession == null) || (txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      startedHere = true;
    }
    try {
      if (startedHere) txExecutor.start();

      // Starts the ticker with a 1000 ms interval and refreshes the content so it shows the import
      // state straight away.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("ticker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("ticker")).getWidgetId(), 1000));
      Widget.addCommandResponseSafe(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent")), HtmlTemplate.refresh(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))));

    } catch (Throwable ex) {
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  private void stopTimer() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere = false;
    if ((txSession == null) || (txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      startedHere = true;
    }
    try {
      if (startedHere) txExecutor.start();

      // Stops the ticker; this is called from the tick handler once the processor reports no
      // import running.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("ticker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("ticker")).getWidgetId()));

    } catch (Throwable ex) {
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds the import settings from the stored connection fields, the selected project key, the
   * restricted issue types and three form inputs, then creates the import job and starts polling.
   */
  private void startImport() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedHere = false;
    if ((txSession == null) || (txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      startedHere = true;
    }
    try {
      if (startedHere) txExecutor.start();

      JiraImportSettings importSettings = new JiraImportSettings();
      importSettings.setJiraUri((String) PrimitiveAssociationSemantics.get(jis, "jiraUrl", String.class, null));
      importSettings.setUserName((String) PrimitiveAssociationSemantics.get(jis, "jiraLogin", String.class, null));
      importSettings.setPassword((String) PrimitiveAssociationSemantics.get(jis, "jiraPassword", String.class, null));
      // getProjectKey runs inside this transaction, so it joins this session and does not open its
      // own.
      importSettings.setProjectKey(getProjectKey());
      importSettings.setRestrictedIssueTypes(restrictedIssueTypes);
      importSettings.setImportSecurity(ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("importSecurity")).getWidgetId(), Boolean.class));
      importSettings.setComponentsAsTags(ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("importComponentsAsTags")).getWidgetId(), Boolean.class));
      // The issue id text is trimmed before it is stored; an empty field stays empty or null
      // rather than being rejected here.
      importSettings.setIssueId(StringUtils.trim(ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("issueIdText")).getWidgetId(), String.class)));
      // Only the job's constructor is called; this method keeps no reference to the instance.
      new JiraSoapImportJob(importSettings);

      // The ticker is started after the job is created, so later ticks poll the processor until it
      // reports no import.
      startTimer();

    } catch (Throwable ex) {
      if (startedHere) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (startedHere) {
        txExecutor.epilog(txSession);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Components driven directly by an action controller start with an empty parameter map; all
    // others take the superclass defaults.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
