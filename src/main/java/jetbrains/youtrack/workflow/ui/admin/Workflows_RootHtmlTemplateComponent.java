/*
 * Builds the workflow admin page: a titled panel holding a note child, a "Restore Default
 * Workflows" link, an "Import Workflow" link, a workflow list child keyed "wfc" and an import
 * dialog child keyed "uwd". Only users with the ADMIN_APP or CREATE_PROJECT permission get access.
 * Between onEnter and onDestroy, a listener on "Workflow" entities asks for a refresh of "wfc"
 * whenever one is added, updated or removed. Restoring the default workflows, and the import
 * dialog's submit callback, refresh "wfc" in the same way. renderTemplate and doBuildComponentTree
 * create or reuse the same three children under the same keys, and the handlers look the children
 * up by those keys.
 */
package jetbrains.youtrack.workflow.ui.admin;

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
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.ext.SuppliedWorkflows;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Workflows_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Null until onEnter creates it; onDestroy passes this same instance to removeListener, so the
   * listener that was registered is the one unregistered.
   */
  private IEntityListener listener;

  public Workflows_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Workflows_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Workflows_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Workflows_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when there is neither a controller nor a parent; the template name is fixed to
   * "Workflows".
   */
  public Workflows_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Workflows", templateParameters);
  }

  public Workflows_RootHtmlTemplateComponent() {
    super(null, null, "Workflows");
  }

  @Override
  protected void initEventHandlers() {
    // Clicking the "uploadWorkflow" link opens the dialog child registered under "uwd" and passes
    // null to showDlg; the cast and get only work after rendering or tree building has added that
    // child.
    addEventHandler(new TemplateEventHandler(getWidget("uploadWorkflow").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ((ImportWorkflowDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Workflows_RootHtmlTemplateComponent.this).get("uwd")).showDlg(null);
      }
    }));
    // Requests for the event path "methodCall_restoreWorkflows" are routed to restoreWorkflows.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_restoreWorkflows")) {
      @Override
      public void handle() {
        restoreWorkflows();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // restoreWorkflows and createOnWorkflowImported open their own transaction through this
    // executor when the thread has no session, or has one that differs from the executor's.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The tab title joins a fixed word with the configured application name; for an application
    // named "Tracker" it becomes "Workflow | Tracker".
    MapSequence.fromMap(templateParameters).put("title", "Workflow" + " | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Checks the current user's ADMIN_APP permission first; the CREATE_PROJECT check runs only
    // when that one fails, and either permission alone grants access.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()) || ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    // Captured so the anonymous listener's callbacks can look up this component's children.
    final Workflows_RootHtmlTemplateComponent it = this;
    // All three callbacks do the same thing: they queue a refresh of the "wfc" child, whatever
    // entity changed, so any add, update or remove of a Workflow redraws the whole list. The
    // listener is registered for the "Workflow" type right after it is built.
    listener = new EntityAdapter<Entity>() {
      @Override
      public void addedAsync(Entity added) {
        Widget.addCommandResponseSafe(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(it).get("wfc")), HtmlTemplate.refresh(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(it).get("wfc"))));
      }

      @Override
      public void updatedAsync(Entity old, Entity cur) {
        Widget.addCommandResponseSafe(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(it).get("wfc")), HtmlTemplate.refresh(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(it).get("wfc"))));
      }

      @Override
      public void removedAsync(Entity removed) {
        Widget.addCommandResponseSafe(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(it).get("wfc")), HtmlTemplate.refresh(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(it).get("wfc"))));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Workflow", listener);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removing the listener throws.
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Workflow", listener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // tag : div
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workflowsPanel"));
    // The refresh target is the panel div's id, so a refresh of this component redraws the whole
    // panel. It is recorded before the hidden check, so it is set on both paths.
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, the method returns and no panel markup is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("workflowsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id from checkId is HTML-escaped before it is placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workflowsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The two increaseIndent calls, here and after the content div opens, are matched by the two
    // decreaseIndent calls at the end, which leave the indent level as it was before the panel.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Workflows</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // tag : component
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // A child from the previous build is reused by name if one exists and only gets fresh
    // parameters; otherwise a new one is created under this parent. When there is no current
    // component, a parentless instance is made and is not registered anywhere.
    if (currentTemplateComponent != null) {
      String childTemplateName = "WorkflowNote";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new WorkflowNote_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is what getRefPath-based "cn" attributes and lookups resolve to inside the
    // child.
    childTemplateComponent.setRefName("WorkflowNote");
    {
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        // Registering under the template name puts the child in getChildrenTemplateComponents; the
        // event handlers and refresh calls look children up there by key.
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    // Renders the child's markup inline at the current position in the builder.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    // tag : a
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restore"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restore"))));
    builderContext.append("\"");
    // A javascript:void(0) href keeps the link from navigating, so a click only raises the widget
    // event.
    builderContext.append(" href=\"javascript:void(0)\">");

    // tag : text
    builderContext.append("Restore Default Workflows");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // tag : span
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"lightText\"");
    builderContext.append(">");

    // tag : text
    builderContext.append(" | ");
    builderContext.append("</span>");
    builderContext.appendNewLine();

    // tag : a
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadWorkflow"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadWorkflow"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip text is HTML-escaped like any other attribute value.
    builderContext.append(HtmlStringUtil.html("Import workflow distributive"));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");

    // tag : text
    builderContext.append("Import Workflow");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // tag : component
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "wfc";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        // Created with the name "wfc", so getTemplateName returns "wfc", which is the key that the
        // listener, restoreWorkflows and the onSubmit callback later use to find it.
        childTemplateComponent2 = new WorkflowContainer_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new WorkflowContainer_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("wfc");
    {
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent4 != null) {
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);

    // tag : component
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    // The dialog child receives, under "onSubmit", a callback that refreshes "wfc". The cast
    // assumes the current component on the builder is this page component.
    childTemplateParameters3.put("onSubmit", ((Workflows_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnWorkflowImported());
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent5 != null) {
      String childTemplateName = "uwd";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new ImportWorkflowDialog_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new ImportWorkflowDialog_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("uwd");
    {
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent6 != null) {
        currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
    }
    new AbstractWrapper(childTemplateComponent3) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Closes the content div, then the panel div, each after dropping one indent level.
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
   * Builds the same three children as renderTemplate, under the same names, without writing any
   * HTML. Here a child is registered in the same branch that creates or reuses it, and without a
   * current component the parameter-taking constructors are used.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // tag : component
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "WorkflowNote";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // tag : component
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent childTemplateComponent2;
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "wfc";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new WorkflowContainer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new WorkflowContainer_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);

    // tag : component
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    // Builds the same "onSubmit" callback as during rendering, so a tree rebuilt without rendering
    // still gives the dialog its refresh hook.
    childTemplateParameters3.put("onSubmit", ((Workflows_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnWorkflowImported());
    TemplateComponent childTemplateComponent3;
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "uwd";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new ImportWorkflowDialog_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new ImportWorkflowDialog_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
  }

  /**
   * Runs inside the thread's session when that is the executor's own session. Otherwise it opens a
   * transaction with prolog and start, and closes it with epilog in the finally block.
   */
  public void restoreWorkflows() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession;
    boolean useExecutor;
    {
      transactionSession = transactionExecutor.getThreadSession();
      if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
        useExecutor = false;
      } else {
        transactionSession = transactionExecutor.prolog();
        useExecutor = true;
      }
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Installs the supplied workflows with the flag true, inside whichever transaction was
      // chosen above.
      SuppliedWorkflows.install(true);
      // Redrawn in this answer, as after an import; the Workflow listener's refresh runs on the
      // events thread and reaches the page only with its next request.
      Widget.addCommandResponseSafe(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wfc")), HtmlTemplate.refresh(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wfc"))));
    } catch (Throwable ex) {
      // In its own transaction, the error goes to the executor's handleException and a
      // DoNothingException is thrown. Inside an outer session, runtime exceptions are rethrown as
      // they are and checked ones are wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * The transaction only covers building the closure. The closure runs later, when the dialog
   * calls it, after epilog has already run here.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> createOnWorkflowImported() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession;
    boolean useExecutor;
    {
      transactionSession = transactionExecutor.getThreadSession();
      if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
        useExecutor = false;
      } else {
        transactionSession = transactionExecutor.prolog();
        useExecutor = true;
      }
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity workflow) {
          // The "wfc" child is looked up each time the callback runs, so it refreshes whatever
          // child is registered under that key at that moment.
          Widget.addCommandResponseSafe(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Workflows_RootHtmlTemplateComponent.this).get("wfc")), HtmlTemplate.refresh(((WorkflowContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Workflows_RootHtmlTemplateComponent.this).get("wfc"))));
        }
      }
      ;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    // With a controller, the parameters start as an empty map rather than whatever the superclass
    // would supply.
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
