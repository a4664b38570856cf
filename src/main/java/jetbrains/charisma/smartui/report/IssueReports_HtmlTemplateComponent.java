/*
 * Renders the current user's issue reports as a container div. The div holds a hidden tick span
 * and then either a no-reports hint or an edit dialog followed by one Report child per report.
 * Before each render, a handler loads the user's reports, decides whether the tick span should
 * carry an interval, and stores a list sorted by the updated property. renderTemplate and
 * doBuildComponentTree then make the same child choice from that shared field. On each tick, every
 * Report child is asked to advance its calculation, and the widget is stopped once no child's
 * calculationTick returns false. show and showDlg run their work inside the executor's
 * transaction, opening one only when the thread has no matching session.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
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
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("all")
public class IssueReports_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Null until beforeRenderHandler runs. That handler first assigns the raw association and then
   * replaces it with a sorted list. Rendering, the component tree, the tick handler and show all
   * read the list from the last render.
   */
  private Iterable<Entity> reports;
  /**
   * True only when the 'loaded' parameter is true and at least one report still matches the
   * pending query. It decides whether the tick span gets an interval attribute.
   */
  private boolean startTicker;

  /**
   * Each constructor passes through to TemplateComponent. Those without a template name use
   * "IssueReports", and those without a controller or parent pass null for it.
   */
  public IssueReports_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueReports_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssueReports_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssueReports_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueReports_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueReports", templateParameters);
  }
  public IssueReports_HtmlTemplateComponent() {
    super(null, null, "IssueReports");
  }

  /**
   * Installs the handler that prepares reports and startTicker before each render, and the handler
   * bound to the tick event of the calculateReports widget.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Starts from the resident's to-many 'reports' association, typed as IssueReport; this
        // unsorted view only feeds the pending query on the next line.
        IssueReports_HtmlTemplateComponent.this.reports = new StaticTypedIterableDecorator("IssueReport", AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "reports"));
        // A report counts as pending when lastCalculated is null, tooBig is not true and collapsed
        // is not true. Example: with loaded true and reports A (lastCalculated unset, tooBig
        // false, collapsed false) and B (lastCalculated set), A matches, the query is non-empty
        // and startTicker becomes true. With loaded false, the result is false whatever the
        // reports hold. The 'loaded' parameter must be present as a Boolean, because the cast
        // value is unboxed.
        IssueReports_HtmlTemplateComponent.this.startTicker = (Boolean)IssueReports_HtmlTemplateComponent.this.getTemplateParameters().get("loaded") && !(QueryOperations.isEmpty(QueryOperations.query(IssueReports_HtmlTemplateComponent.this.reports, "IssueReport", new And(new And(new PropertyEqual("lastCalculated", null), new UnaryNot(new PropertyEqual("tooBig", Boolean.TRUE))), new UnaryNot(new PropertyEqual("collapsed", Boolean.TRUE))))));
        // Replaces the field with a materialized list sorted on updated, with false passed as the
        // ordering flag. This lets rendering and ticks walk the reports in one fixed order without
        // querying again.
        IssueReports_HtmlTemplateComponent.this.reports = Sequence.fromIterable(QueryOperations.query(IssueReports_HtmlTemplateComponent.this.reports, "IssueReport", new SortByProperty(null, "updated", false))).toListSequence();
      }
    };
    this.addEventHandler(new TemplateEventHandler(this.getWidget("calculateReports").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A tick can only work after a render has loaded reports; before that, the field is null.
        if (reports == null) {
          return;
        }
        // Assumes all calculation is finished unless some child reports otherwise.
        boolean stopTicker = true;
        for (Entity report : Sequence.fromIterable(reports)) {
          // Children are found by the same 'r' key for the report that rendering uses. A report
          // without a registered Report child is skipped and does not keep the ticker alive.
          Report_HtmlTemplateComponent reportTemplate = (Report_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueReports_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("r", report));
          // A false result from calculationTick keeps the ticker going. Example: three children
          // whose ticks return true, false, true leave stopTicker false. If all return true, or no
          // child is found, the stop command is sent.
          if (reportTemplate != null && !(reportTemplate.calculationTick())) {
            stopTicker = false;
          }
        }
        if (stopTicker) {
          Widget.addCommandResponseSafe(IssueReports_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("calculateReports")), HtmlTickComponent.stop(IssueReports_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("calculateReports")).getWidgetId()));
        }
      }
    }));
  }

  /**
   * show and showDlg read this executor to decide whether to join the thread's transaction or open
   * their own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the labeled input name 'reports' and is also set as this
    // component's refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reports"));
    this.setRefreshElementId(id);
    // When the base class renders a hidden form for this id, nothing else is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reports"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reports"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The tick span is emitted in both branches, so the calculateReports widget used by show and
    // the tick handler always exists. Only when startTicker is true does it carry an interval of
    // 1000, converted to text by the typeConvertManager bean.
    if (this.startTicker) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("calculateReports"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calculateReports"))));
      builderContext.append("\"");
      builderContext.append(" interval=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(1000))));
      builderContext.append("\"");
      builderContext.append(" class=\"hidden\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("calculateReports"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calculateReports"))));
      builderContext.append("\"");
      builderContext.append(" class=\"hidden\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
    }
    // The child set depends on emptiness. No reports gives a NoReportsHint child; otherwise there
    // is an EditReportDialog named 'ed' plus one Report child per report. doBuildComponentTree
    // makes the same choice and must stay in step with this branch.
    if (QueryOperations.isEmpty(reports)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel hints\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      // The hint takes no parameters. A child with the same name from the previous pass is reused
      // with fresh parameters instead of being recreated, so the same instance survives
      // re-renders.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "NoReportsHint";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NoReportsHint_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new NoReportsHint_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Registering the child under its template name lets lookups by that name find it later, as
      // showDlg does for 'ed'.
      childTemplateComponent.setRefName("NoReportsHint");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // The dialog child is always named 'ed', and showDlg looks it up by that name. It is
      // registered only by this non-empty branch here and in doBuildComponentTree.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditReportDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ed");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      {
        AbstractWrapper wrapper = new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
      // Rows follow the sorted order stored by beforeRenderHandler.
      for (Entity report : reports) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
        // Each Report child receives its report and isDraft false. Its name is the 'r' key for
        // that report, the same key the tick handler and showDlg use to find it, so the key scheme
        // must match in all three places.
        childTemplateParameters_1.put("report", report);
        childTemplateParameters_1.put("isDraft", false);
        TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_1;
        if (currentTemplateComponent_2 != null) {
          String childTemplateName_1 = ParameterUtil.getParameterString("r", report);
          childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
          if (childTemplateComponent_1 == null) {
            childTemplateComponent_1 = new Report_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
          } else {
            childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
          }
        } else {
          childTemplateComponent_1 = new Report_HtmlTemplateComponent();
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
        childTemplateComponent_1.setRefName("r");
        childTemplateComponent_1.setCallParam(report);
        TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_3 != null) {
          currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
        }
        buildTemplateComponent(childTemplateComponent_1, builderContext);
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
    }
    // Closes the outer div opened before the tick span, balancing its increaseIndent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup. Children from the
   * previous pass are reused by name with fresh parameters; otherwise new ones are created. Each
   * is registered with the current component and then built recursively. Without a current
   * component, children are built standalone and not registered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (QueryOperations.isEmpty(reports)) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "NoReportsHint";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NoReportsHint_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new NoReportsHint_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditReportDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      // The per-report loop uses the same parameters and names as rendering, so a later render
      // reuses these instances.
      for (Entity report : reports) {
        Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
        childTemplateParameters_1.put("report", report);
        childTemplateParameters_1.put("isDraft", false);
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_1;
        if (currentTemplateComponent_1 != null) {
          String childTemplateName_1 = ParameterUtil.getParameterString("r", report);
          childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
          if (childTemplateComponent_1 != null) {
            childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
          } else {
            childTemplateComponent_1 = new Report_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
          }
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
        } else {
          childTemplateComponent_1 = new Report_HtmlTemplateComponent(childTemplateParameters_1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
      }
    }
  }

  /**
   * Does nothing until beforeRenderHandler has loaded reports. After that, it reloads this
   * template on the client and then restarts the tick widget at 1000, which the reload renders.
   */
  public void show() {
    // prolog returns the session that epilog later receives. ownsTransaction records whether this
    // call must start and end the transaction itself.
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if (this.reports != null) {
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("calculateReports")), HtmlTickComponent.start(this.getWidget(ParameterUtil.getParameterString("calculateReports")).getWidgetId(), 1000));
      }
    } catch (final Throwable ex) {
      // In an owned transaction, the executor handles the failure and DoNothingException is thrown
      // in its place. In a joined transaction the error propagates to the outer owner, with
      // checked throwables wrapped in RuntimeException.
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only for a transaction opened here, on success and on failure alike.
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Opens the 'ed' dialog for the given report; when the dialog passes back an edited report, the
   * Report child under that report's 'r' key is saved and refreshed. Both lookups need children
   * from the last render: 'ed' exists only when there were reports, and the edited report needs
   * its own Report child.
   */
  public void showDlg(final Entity report) {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // Same transaction handling as show: a transaction is opened only when the thread has no
    // session or one that differs from the executor's.
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      ((EditReportDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ed")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity editedReport) {
          ((Report_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueReports_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("r", editedReport))).saveAndRefresh();
        }
      }, report);
    } catch (final Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }
}
