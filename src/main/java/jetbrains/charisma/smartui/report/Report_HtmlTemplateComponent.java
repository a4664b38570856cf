/*
 * Renders one issue report as a wrapping div whose content is one of five child templates (ready,
 * calculating, collapsed, toobig, exception), chosen by the cached state field. The before-render
 * handler derives that state from the report entity's "collapsed" and "tooBig" flags and from the
 * calculator obtained through IssueReportImpl. renderTemplate and doBuildComponentTree read the
 * state and calculator fields to pick and wire the same child. Click handlers on the child widgets
 * toggle the collapsed flag, reset the report or open the parent's dialog. saveAndRefresh, delete
 * and calculationTick share one transaction wrapper around the executor, and calculationTick moves
 * the state out of CALCULATING once the calculator finishes.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueReportImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Several handlers and saveAndRefresh cast the parent to IssueReports_HtmlTemplateComponent, so
 * this component only works when nested under that parent.
 */
public class Report_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Cached between requests. The before-render handler recomputes it only when it is not already
   * READY, TOO_BIG or EXCEPTION. Setting it to UNDEFINED forces a fresh evaluation that also
   * ignores the stored tooBig flag. It starts as null, which counts as "not UNDEFINED", so the
   * first render does honour tooBig.
   */
  private ReportState state;
  /**
   * Set by the before-render handler from IssueReportImpl.getCalculator and passed to the ready,
   * calculating and exception children. It stays null until that branch first runs, and
   * calculationTick treats null as "not calculating".
   */
  private ReportCalculator calculator;
  /**
   * Each constructor forwards to TemplateComponent. Missing controller or parent arguments become
   * null, and the parameterless forms use the template name "Report".
   */
  public Report_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Report_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Report_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Report_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Report_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Report", templateParameters);
  }

  public Report_HtmlTemplateComponent() {
    super(null, null, "Report");
  }

  /**
   * Event names are built from a child ref name plus a widget name. The ref names ("ready",
   * "toobig", "exception", "collapsed") must match those set in renderTemplate, or clicks would
   * not reach these handlers.
   */
  protected void initEventHandlers() {
    // The edit button in the ready, toobig and exception children opens the parent's dialog for
    // the current report entity. The same handler is registered once per child.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Report_HtmlTemplateComponent.this, "ready").getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).showDlg((Entity) getTemplateParameters().get("report"));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Report_HtmlTemplateComponent.this, "toobig").getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).showDlg((Entity) getTemplateParameters().get("report"));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Report_HtmlTemplateComponent.this, "exception").getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).showDlg((Entity) getTemplateParameters().get("report"));
      }
    }));
    // Recalculate clears the report's stored results via reset. saveAndRefresh then sets the state
    // to UNDEFINED, so the next render asks the calculator again instead of reusing READY.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Report_HtmlTemplateComponent.this, "ready").getWidget("recalculate").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueReportImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("report"), "IssueReport")).reset((Entity) getTemplateParameters().get("report"));
        saveAndRefresh();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Report_HtmlTemplateComponent.this, "ready").getWidget("collapse").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The flag is committed with intermediateCommit before the refresh, so the re-render in
        // the same request reads the new value from the store.
        PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("report"), "collapsed", true, Boolean.class);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // UNDEFINED makes the before-render handler re-evaluate and land on COLLAPSED. Only this
        // component is refreshed, and no calculation tick is started for a collapsed report.
        state = ReportState.UNDEFINED;
        Widget.addCommandResponseSafe(Report_HtmlTemplateComponent.this, HtmlTemplate.refresh(Report_HtmlTemplateComponent.this));
      }
    }));
    // Expanding clears the flag and goes through saveAndRefresh rather than a plain refresh. That
    // also restarts the parent's "calculateReports" tick, so a report that still needs computing
    // gets polled.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Report_HtmlTemplateComponent.this, "collapsed").getWidget("expand").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("report"), "collapsed", false, Boolean.class);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        saveAndRefresh();
      }
    }));
    // Example trace: the state is READY from an earlier request and the report still exists, so
    // nothing changes and no calculator is fetched. After the collapse handler sets UNDEFINED and
    // the flag is true, the state becomes COLLAPSED. After expand, the flag is false, and the
    // UNDEFINED state skips tooBig, so the calculator's own state decides.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // A removed report (delete() puts null into the parameter) gives DELETED. No rendering
        // branch matches DELETED, so only the empty wrapper div is written.
        if (EntityOperations.equals((Entity) getTemplateParameters().get("report"), null)) {
          state = ReportState.DELETED;
        } else if (state != ReportState.READY && state != ReportState.TOO_BIG && state != ReportState.EXCEPTION) {
          Entity report = (Entity) getTemplateParameters().get("report");
          if ((Boolean) PrimitiveAssociationSemantics.get(report, "collapsed", Boolean.class, null)) {
            state = ReportState.COLLAPSED;
          } else if (state != ReportState.UNDEFINED && (Boolean) PrimitiveAssociationSemantics.get(report, "tooBig", Boolean.class, null)) {
            state = ReportState.TOO_BIG;
          } else {
            // Any calculator state other than READY, TOO_BIG or EXCEPTION maps to CALCULATING. A
            // later calculationTick resolves it once the calculator leaves its CALCULATING state.
            calculator = ((IssueReportImpl) DnqUtils.getPersistentClassInstance(report, "IssueReport")).getCalculator(report);
            switch (calculator.getState()) {
              case READY:
                state = ReportState.READY;
                break;
              case TOO_BIG:
                state = ReportState.TOO_BIG;
                break;
              case EXCEPTION:
                state = ReportState.EXCEPTION;
                break;
              default:
                state = ReportState.CALCULATING;
            }
          }
        }
      }
    };
    // Server-side call "delete" from the template is routed to delete(), which runs inside the
    // shared transaction wrapper.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        Report_HtmlTemplateComponent.this.delete();
      }
    });
  }

  /**
   * saveAndRefresh, delete and calculationTick read this executor. They either join the thread's
   * session when it is the executor's session, or open their own through prolog/epilog.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Only fills in a missing value. An isDraft passed in by the caller, including false, is left as
   * given, so later reads see false rather than null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("isDraft") == null) {
      getTemplateParameters().put("isDraft", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" request parameter, falling back to the full labeled input
    // name of "report". It is registered as the refresh element, so HtmlTemplate.refresh(this)
    // replaces this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("report"));
    setRefreshElementId(id);
    // When the component is rendered hidden, nothing else is written, including the wrapping div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's ref path.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("report"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before being written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("report"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Exactly one child is rendered per state. DELETED, UNDEFINED or a null state fall through
    // every branch and leave the div empty.
    if (state == ReportState.READY) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The ready, calculating and exception children receive both the report and the calculator.
      // The collapsed and toobig children receive only the report.
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      childTemplateParameters.put("calculator", calculator);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ready";
        // The child from the previous render with the same name is reused and only gets fresh
        // parameters, so its component instance survives re-rendering. A new one is created only
        // when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReportReady_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component (rendering outside a tree), a fresh child is created and its
        // parameters are set afterwards.
        childTemplateComponent = new ReportReady_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name ties the child to the "ready" event names registered in initEventHandlers.
      childTemplateComponent.setRefName("ready");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        // Registering the child under its template name lets later lookups such as
        // getChildrenTemplateComponents find it.
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else if (state == ReportState.CALCULATING) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      childTemplateParameters.put("calculator", calculator);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "calculating";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReportCalculating_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReportCalculating_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // calculationTick looks this child up by the name "calculating" to refresh just the progress
      // part while the calculation runs.
      childTemplateComponent.setRefName("calculating");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else if (state == ReportState.COLLAPSED) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "collapsed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          // The collapsed child hosts the "expand" widget whose click clears the flag.
          childTemplateComponent = new ReportCollapsed_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReportCollapsed_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("collapsed");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else if (state == ReportState.TOO_BIG) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "toobig";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          // The toobig child hosts an "edit" widget that opens the parent's dialog.
          childTemplateComponent = new ReportTooBig_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReportTooBig_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("toobig");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else if (state == ReportState.EXCEPTION) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      childTemplateParameters.put("calculator", calculator);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "exception";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          // The EXCEPTION state is shown by ReportBroken_HtmlTemplateComponent under the name
          // "exception", which matches the ref name used by its edit handler.
          childTemplateComponent = new ReportBroken_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReportBroken_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("exception");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child as renderTemplate for the current state but writes no HTML. The
   * component tree then matches what would be rendered, so events for the child can be routed.
   * Unlike renderTemplate it sets no ref name, and without a current component it uses the
   * parameter-map constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (state == ReportState.READY) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      childTemplateParameters.put("calculator", calculator);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ready";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportReady_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportReady_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    } else if (state == ReportState.CALCULATING) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      childTemplateParameters.put("calculator", calculator);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "calculating";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportCalculating_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportCalculating_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    } else if (state == ReportState.COLLAPSED) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "collapsed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportCollapsed_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportCollapsed_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    } else if (state == ReportState.TOO_BIG) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "toobig";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportTooBig_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportTooBig_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    } else if (state == ReportState.EXCEPTION) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      childTemplateParameters.put("calculator", calculator);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "exception";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportBroken_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportBroken_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Used by the recalculate and expand handlers. It sets the state to UNDEFINED, starts the
   * parent's "calculateReports" tick widget with 1000 as its interval argument, and queues a
   * refresh of this component.
   */
  public void saveAndRefresh() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // The existing session is joined only when the thread session is the executor's own session.
    // Otherwise prolog opens one, and start and epilog bracket the work.
    if ((transientSession == null) || (transientSession != transactionExecutor.getSession())) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      state = ReportState.UNDEFINED;
      // The tick widget is looked up on the parent through the name held in the "calculateReports"
      // request parameter.
      Widget.addCommandResponseSafe(((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).getWidget(ParameterUtil.getParameterString("calculateReports")), HtmlTickComponent.start(((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).getWidget(ParameterUtil.getParameterString("calculateReports")).getWidgetId(), 1000));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Removes the report entity and clears the "report" parameter so the next before-render sets
   * DELETED. The removal is committed before checking whether the current user still has any
   * reports.
   */
  public void delete() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if ((transientSession == null) || (transientSession != transactionExecutor.getSession())) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      EntityOperations.remove((Entity) getTemplateParameters().get("report"));
      getTemplateParameters().put("report", null);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // When the user's last report is gone, the whole parent is refreshed. Otherwise only this
      // div is refreshed, which renders empty because the state is DELETED.
      if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueReport", AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "reports")))) {
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      } else {
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Returns false only while the calculator reports CALCULATING, refreshing the calculating child
   * when it is shown. Every other path returns true after settling the state and, unless
   * collapsed, refreshing this component.
   */
  public boolean calculationTick() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if ((transientSession == null) || (transientSession != transactionExecutor.getSession())) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      ReportCalculator calc = calculator;
      // Without a calculator yet, a stored tooBig flag goes straight to TOO_BIG, unless an
      // explicit refresh set UNDEFINED.
      if (state != ReportState.UNDEFINED && calc == null && (Boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("report"), "tooBig", Boolean.class, null)) {
        state = ReportState.TOO_BIG;
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        return true;
      }
      // Reached when there is no calculator, or its calculation has finished. A collapsed report
      // is left unrefreshed but still returns true.
      if (calc == null || calc.getState() != jetbrains.charisma.smartui.report.ReportCalculatorState.CALCULATING) {
        if (state != ReportState.COLLAPSED) {
          // With a null calculator, the state is kept as is and the component is only refreshed.
          if (calc != null) {
            jetbrains.charisma.smartui.report.ReportCalculatorState calcState = calc.getState();
            if (calcState == jetbrains.charisma.smartui.report.ReportCalculatorState.TOO_BIG) {
              state = ReportState.TOO_BIG;
            } else if (calcState == jetbrains.charisma.smartui.report.ReportCalculatorState.EXCEPTION) {
              state = ReportState.EXCEPTION;
            } else {
              // Every finished calculator state other than TOO_BIG and EXCEPTION maps to READY.
              // For example, an EXCEPTION calculator gives EXCEPTION, a refresh and a return of
              // true.
              state = ReportState.READY;
            }
          }
          Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        }
        return true;
      } else {
        // While calculating, only the "calculating" child is refreshed, and only when that child
        // is the one currently shown.
        if (state == ReportState.CALCULATING) {
          Widget.addCommandResponseSafe((ReportCalculating_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("calculating"), HtmlTemplate.refresh((ReportCalculating_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("calculating")));
        }
        return false;
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
}
