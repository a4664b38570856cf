/*
 * Renders a collapsible filters sidebar as HTML: an outer div whose "active" class follows the
 * "filtersExpanded" session field, and, when the filter data has results, a title, a hidden ticker
 * span and, if expanded, a list of per-field Filter children plus a popup holding a FilterResults
 * child. Filter parameters come from a FilterParamsCalculator built in startFiltersCalculation,
 * which onEnter runs when the sidebar is expanded and toggle runs the first time it opens. Each
 * Filter child gets a callback from createStartTicker that records its field and starts the
 * "filtersReadyTicker". Each tick then refreshes the children of calculated fields, pushes the
 * calculator's params to FilterService, and stops the ticker once every recorded field is
 * calculated. The non-trivial methods run their body through the inherited transaction executor,
 * opening a transaction only when the thread's session is not the executor's.
 */
package jetbrains.charisma.smartui.filter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FiltersSideBar_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Replaced by a new FilterCounts in startFiltersCalculation, or set through append$FilterCounts
   * and set$FilterCounts; within this class it is otherwise only read by the static getter.
   */
  private FilterCounts filterCounts;
  /**
   * Its filters map, from field to FilterParams, supplies the child list in rendering and the
   * per-field checks in the tick handler. It is null until startFiltersCalculation or a setter
   * assigns it, and expanded rendering dereferences it.
   */
  private FilterParamsCalculator filterParamsCalculator;
  /**
   * Reset on every onEnter and set by startFiltersCalculation; toggle reads it to choose between a
   * client-side class flip and a server-side recalculation and refresh.
   */
  private boolean calculationStarted;
  /**
   * Fields whose Filter child invoked the start-ticker callback; a set, so a field added twice is
   * held once. The tick handler and refreshCounters iterate it, and the tick handler empties it
   * once all are calculated.
   */
  private Set<BaseField> fieldsToCalculate;

  /**
   * With a parent component and no action controller; the parentless forms further down use
   * "FiltersSideBar" as the item id.
   */
  public FiltersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String itemId, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, itemId, templateParameters);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String itemId) {
    super(null, parentTemplateComponent, itemId);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, String itemId, Map<String, Object> templateParameters) {
    super(templateActionController, null, itemId, templateParameters);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String itemId, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, itemId, templateParameters);
  }

  public FiltersSideBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FiltersSideBar", templateParameters);
  }

  public FiltersSideBar_HtmlTemplateComponent() {
    super(null, null, "FiltersSideBar");
  }

  @Override
  protected void initEventHandlers() {
    // Fires on each tick of the hidden "filtersReadyTicker" span rendered in renderTemplate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("filtersReadyTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Starts true so that an empty fieldsToCalculate stops the ticker on the first tick.
        boolean canStopTicker = true;
        for (BaseField field : SetSequence.fromSet(fieldsToCalculate)) {
          // Reads the calculated state of the FilterParams the current calculator holds for this
          // field.
          boolean isCalculated = ((FilterParams) MapSequence.fromMap(filterParamsCalculator.filters).get(field)).isCalculated();
          if (isCalculated) {
            // The child lookup uses the item id "f" combined with the field, the same id
            // renderTemplate gives each Filter child; this refreshes that child's "fc" component
            // and the next line its "count" component.
            Widget.addCommandResponseSafe(TemplateComponent.getChildrenTemplateComponents(TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field))).get("fc"), HtmlTemplate.refresh(TemplateComponent.getChildrenTemplateComponents(TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field))).get("fc")));
            Widget.addCommandResponseSafe(TemplateComponent.getChildrenTemplateComponents(TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field))).get("count"), HtmlTemplate.refresh(TemplateComponent.getChildrenTemplateComponents(TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field))).get("count")));
            // Runs once for every calculated field in this tick, and each run pushes the
            // calculator's whole parameter set to FilterService. Example: three recorded fields,
            // two calculated, gives two calls and two pairs of refreshes, and the ticker keeps
            // running.
            FiltersSideBar_HtmlTemplateComponent.this.onFilterParamsReady();
          }
          // A single uncalculated field keeps the ticker alive. Fields stay in the set after being
          // refreshed, so an already calculated field is refreshed again on every later tick until
          // all are done.
          canStopTicker = canStopTicker && isCalculated;
        }
        if (canStopTicker) {
          // Stops the ticker on the client and empties the set, so later ticks and refreshCounters
          // have nothing to process until a child adds a field again.
          Widget.addCommandResponseSafe(FiltersSideBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("filtersReadyTicker")), HtmlTickComponent.stop(FiltersSideBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("filtersReadyTicker")).getWidgetId()));
          SetSequence.fromSet(FiltersSideBar_HtmlTemplateComponent.this.fieldsToCalculate).clear();
        }
      }
    }));
    // Client calls to "toggle" arrive through this event path.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggle")) {
      @Override
      public void handle() {
        FiltersSideBar_HtmlTemplateComponent.this.toggle();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Every transaction wrapper below reads this.executor, so it must be set before any of them
    // runs.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter that returns this for chaining; the next method works the same way for the
   * calculator.
   */
  public FiltersSideBar_HtmlTemplateComponent append$FilterCounts(FilterCounts value) {
    this.filterCounts = value;
    return this;
  }

  public FiltersSideBar_HtmlTemplateComponent append$FilterParamsCalculator(FilterParamsCalculator value) {
    this.filterParamsCalculator = value;
    return this;
  }

  @Override
  protected void onEnter() {
    // Cleared on each entry so that toggle's choice reflects only calculations started since then.
    this.calculationStarted = false;
    // When the session says expanded, parameters are computed now, before rendering needs the
    // calculator.
    if (areFiltersExpanded()) {
      this.startFiltersCalculation();
    }
    // A fresh empty set on each entry discards fields recorded during earlier passes.
    this.fieldsToCalculate = SetSequence.fromSet(new HashSet<BaseField>());
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateArguments, TBuilderContext builderContext) {
    // The element id derived from the "filtersSideBar" input name is recorded as this component's
    // refresh element id. If tryRenderHidden handles the output, nothing more is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBar"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(templateArguments, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersSideBar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBar"))));
    builderContext.append("\"");
    // The class list always starts with "jt-list-container filter"; "active" is added when
    // expanded, and toggle's script flips that same class on the client.
    builderContext.append(" class=\"jt-list-container filter ");
    if (((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The title, list, popup and ticker are written only when the filter data has results;
    // otherwise the output is just the empty outer div.
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).hasResults()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBarTitleDiv"))));
      builderContext.append("\"");
      builderContext.append(" class=\"title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("Filters");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"arrow-r-grey\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The list and popup depend on expansion, while the ticker span further down is written
      // whenever there are results, even when collapsed.
      if (((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersUl"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersUl"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-list\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // One Filter child per key of the calculator's filters map, in the map's key order. Each
          // child receives its field, its FilterParams, the shared filter data and its own
          // start-ticker callback.
          for (BaseField field : MapSequence.fromMap(filterParamsCalculator.filters).keySet()) {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("field", field);
            childTemplateParameters.put("params", MapSequence.fromMap(filterParamsCalculator.filters).get(field));
            childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
            // createStartTicker builds a new callback for each child, inside its own transaction
            // wrapper.
            childTemplateParameters.put("startTicker", ((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createStartTicker());
            TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (templateComponent != null) {
              // An existing child with the same "f"-plus-field item id is reused with new
              // parameters, so it keeps its identity across renders; otherwise a new Filter child
              // is created. The tick handler finds children by this same id.
              final String itemId = ParameterUtil.getParameterString("f", field);

              childTemplateComponent = builderContext.getOldChildTemplateComponent(itemId);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Filter_HtmlTemplateComponent(templateComponent, itemId, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new Filter_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("f");
            childTemplateComponent.setCallParam(field);
            templateComponent = builderContext.getCurrentTemplateComponent();
            if (templateComponent != null) {
              // Registering under the template name makes the child reachable through
              // getChildrenTemplateComponents.
              templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterResults"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterResults"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel popupComponent filter-popup\"");
        builderContext.append(" lyt=\"");
        builderContext.append(1);
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-panel-content\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"filter-popup-arrow-border\"");
            builderContext.append("></span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"filter-popup-arrow\"");
            builderContext.append("></span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html("Close"));
            builderContext.append("\"");
            builderContext.append(" class=\"filter-popup-close\"");
            builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
            builderContext.appendNewLine();
            // The FilterResults child gets an empty parameter map and the fixed item id "fr"; it
            // is reused the same way as the Filter children.
            Map<String, Object> childTemplateParameters = new StringHashMap();
            TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (templateComponent != null) {
              final String itemId = "fr";

              childTemplateComponent = builderContext.getOldChildTemplateComponent(itemId);
              if (childTemplateComponent == null) {
                childTemplateComponent = new FilterResults_HtmlTemplateComponent(templateComponent, itemId, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new FilterResults_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("fr");
            templateComponent = builderContext.getCurrentTemplateComponent();
            if (templateComponent != null) {
              templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            new AbstractWrapper(childTemplateComponent) {
              @Override
              public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                return false;
              }
            };
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The script block passes the filterResults div's widget id to
        // charisma.smartui.Filter.setFilterPopup. stringLiteral escapes the id for use inside a
        // JavaScript string literal.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        {
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.Filter.setFilterPopup(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filterResults"))));
          builderContext.append("\", []));");
          builderContext.appendNewLine();
        }
        builderContext.endContentBlock();
      }
      // The ticker target for "filtersReadyTicker", styled hidden, which the start and stop
      // commands address by its widget id.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersReadyTicker"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersReadyTicker"))));
      builderContext.append("\"");
      builderContext.append(" class=\"hidden\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> templateArguments, TBuilderContext builderContext) {
    // Mirrors the child creation in renderTemplate without writing markup: same conditions, same
    // item ids and parameters. This keeps the component tree in step with what rendering will
    // produce.
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).hasResults()) {
      if (((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
        for (BaseField field : MapSequence.fromMap(filterParamsCalculator.filters).keySet()) {
          TemplateComponent childTemplateComponent;
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("field", field);
          childTemplateParameters.put("params", MapSequence.fromMap(filterParamsCalculator.filters).get(field));
          childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
          childTemplateParameters.put("startTicker", ((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createStartTicker());
          TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
          if (templateComponent != null) {
            final String itemId = ParameterUtil.getParameterString("f", field);

            childTemplateComponent = builderContext.getOldChildTemplateComponent(itemId);
            // An existing child is reused with fresh parameters, and a new one is attached to the
            // current component; without a current component the child is built unattached.
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Filter_HtmlTemplateComponent(templateComponent, itemId, childTemplateParameters);
            }
            templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Filter_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        // The FilterResults child, item id "fr", is registered after all Filter children, matching
        // rendering order.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (templateComponent != null) {
          final String itemId = "fr";

          childTemplateComponent = builderContext.getOldChildTemplateComponent(itemId);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new FilterResults_HtmlTemplateComponent(templateComponent, itemId, childTemplateParameters);
          }
          templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new FilterResults_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Hands the calculator's current params to FilterService. The wrapper opens a transaction
   * through prolog and start only when the thread has no session or a different one. In that case
   * failures go to handleException and end as DoNothingException, and epilog closes the
   * transaction in finally. Otherwise the outer transaction is used, errors are rethrown, and
   * checked ones are wrapped in RuntimeException.
   */
  public void onFilterParamsReady() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      FilterService.setFilters(filterParamsCalculator.getParams());
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Refreshes only the "count" child, not "fc", for each recorded field that is calculated. Unlike
   * the tick handler, it neither empties the set nor stops any ticker.
   */
  public void refreshCounters() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      for (BaseField field : SetSequence.fromSet(fieldsToCalculate)) {
        boolean isCalculated = MapSequence.fromMap(filterParamsCalculator.filters).get(field).isCalculated();
        if (isCalculated) {
          Widget.addCommandResponseSafe(TemplateComponent.getChildrenTemplateComponents(TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("f", field))).get("count"), HtmlTemplate.refresh(TemplateComponent.getChildrenTemplateComponents(TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("f", field))).get("count")));
        }
      }
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * The Boolean session field "filtersExpanded" decides both the "active" class and whether the
   * list and popup are rendered.
   */
  private boolean areFiltersExpanded() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The session value is cast to Boolean and unboxed to the primitive return type.
      return (Boolean) BaseApplication.getSessionField("filtersExpanded", true);
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  public void toggle() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The stored flag is the negation of the current one, read through areFiltersExpanded inside
      // this same transaction.
      BaseApplication.setSessionField("filtersExpanded", !this.areFiltersExpanded(), true);
      // Example: entering collapsed leaves calculationStarted false, so the first toggle computes
      // filters and re-renders the whole component. The second toggle only flips the client-side
      // class and leaves the already rendered list markup in place. Entering expanded starts the
      // calculation in onEnter, so every toggle takes this branch.
      if (this.calculationStarted) {
        // The script finds the sidebar element by the widget id of "filtersSideBar" and calls
        // toggleClass("active"), matching the class written in renderTemplate. This component is
        // handed to ContentBuilder.toString along with the script builder.
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filtersSideBar"))));
              builderContext.append("\", [])).toggleClass(\"active\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
        }, false, FiltersSideBar_HtmlTemplateComponent.this)));
      } else {
        // Calculation must come first, because the refreshed render walks the new calculator's
        // filters map.
        this.startFiltersCalculation();
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Marks the calculation as started, clears the filter data's checked options and resets
   * FilterService. It then builds a new calculator from the filter data, a new FilterCounts, and
   * pushes the first params at once. The calculator is constructed only after the options are
   * cleared.
   */
  private void startFiltersCalculation() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      this.calculationStarted = true;
      ((FilterData) this.getTemplateParameters().get("filterData")).getCheckedOptions().reset();
      FilterService.reset();
      this.filterParamsCalculator = new FilterParamsCalculator((FilterData) this.getTemplateParameters().get("filterData"));
      this.filterCounts = new FilterCounts();
      // Nested call into another wrapper; it takes the reuse branch whenever this method's
      // transaction is the thread's session.
      this.onFilterParamsReady();
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * The wrapper covers only creating the closure; its body runs later, whenever a Filter child
   * invokes it, outside this transaction.
   */
  private _FunctionTypes._void_P1_E0<? super BaseField> createStartTicker() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<BaseField>() {
        public void invoke(BaseField bf) {
          // Duplicate fields are absorbed by the set, so repeated calls from one child add it only
          // once.
          SetSequence.fromSet(fieldsToCalculate).addElement(bf);
          // Starts this component's ticker with 250, and on the next line the parent's
          // "updateCountsTicker" with 5000. The parent must be a Sidebars_HtmlTemplateComponent,
          // or the cast throws ClassCastException.
          Widget.addCommandResponseSafe(FiltersSideBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("filtersReadyTicker")), HtmlTickComponent.start(FiltersSideBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("filtersReadyTicker")).getWidgetId(), 250));
          Widget.addCommandResponseSafe(((Sidebars_HtmlTemplateComponent) FiltersSideBar_HtmlTemplateComponent.this.getParentTemplateComponent()).getWidget(ParameterUtil.getParameterString("updateCountsTicker")), HtmlTickComponent.start(((Sidebars_HtmlTemplateComponent) FiltersSideBar_HtmlTemplateComponent.this.getParentTemplateComponent()).getWidget(ParameterUtil.getParameterString("updateCountsTicker")).getWidgetId(), 5000));
        }
      };
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-safe static accessors: for a null node the getters return null and the setters change
   * nothing and return null; otherwise a setter returns the value it stored.
   */
  public static FilterCounts get$FilterCounts(FiltersSideBar_HtmlTemplateComponent node) {
    if (node != null) {
      return node.filterCounts;
    } else {
      return null;
    }
  }

  public static FilterCounts set$FilterCounts(FiltersSideBar_HtmlTemplateComponent node, FilterCounts value) {
    if (node != null) {
      node.filterCounts = value;
      return value;
    } else {
      return null;
    }
  }

  public static FilterParamsCalculator get$FilterParamsCalculator(FiltersSideBar_HtmlTemplateComponent node) {
    if (node != null) {
      return node.filterParamsCalculator;
    } else {
      return null;
    }
  }

  public static FilterParamsCalculator set$FilterParamsCalculator(FiltersSideBar_HtmlTemplateComponent node, FilterParamsCalculator value) {
    if (node != null) {
      node.filterParamsCalculator = value;
      return value;
    } else {
      return null;
    }
  }
}
