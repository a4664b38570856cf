/*
 * Renders a project's release notes: the issues matching a search query, capped at the
 * application's export limit. onEnter parses the query and sets up the counters. canGroupByType
 * then picks one of two layouts. In the grouped layout, one heading and list is made per
 * issue-type value (getGroups, getFoundIssues). In the flat layout, a single sorted list is made
 * (getSortedIssues). Both renderTemplate and doBuildComponentTree make one ReleaseNotesIssueView
 * child per issue. During rendering, inc, max and count track how much of the limit is used, and
 * total, once known, decides whether the over-limit notice is shown. Each private helper runs
 * inside the inherited transaction executor, opening its own session only when the thread is not
 * already in the executor's session.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.LazyLoadFilterParams;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReleaseNotesContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Parsed filter from onEnter; it is passed unchanged to every ReleaseNotesIssueView child as its
   * "filter" parameter.
   */
  private FilterData filter;
  /**
   * Remaining export budget: starts at limit, and getFoundIssues lowers it by the issues rendered
   * for earlier groups before taking the next group.
   */
  private int max;
  private ParseResult result;
  /**
   * Issues rendered since the last reset. inc raises it after each child, and getFoundIssues folds
   * it into max and sets it back to 0.
   */
  private int count;
  private Entity owner;
  private Context context;
  /**
   * Number of matching issues, or -1 until getSortedIssues or getFoundIssues computes it. While it
   * stays -1, the over-limit notice is never shown.
   */
  private int total;
  /**
   * Snapshot of the application's maxExportItems setting, read once in onEnter.
   */
  private int limit;
  /**
   * Secured, sorted issue list stored by canGroupByType. When it is set, the flat loops reuse it
   * and getFoundIssues no longer adds to total.
   */
  private Iterable<Entity> sortedIssues;

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * Without a given name, the template name defaults to "ReleaseNotesContent", with no action
   * controller and no parent.
   */
  public ReleaseNotesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotesContent", templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent() {
    super(null, null, "ReleaseNotesContent");
  }

  /**
   * InheritTransactionExecutor becomes the executor that every private helper below consults
   * before touching the store.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    {
      // Gives "verbose" a false default, so each child always receives a Boolean for it even when
      // the caller left it out.
      if (getTemplateParameters().get("verbose") == null) {
        getTemplateParameters().put("verbose", false);
      }
    }
    {
      Entity user = CurrentUserResidence.getResident();
      Entity project = (Entity) getTemplateParameters().get("project");
      // The FilterData is built with Integer.MAX_VALUE as its last argument. The export cap is
      // applied later through max instead.
      FilterData filterData = new FilterData(project, (String) getTemplateParameters().get("query"), user, Integer.MAX_VALUE);
      Context ctx = new Context();
      ctx.setProject(project);
      this.result = filterData.getFilter();
      this.owner = user;
      this.context = ctx;
      this.filter = filterData;
      this.count = 0;
      // The export limit comes from the "maxExportItems" property of the applicationMetaData
      // entity. Both limit and the working budget max start from it.
      this.limit = (Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null);
      this.max = limit;
      // -1 marks "not yet counted", so the check total > limit stays false until a query has been
      // run.
      this.total = -1;
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // The element id comes from the "id" request parameter keyed by this component's input name.
      // It is also registered as the refresh target.
      String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent"));
      setRefreshElementId(id);
      // When tryRenderHidden reports that it handled this id, the method returns before emitting
      // any markup.
      if (tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("releaseNotesContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitExceedMsg"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitExceedMsg"))));
          builderContext.append("\"");
          // The over-limit notice starts hidden, with an empty limitSize element. The script
          // emitted near the end fills in total and removes the "hidden" class.
          builderContext.append(" class=\"infoNote hidden\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<b");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitSize"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitSize"))));
          builderContext.append("\"");
          builderContext.append("></b> issues match the search query, but only <b");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit));
          builderContext.append("</b> issues are exported due to the &quot;Export Limit&quot; setting. <a");
          builderContext.append(" target=\"_blank\" href=\"");
          builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Basic+Settings"));
          builderContext.append("\">Read details &raquo;</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // canGroupByType runs again on every render, so sortedIssues and total are recomputed
        // before either branch reads them.
        if (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canGroupByType()) {
          {
            // Each FilterParam is one issue-type value. It gets its own h2 heading and list,
            // filled by getFoundIssues from the remaining budget.
            for (FilterParam param : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroups()) {
              {
                {
                  builderContext.appendIndent();
                  builderContext.append("<h2>");
                  builderContext.append(HtmlStringUtil.html(param.getDisplayName()));
                  builderContext.append("</h2>");
                  builderContext.appendNewLine();
                }
                {
                  builderContext.appendIndent();
                  builderContext.append("<ul>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFoundIssues(param)) {
                      {
                        {
                          // Each child receives the issue, the verbose flag and the shared filter.
                          // A new map is built per issue, so no child shares a parameter map.
                          Map<String, Object> childTemplateParameters = new StringHashMap();
                          childTemplateParameters.put("issue", issue);
                          childTemplateParameters.put("verbose", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose"));
                          childTemplateParameters.put("filter", filter);
                          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                          TemplateComponent childTemplateComponent;
                          if (currentTemplateComponent != null) {
                            String childTemplateName = "ReleaseNotesIssueView";
                            // A child built earlier under the same template name is reused with
                            // new parameters; otherwise a fresh ReleaseNotesIssueView is created
                            // under this component.
                            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                            if (childTemplateComponent == null) {
                              childTemplateComponent = new ReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                            } else {
                              childTemplateComponent.setTemplateParameters(childTemplateParameters);
                            }
                          } else {
                            childTemplateComponent = new ReleaseNotesIssueView_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                          }
                          childTemplateComponent.setRefName("ReleaseNotesIssueView");
                          {
                            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                            if (currentTemplateComponent1 != null) {
                              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                            }
                          }
                          // buildTemplateComponent renders the child into the same builderContext,
                          // so its markup lands inside this list item sequence.
                          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                        }
                      }
                      ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inc();
                      // Output is flushed after every issue rather than once at the end of the
                      // list.
                      builderContext.flush();
                    }
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</ul>");
                  builderContext.appendNewLine();
                }
              }
            }
          }
        } else {
          {
            builderContext.appendIndent();
            builderContext.append("<ul>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              // The flat list reuses sortedIssues if canGroupByType already fetched it. Otherwise
              // getSortedIssues runs here, which also sets total.
              for (Entity issue : (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).sortedIssues != null ? ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).sortedIssues : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortedIssues())) {
                {
                  {
                    Map<String, Object> childTemplateParameters = new StringHashMap();
                    childTemplateParameters.put("issue", issue);
                    childTemplateParameters.put("verbose", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose"));
                    childTemplateParameters.put("filter", filter);
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (currentTemplateComponent != null) {
                      String childTemplateName = "ReleaseNotesIssueView";
                      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                      if (childTemplateComponent == null) {
                        childTemplateComponent = new ReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                      } else {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                      }
                    } else {
                      childTemplateComponent = new ReleaseNotesIssueView_HtmlTemplateComponent();
                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                    childTemplateComponent.setRefName("ReleaseNotesIssueView");
                    {
                      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                      if (currentTemplateComponent1 != null) {
                        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                      }
                    }
                    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                  }
                }
                ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inc();
                builderContext.flush();
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</ul>");
            builderContext.appendNewLine();
          }
        }
        // max - count equals the export limit only when nothing was rendered. For example, with
        // limit 100, one group of 30 gives count 30 and max 100, which is 70 and not 100. A later
        // group of 40 gives max 70 and count 40, which is 30. With zero issues the result is 100,
        // so the empty message shows. The limit is read again from applicationMetaData here, not
        // taken from the limit field.
        if (((((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).max - ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).count) == ((Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null)).intValue())) {
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"nothing\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<h1>No issues found</h1>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        }
        // The notice appears only after a count has replaced the initial -1. For example, with
        // limit 500 and total 730, the script sets limitSize to "730" and unhides the message.
        if (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).total > ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit) {
          {
            builderContext.appendIndent();
            builderContext.appendNewLine();
            // The following script lines go into the "__JAVASCRIPT_CONTENT__" block opened here,
            // up to endContentBlock, and not into the markup between the divs.
            builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
            {
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              // The widget id of limitSize, and below it the total, are passed through
              // stringLiteral because they are placed inside quoted script strings.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "limitSize"))));
              builderContext.append("\", [])).text(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Integer.toString(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).total)));
              builderContext.append("\");");
              builderContext.appendNewLine();
            }
            {
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "limitExceedMsg"))));
              builderContext.append("\", [])).removeClass(\"hidden\");");
              builderContext.appendNewLine();
            }
            builderContext.endContentBlock();
            {
              // The same counts are also written as plain markup after a horizontal rule, next to
              // the script that reveals the upper notice.
              builderContext.appendIndent();
              builderContext.append("<hr/>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<b");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).total));
              builderContext.append("</b> issues match the search query, but only <b");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit));
              builderContext.append("</b> issues are exported due to the &quot;Export Limit&quot; setting. <a");
              builderContext.append(" target=\"_blank\" href=\"");
              builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Basic+Settings"));
              builderContext.append("\">Read details &raquo;</a>");
              builderContext.appendNewLine();
            }
          }
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the same child component tree as renderTemplate, choosing the branch with
   * canGroupByType and walking the same issue sequences, but emits no HTML. It never calls inc, so
   * count is not raised here and each getFoundIssues call leaves max as it is, provided count is 0
   * when it starts.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      if (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canGroupByType()) {
        {
          for (FilterParam param : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroups()) {
            {
              {
                for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFoundIssues(param)) {
                  {
                    {
                      {
                        Map<String, Object> childTemplateParameters = new StringHashMap();
                        childTemplateParameters.put("issue", issue);
                        childTemplateParameters.put("verbose", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose"));
                        childTemplateParameters.put("filter", filter);
                        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                        TemplateComponent childTemplateComponent;
                        if (currentTemplateComponent != null) {
                          String childTemplateName = "ReleaseNotesIssueView";
                          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                          // An earlier child of the same name is reused with fresh parameters;
                          // otherwise a new one is attached under the current component.
                          if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                          } else {
                            childTemplateComponent = new ReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                          }
                          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        } else {
                          // With no current component, the child is built on its own from the
                          // parameter map and registered with no parent.
                          childTemplateComponent = new ReleaseNotesIssueView_HtmlTemplateComponent(childTemplateParameters);
                        }
                        // buildComponentTree recurses into the child so that its own subcomponents
                        // exist as well.
                        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      } else {
        {
          {
            for (Entity issue : (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).sortedIssues != null ? ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).sortedIssues : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortedIssues())) {
              {
                {
                  {
                    Map<String, Object> childTemplateParameters = new StringHashMap();
                    childTemplateParameters.put("issue", issue);
                    childTemplateParameters.put("verbose", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose"));
                    childTemplateParameters.put("filter", filter);
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (currentTemplateComponent != null) {
                      String childTemplateName = "ReleaseNotesIssueView";
                      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                      if (childTemplateComponent != null) {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                      } else {
                        childTemplateComponent = new ReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                      }
                      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                      childTemplateComponent = new ReleaseNotesIssueView_HtmlTemplateComponent(childTemplateParameters);
                    }
                    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns one FilterParam per issue-type value used by the matching issues. The query is run
   * with secure(false) and no sort. The type field is passed to LazyLoadFilterParams together with
   * a closure that reports the field's used values for those issues, this project and the owner.
   * The filter params are then read from getFoundParams.
   */
  private Iterable<FilterParam> getGroups() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    // A session is opened only when the thread has none or holds a session other than the
    // executor's. In that case the executor is started and later closed in finally. Otherwise the
    // caller's session is used as it is.
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // The issues are captured as final because the closure below reads them when it supplies the
      // used type values.
      final Iterable<Entity> issues = new RequestBuilder(result, context).me(owner).secure(false).issues();
      final BaseField field = getTypeCategorizedField();
      return LazyLoadFilterParams.createFilterParams(field, ((Entity) getTemplateParameters().get("project")), owner, result, Integer.MAX_VALUE, false, new _FunctionTypes._return_P0_E0<Tuples._2<Iterable<IFilterField>, Integer>>() {
        public Tuples._2<Iterable<IFilterField>, Integer> invoke() {
          return field.getUsedValues(issues, null, ((Entity) ReleaseNotesContent_HtmlTemplateComponent.this.getTemplateParameters().get("project")), ReleaseNotesContent_HtmlTemplateComponent.this.owner);
        }
      }).getFoundParams();
    } catch (Throwable ex) {
      // With its own session, the executor handles the failure and DoNothingException is thrown.
      // Inside a caller's session, the failure is rethrown, with checked throwables wrapped in a
      // RuntimeException.
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Lists one group's issues: the query's matches for this context and owner, intersected with the
   * param's issues and sorted by key. The list is cut to what is left of the export budget. Before
   * taking, it subtracts the issues rendered for the previous group. For example, with max 100 and
   * count 30, it takes up to 70 and sets count back to 0.
   */
  private Iterable<Entity> getFoundIssues(FilterParam param) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      final Iterable<Entity> issues = IssueService.getIssuesSortedByKey(QueryOperations.intersect(result.getIssues(context, owner), param.getIntersectedIssues()), true);
      if (sortedIssues == null) {
        // The per-group sizes are added to total only when sortedIssues is unset. When
        // canGroupByType has stored a list, total keeps the full count that getSortedIssues set.
        this.total += QueryOperations.getSize(issues);
      }
      this.max -= this.count;
      this.count = 0;
      return QueryOperations.take(issues, this.max);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Runs the query secured and sorted, and records the full match count in total before cutting.
   * It returns at most max issues. It does not store the list; only canGroupByType assigns
   * sortedIssues.
   */
  private Iterable<Entity> getSortedIssues() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      Iterable<Entity> issues = new RequestBuilder(result, context).me(owner).secure().sort().issues();
      // total is taken before the cut, so it can exceed limit and trigger the over-limit notice.
      // For example, 730 matches give total 730, while at most 500 are returned when max is 500.
      this.total = QueryOperations.getSize(issues);
      return QueryOperations.take(issues, this.max);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Pre-increments count and returns the new value. The render loops call it once after each
   * child.
   */
  private int inc() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      return ++this.count;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Decides between the grouped and flat layouts. The result is true only when the query has no
   * explicit sort, the issue-type field exists, and every project among the sorted issues is one
   * of the projects that field's prototype reports. As a side effect it fills sortedIssues and
   * total through getSortedIssues.
   */
  private boolean canGroupByType() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      boolean can = false;
      // A query with its own sort is never grouped; it falls through to the flat list from
      // getSortedIssues.
      if (!(SortPropertiesUtil.hasExplicitSort(result.getAST()))) {
        CategorizedCustomField field = getTypeCategorizedField();
        // A null type field leaves can false, so the flat layout is used and sortedIssues stays as
        // it was.
        if (field != null) {
          sortedIssues = getSortedIssues();
          Iterable<Entity> projects = QueryOperations.selectDistinct(sortedIssues, "project");
          // Projects of the found issues are excluded by the projects that carry the type field,
          // and grouping needs nothing left over. For example, with issues from P1 and P2 and the
          // field on P1 only, P2 remains and can is false. An empty result has no projects, so can
          // is true.
          can = QueryOperations.isEmpty(QueryOperations.exclude(projects, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field.getCustomFieldPrototype(), "CustomFieldPrototype")).getProjects(field.getCustomFieldPrototype())));
        }
      }
      return can;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Returns the parser field of the "issueType" bean, which may be null. canGroupByType checks for
   * that, and getGroups uses the field for both the filter params and the used values.
   */
  private CategorizedCustomField getTypeCategorizedField() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      return ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getParserField();
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

}
