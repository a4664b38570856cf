/*
 * Renders an issue's tab panel and reloads a tab's body when the client activates that tab. The
 * panel has Comments and History tabs, a Linked Issues tab, and one tab per registered IssueTab
 * that accepts the issue. onEnter defaults the printView parameter to false and, outside print
 * view, fills visibleIssueTabs. renderTemplate and doBuildComponentTree both read that list, so
 * onEnter must run before them. Both methods create or reuse the same child components under fixed
 * ref names, so showTab can later find a child by the same key. showTab maps the activated index
 * to one of those children and runs inside a transaction chosen by the executor from
 * createExecutor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.plugins.IssueTabs;
import jetbrains.charisma.smartui.comments.CommentsTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "IssueTabs". Its template parameters are read by key throughout: issue,
 * printView, replyTo, addFileAction, attachmentUpdated, searchRequest, permittedLinkedIssues and
 * filterData.
 */
public class IssueTabs_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Plugin tabs shown for the current issue, in the order the issueTabs bean returns them. It is
   * assigned only in onEnter and only outside print view. The plugin tab loops and showTab's index
   * - 3 lookup depend on this order staying the same between render and tab activation.
   */
  private List<IssueTab> visibleIssueTabs;

  /**
   * Constructors differ only in which of controller, parent, name and parameters they pass on.
   * They pass null for whichever of the first two is absent.
   */
  public IssueTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTabs_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTabs_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name argument, the template name defaults to "IssueTabs".
   */
  public IssueTabs_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTabs", templateParameters);
  }

  public IssueTabs_HtmlTemplateComponent() {
    super(null, null, "IssueTabs");
  }

  /**
   * Wires the "tabactivate" event of the issueTabs widget to showTab. The client's "index" event
   * parameter is read as an Integer and unboxed into showTab's int argument.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("issueTabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The index counts header cells in the order renderTemplate writes them: Comments 0,
        // History 1, Linked Issues 2, then plugin tabs from 3.
        showTab(ControllerOperations.getEventParameter("index", Integer.class));
      }
    }));
  }

  /**
   * showTab asks this executor for the thread session and, when needed, for its own
   * prolog/start/epilog cycle.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Runs before rendering and tree building. Both of those unbox printView and iterate
   * visibleIssueTabs, so both depend on what this method sets up.
   */
  protected void onEnter() {
    // A missing printView becomes false. Every later (Boolean) cast and negation of printView then
    // has a value to unbox.
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
    // In print view no plugin tabs are shown, so the filtering and the bean lookup are skipped
    // entirely.
    if (!((Boolean)getTemplateParameters().get("printView"))) {
      // where/toListSequence builds a new list from the registered tabs. A tab is kept only when
      // its showTab accepts the "issue" parameter, and the relative order of the kept tabs is
      // preserved.
      visibleIssueTabs = ((List<IssueTab>)ListSequence.fromList(((IssueTabs)ServiceLocator.getBean("issueTabs")).getTabs()).where(new IWhereFilter<IssueTab>() {

        public boolean accept(IssueTab t) {
          return t.showTab(((Entity)getTemplateParameters().get("issue")));
        }
      }).toListSequence());
    }
  }

  /**
   * Writes the whole panel: a navigation table with one row of header cells, then a content div.
   * Each tab's body is written into the named content block right after its header, and the blocks
   * are emitted at the placeholder at the end. For each child, an earlier instance under the same
   * ref name is reused with fresh parameters; otherwise a new one is created.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext __con__) {
    // The element id comes from ParameterUtil using "id" and this component's full labeled input
    // name for issueTabs. It is also registered as the refresh element id, so the id written below
    // and the refresh target come from the same value.
    String id = ParameterUtil.getParameterString("id", __con__.getCurrentTemplateComponent().getFullLabeledInputName("issueTabs"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, none of the markup below is written and no child
    // components are touched in this pass.
    if (tryRenderHidden(rootMap, __con__, id)) {
      return;
    }
    {
      __con__.appendIndent();
      __con__.append("<div");
      {
        __con__.append(" cn=\"");
        // The cn attribute carries this component's ref path for issueTabs, which ties the DOM
        // element to the component.
        __con__.append(__con__.getCurrentTemplateComponent().getRefPath("issueTabs"));
        __con__.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__con__);
      }
      {
        __con__.append(" " + "id" + "=\"").append(HtmlStringUtil.html(__con__.checkId("id", __con__.getCurrentTemplateComponent().getFullLabeledInputName("issueTabs")))).append("\"");
      }
      {
        __con__.append(" class=\"jt-panel\"");
      }
      {
        // watchState is set to the fixed value "tab".
        __con__.append(" watchState=\"");
        __con__.append(HtmlStringUtil.html("tab"));
        __con__.append("\"");
      }
      __con__.append(">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<div class=\"jt-tabpanel-body\">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      // Navigation area: a table whose single row holds a nested table. The nested table's row
      // gets one header cell plus one separator cell per tab.
      __con__.append("<div class=\"jt-tabpanel-navigation\">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<table cellspacing=\"0\" cellpadding=\"0\">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<tbody>");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<tr>");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<td align=\"left\">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<table cellspacing=\"0\" cellpadding=\"0\">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<tbody>");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<tr>");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      // Comments header cell. tabid names the tab, and title shows the key stroke bound to
      // SwitchToCommentsTab, looked up from the keyContainer bean on every render.
      __con__.append("<td");
      {
        __con__.append(" class=\"jt-tabpanel-item\"");
      }
      {
        __con__.append(" tabid=\"");
        __con__.append(HtmlStringUtil.html("Comments"));
        __con__.append("\"");
      }
      {
        __con__.append(" title=\"");
        __con__.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToCommentsTab").getPresentation()));
        __con__.append("\"");
      }
      __con__.append(">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<div class=\"jt-panel-title\">");
      {
        // CommentsTitle child under ref "ct" gets the issue and isAttribute=false. If the context
        // still holds an old child named "ct", that child is reused and only its parameters are
        // replaced, so it keeps its state across re-renders.
        Map<String, Object> parameters = new StringHashMap();
        {
          parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          parameters.put("isAttribute", false);

        }
        TemplateComponent parentTemplateComponent = __con__.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if (parentTemplateComponent != null) {
          String refName = "ct";
          templateComponent = __con__.getOldChildTemplateComponent(refName);
          if (templateComponent == null) {
            templateComponent = new CommentsTitle_HtmlTemplateComponent(parentTemplateComponent, refName, parameters);
          } else {
            templateComponent.setTemplateParameters(parameters);
          }
        } else {
          templateComponent = new CommentsTitle_HtmlTemplateComponent();
          templateComponent.setTemplateParameters(parameters);
        }
        // The ref name is set in both branches. The child is then registered with the parent under
        // its template name before being built inline into the header div.
        templateComponent.setRefName("ct");
        TemplateComponent parentComponent = __con__.getCurrentTemplateComponent();
        if (parentComponent != null) {
          parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        }
        TemplateComponent.buildTemplateComponent(templateComponent, __con__);

      }
      __con__.append("</div>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</td>");
      __con__.appendNewLine();
      // Markup from here to endContentBlock goes into the "__TAB_PANEL_ITEM_BODY_issueTabs" block
      // instead of the table row. The addContentPlaceholder call with the same name inside
      // jt-tabpanel-content is where it is emitted. Every tab body uses this one block name.
      __con__.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
      __con__.appendIndent();
      // Every tab body starts in a jt-panel-inactive wrapper.
      __con__.append("<div class=\"jt-panel-inactive\">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<div");
      {
        __con__.append(" class=\"fsi-comments\"");
      }
      __con__.append(">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      {
        // Comments child "c" receives scrollable=false plus the issue, replyTo, addFileAction,
        // attachmentUpdated and printView values, all passed through from this component's own
        // parameters.
        Map<String, Object> parameters = new StringHashMap();
        {
          parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          parameters.put("scrollable", false);
          parameters.put("replyTo", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
          parameters.put("addFileAction", ((_FunctionTypes._void_P3_E0)((_FunctionTypes._void_P3_E0)__con__.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"))));
          parameters.put("attachmentUpdated", ((_FunctionTypes._void_P0_E0)((_FunctionTypes._void_P0_E0)__con__.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"))));
          parameters.put("printView", ((Boolean)__con__.getCurrentTemplateComponent().getTemplateParameters().get("printView")));

        }
        TemplateComponent parentTemplateComponent_1 = __con__.getCurrentTemplateComponent();
        TemplateComponent templateComponent_1;
        if (parentTemplateComponent_1 != null) {
          String refName_1 = "c";
          templateComponent_1 = __con__.getOldChildTemplateComponent(refName_1);
          if (templateComponent_1 == null) {
            templateComponent_1 = new Comments_HtmlTemplateComponent(parentTemplateComponent_1, refName_1, parameters);
          } else {
            templateComponent_1.setTemplateParameters(parameters);
          }
        } else {
          templateComponent_1 = new Comments_HtmlTemplateComponent();
          templateComponent_1.setTemplateParameters(parameters);
        }
        templateComponent_1.setRefName("c");
        TemplateComponent parentComponent_1 = __con__.getCurrentTemplateComponent();
        if (parentComponent_1 != null) {
          parentComponent_1.addChildTemplateComponent(templateComponent_1.getTemplateName(), templateComponent_1);
        }
        // Comments is the only child whose wrapper answers true to shouldRenderUnWrapped. The
        // History, Linked Issues and plugin tab wrappers answer false.
        new AbstractWrapper(templateComponent_1) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return true;
          }
        };
        TemplateComponent.buildTemplateComponent(templateComponent_1, __con__);

      }
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</div>");
      __con__.appendNewLine();
      __con__.appendIndent();
      __con__.append("");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</div>");
      __con__.appendNewLine();
      __con__.endContentBlock();
      __con__.appendIndent();
      // A separator cell follows every tab header, including the last one.
      __con__.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      __con__.appendNewLine();
      __con__.appendIndent();
      // History header cell. Its title shows the key stroke bound to SwitchToHistoryTab, and its
      // visible label is the fixed text History.
      __con__.append("<td");
      {
        __con__.append(" class=\"jt-tabpanel-item\"");
      }
      {
        __con__.append(" tabid=\"");
        __con__.append(HtmlStringUtil.html("History"));
        __con__.append("\"");
      }
      {
        __con__.append(" title=\"");
        __con__.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToHistoryTab").getPresentation()));
        __con__.append("\"");
      }
      __con__.append(">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.appendIndent();
      __con__.append("<div class=\"jt-panel-title\">");
      __con__.append("History");
      __con__.append("</div>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</td>");
      __con__.appendNewLine();
      __con__.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
      __con__.appendIndent();
      __con__.append("<div class=\"jt-panel-inactive\">");
      {
        // History child "h" receives only the issue. showTab looks up the same "h" key when index
        // 1 is activated.
        Map<String, Object> parameters = new StringHashMap();
        {
          parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

        }
        TemplateComponent parentTemplateComponent_2 = __con__.getCurrentTemplateComponent();
        TemplateComponent templateComponent_2;
        if (parentTemplateComponent_2 != null) {
          String refName_2 = "h";
          templateComponent_2 = __con__.getOldChildTemplateComponent(refName_2);
          if (templateComponent_2 == null) {
            templateComponent_2 = new IssueHistory_HtmlTemplateComponent(parentTemplateComponent_2, refName_2, parameters);
          } else {
            templateComponent_2.setTemplateParameters(parameters);
          }
        } else {
          templateComponent_2 = new IssueHistory_HtmlTemplateComponent();
          templateComponent_2.setTemplateParameters(parameters);
        }
        templateComponent_2.setRefName("h");
        TemplateComponent parentComponent_2 = __con__.getCurrentTemplateComponent();
        if (parentComponent_2 != null) {
          parentComponent_2.addChildTemplateComponent(templateComponent_2.getTemplateName(), templateComponent_2);
        }
        new AbstractWrapper(templateComponent_2) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(templateComponent_2, __con__);

      }
      __con__.append("</div>");
      __con__.appendNewLine();
      __con__.endContentBlock();
      __con__.appendIndent();
      __con__.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      __con__.appendNewLine();
      // Linked Issues header and body are written only outside print view. In print view, only
      // Comments (0) and History (1) have headers, so no plugin or links index can arise from the
      // rendered cells.
      if (!(((Boolean)__con__.getCurrentTemplateComponent().getTemplateParameters().get("printView")))) {
        __con__.appendIndent();
        __con__.append("<td");
        {
          __con__.append(" class=\"jt-tabpanel-item\"");
        }
        {
          __con__.append(" tabid=\"");
          __con__.append(HtmlStringUtil.html("Linked Issues"));
          __con__.append("\"");
        }
        {
          __con__.append(" title=\"");
          __con__.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToLinksTab").getPresentation()));
          __con__.append("\"");
        }
        __con__.append(">");
        __con__.appendNewLine();
        __con__.increaseIndent();
        __con__.appendIndent();
        __con__.append("<div class=\"jt-panel-title\">");
        __con__.appendNewLine();
        __con__.increaseIndent();
        __con__.appendIndent();
        __con__.append("Linked Issues ");
        __con__.appendNewLine();
        __con__.appendIndent();
        __con__.append("<span");
        {
          // The span gets id "issueLinksCount" through checkId and the fixed text "(?)". No count
          // is computed in this method.
          __con__.append(" " + "id" + "=\"").append(HtmlStringUtil.html(__con__.checkId("issueLinksCount"))).append("\"");
        }
        {
          __con__.append(" class=\"light\"");
        }
        __con__.append(">");
        __con__.append("(?)");
        __con__.append("</span>");
        __con__.appendNewLine();
        __con__.appendIndent();
        __con__.append("");
        __con__.appendNewLine();
        __con__.decreaseIndent();
        __con__.appendIndent();
        __con__.append("</div>");
        __con__.appendNewLine();
        __con__.decreaseIndent();
        __con__.appendIndent();
        __con__.append("</td>");
        __con__.appendNewLine();
        __con__.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
        __con__.appendIndent();
        __con__.append("<div class=\"jt-panel-inactive\">");
        __con__.appendNewLine();
        __con__.increaseIndent();
        __con__.appendIndent();
        {
          // IssueLinks child "ilc" receives the "permittedLinkedIssues" parameter under the
          // different key "permittedLinks", along with issue, searchRequest, filterData and
          // addFileAction.
          Map<String, Object> parameters = new StringHashMap();
          {
            parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            parameters.put("searchRequest", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
            parameters.put("permittedLinks", ((IssuesView)__con__.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues")));
            parameters.put("filterData", ((FilterData)__con__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
            parameters.put("addFileAction", ((_FunctionTypes._void_P3_E0)((_FunctionTypes._void_P3_E0)__con__.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"))));

          }
          TemplateComponent parentTemplateComponent_3 = __con__.getCurrentTemplateComponent();
          TemplateComponent templateComponent_3;
          if (parentTemplateComponent_3 != null) {
            String refName_3 = "ilc";
            templateComponent_3 = __con__.getOldChildTemplateComponent(refName_3);
            if (templateComponent_3 == null) {
              templateComponent_3 = new IssueLinks_HtmlTemplateComponent(parentTemplateComponent_3, refName_3, parameters);
            } else {
              templateComponent_3.setTemplateParameters(parameters);
            }
          } else {
            templateComponent_3 = new IssueLinks_HtmlTemplateComponent();
            templateComponent_3.setTemplateParameters(parameters);
          }
          templateComponent_3.setRefName("ilc");
          TemplateComponent parentComponent_3 = __con__.getCurrentTemplateComponent();
          if (parentComponent_3 != null) {
            parentComponent_3.addChildTemplateComponent(templateComponent_3.getTemplateName(), templateComponent_3);
          }
          new AbstractWrapper(templateComponent_3) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          TemplateComponent.buildTemplateComponent(templateComponent_3, __con__);

        }
        __con__.appendNewLine();
        __con__.decreaseIndent();
        __con__.appendIndent();
        __con__.append("</div>");
        __con__.appendNewLine();
        __con__.endContentBlock();
        __con__.appendIndent();
        __con__.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
        __con__.appendNewLine();
      }
      if (!(((Boolean)__con__.getCurrentTemplateComponent().getTemplateParameters().get("printView")))) {
        // One header and one body per visible plugin tab, in list order. Header position k in the
        // loop corresponds to showTab index k + 3; for example, the first plugin tab is index 3.
        for (final IssueTab t : visibleIssueTabs) {
          __con__.appendIndent();
          __con__.append("<td");
          {
            __con__.append(" class=\"jt-tabpanel-item\"");
          }
          {
            __con__.append(" tabid=\"");
            // tabid comes from the plugin tab's id. The visible label comes from getName evaluated
            // for this issue.
            __con__.append(HtmlStringUtil.html(t.getId()));
            __con__.append("\"");
          }
          __con__.append(">");
          __con__.appendNewLine();
          __con__.increaseIndent();
          __con__.appendIndent();
          __con__.append("<div class=\"jt-panel-title\">");
          __con__.append(t.getName(((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          __con__.append("</div>");
          __con__.appendNewLine();
          __con__.decreaseIndent();
          __con__.appendIndent();
          __con__.append("</td>");
          __con__.appendNewLine();
          __con__.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
          __con__.appendIndent();
          __con__.append("<div class=\"jt-panel-inactive\">");
          {
            Map<String, Object> parameters = new StringHashMap();
            {
              parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

            }
            TemplateComponent parentTemplateComponent_4 = __con__.getCurrentTemplateComponent();
            TemplateComponent templateComponent_4;
            // The template is resolved by name at runtime through TemplateComponent.create instead
            // of a fixed class, because each plugin tab supplies its own template name.
            String templateName = t.getTemplateName();
            if (parentTemplateComponent_4 != null) {
              // The reuse key is derived from "pluginTab" and the tab's template name, so two
              // plugin tabs with different templates get different keys. showTab rebuilds this
              // same key to find the child.
              String refName_4 = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
              templateComponent_4 = __con__.getOldChildTemplateComponent(refName_4);
              if (templateComponent_4 == null) {
                templateComponent_4 = TemplateComponent.create(templateName, parentTemplateComponent_4, refName_4, parameters);
              } else {
                templateComponent_4.setTemplateParameters(parameters);
              }
            } else {
              templateComponent_4 = TemplateComponent.create(templateName);
              templateComponent_4.setTemplateParameters(parameters);
            }
            // dynamic references Dependency adding
            {
              LinkUtil.addDynamicTemplateScriptDependencies(__con__, templateName);
            }
            // After creation or reuse, the ref name is the plain "pluginTab" and the template name
            // is stored as call param. The derived key from above is used only to look up the old
            // child.
            templateComponent_4.setRefName("pluginTab");
            // The same template name appears three times here: as the create argument, as the
            // reuse key suffix and as the call param. Changing one without the others would break
            // reuse or the showTab lookup.
            templateComponent_4.setCallParam(t.getTemplateName());
            TemplateComponent parentComponent_4 = __con__.getCurrentTemplateComponent();
            if (parentComponent_4 != null) {
              // As with the fixed children, the plugin child is registered under its template name
              // before being built into the body.
              parentComponent_4.addChildTemplateComponent(templateComponent_4.getTemplateName(), templateComponent_4);
            }
            new AbstractWrapper(templateComponent_4) {
              public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                return false;
              }
            };
            TemplateComponent.buildTemplateComponent(templateComponent_4, __con__);

          }
          __con__.append("</div>");
          __con__.appendNewLine();
          __con__.endContentBlock();
          __con__.appendIndent();
          __con__.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
          __con__.appendNewLine();
        }
        // After the plugin tabs, an empty line is written at the current indent before the row is
        // closed.
        __con__.appendIndent();
        __con__.append("");
        __con__.appendNewLine();
      }
      // Closing sequence: each decreaseIndent pairs with an earlier increaseIndent. If a nesting
      // level is added or removed above, its partner here must change too, or later lines are
      // misindented.
      __con__.appendIndent();
      __con__.append("");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</tr>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</tbody>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</table>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</td>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</tr>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</tbody>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</table>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</div>");
      __con__.appendNewLine();
      __con__.appendIndent();
      // Content area. All tab bodies collected in the named block are emitted here, after the
      // navigation table has been closed.
      __con__.append("<div class=\"jt-tabpanel-content\">");
      __con__.appendNewLine();
      __con__.increaseIndent();
      __con__.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_issueTabs");
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</div>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</div>");
      __con__.appendNewLine();
      __con__.decreaseIndent();
      __con__.appendIndent();
      __con__.append("</div>");
      __con__.appendNewLine();
    }
  }

  /**
   * Builds the child component tree without writing markup. It uses the same ref names, parameters
   * and printView conditions as renderTemplate, so a parameter added to one must be added to the
   * other. Here a reused child is checked first. Without a parent, the child is constructed with
   * its parameters directly, and each child is expanded recursively through buildComponentTree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext __con__) {
    {
      Map<String, Object> parameters = new StringHashMap();
      {
        parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        parameters.put("isAttribute", false);

      }
      TemplateComponent parentTemplateComponent = __con__.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {
        String refName = "ct";
        templateComponent = __con__.getOldChildTemplateComponent(refName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(parameters);
        } else {
          templateComponent = new CommentsTitle_HtmlTemplateComponent(parentTemplateComponent, refName, parameters);
        }
        // Fixed children are registered with the parent directly in the parent branch. No
        // setRefName call is made for them here.
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      } else {
        templateComponent = new CommentsTitle_HtmlTemplateComponent(parameters);
      }
      TemplateComponent.buildComponentTree(templateComponent, __con__);

    }
    {
      // Comments child parameters, mirroring the "c" block in renderTemplate key for key.
      Map<String, Object> parameters = new StringHashMap();
      {
        parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        parameters.put("scrollable", false);
        parameters.put("replyTo", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
        parameters.put("addFileAction", ((_FunctionTypes._void_P3_E0)((_FunctionTypes._void_P3_E0)__con__.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"))));
        parameters.put("attachmentUpdated", ((_FunctionTypes._void_P0_E0)((_FunctionTypes._void_P0_E0)__con__.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"))));
        parameters.put("printView", ((Boolean)__con__.getCurrentTemplateComponent().getTemplateParameters().get("printView")));

      }
      TemplateComponent parentTemplateComponent_1 = __con__.getCurrentTemplateComponent();
      TemplateComponent templateComponent_1;
      if (parentTemplateComponent_1 != null) {
        String refName_1 = "c";
        templateComponent_1 = __con__.getOldChildTemplateComponent(refName_1);
        if (templateComponent_1 != null) {
          templateComponent_1.setTemplateParameters(parameters);
        } else {
          templateComponent_1 = new Comments_HtmlTemplateComponent(parentTemplateComponent_1, refName_1, parameters);
        }
        parentTemplateComponent_1.addChildTemplateComponent(templateComponent_1.getTemplateName(), templateComponent_1);
      } else {
        templateComponent_1 = new Comments_HtmlTemplateComponent(parameters);
      }
      TemplateComponent.buildComponentTree(templateComponent_1, __con__);

    }
    {
      // History child parameters: only the issue, as in renderTemplate.
      Map<String, Object> parameters = new StringHashMap();
      {
        parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

      }
      TemplateComponent parentTemplateComponent_2 = __con__.getCurrentTemplateComponent();
      TemplateComponent templateComponent_2;
      if (parentTemplateComponent_2 != null) {
        String refName_2 = "h";
        templateComponent_2 = __con__.getOldChildTemplateComponent(refName_2);
        if (templateComponent_2 != null) {
          templateComponent_2.setTemplateParameters(parameters);
        } else {
          templateComponent_2 = new IssueHistory_HtmlTemplateComponent(parentTemplateComponent_2, refName_2, parameters);
        }
        parentTemplateComponent_2.addChildTemplateComponent(templateComponent_2.getTemplateName(), templateComponent_2);
      } else {
        templateComponent_2 = new IssueHistory_HtmlTemplateComponent(parameters);
      }
      TemplateComponent.buildComponentTree(templateComponent_2, __con__);

    }
    // Same print view condition as renderTemplate, so the "ilc" child exists in the tree exactly
    // when its tab is rendered.
    if (!(((Boolean)__con__.getCurrentTemplateComponent().getTemplateParameters().get("printView")))) {
      {
        Map<String, Object> parameters = new StringHashMap();
        {
          parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          parameters.put("searchRequest", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
          // The same rename applies here: permittedLinkedIssues is passed as permittedLinks.
          parameters.put("permittedLinks", ((IssuesView)__con__.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues")));
          parameters.put("filterData", ((FilterData)__con__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
          parameters.put("addFileAction", ((_FunctionTypes._void_P3_E0)((_FunctionTypes._void_P3_E0)__con__.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"))));

        }
        TemplateComponent parentTemplateComponent_3 = __con__.getCurrentTemplateComponent();
        TemplateComponent templateComponent_3;
        if (parentTemplateComponent_3 != null) {
          String refName_3 = "ilc";
          templateComponent_3 = __con__.getOldChildTemplateComponent(refName_3);
          if (templateComponent_3 != null) {
            templateComponent_3.setTemplateParameters(parameters);
          } else {
            templateComponent_3 = new IssueLinks_HtmlTemplateComponent(parentTemplateComponent_3, refName_3, parameters);
          }
          parentTemplateComponent_3.addChildTemplateComponent(templateComponent_3.getTemplateName(), templateComponent_3);
        } else {
          templateComponent_3 = new IssueLinks_HtmlTemplateComponent(parameters);
        }
        TemplateComponent.buildComponentTree(templateComponent_3, __con__);

      }
    }
    // Iterates visibleIssueTabs, which onEnter filled for this non print view.
    if (!(((Boolean)__con__.getCurrentTemplateComponent().getTemplateParameters().get("printView")))) {
      for (IssueTab t : visibleIssueTabs) {
        {
          Map<String, Object> parameters = new StringHashMap();
          {
            parameters.put("issue", ((Entity)__con__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

          }
          TemplateComponent parentTemplateComponent_4 = __con__.getCurrentTemplateComponent();
          TemplateComponent templateComponent_4;
          String templateName = t.getTemplateName();
          if (parentTemplateComponent_4 != null) {
            // The same derived key as in renderTemplate, so a child built here is the one render
            // finds and reuses.
            String refName_4 = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
            templateComponent_4 = __con__.getOldChildTemplateComponent(refName_4);
            if (templateComponent_4 != null) {
              templateComponent_4.setTemplateParameters(parameters);
            } else {
              templateComponent_4 = TemplateComponent.create(templateName, parentTemplateComponent_4, refName_4, parameters);
            }
          } else {
            templateComponent_4 = TemplateComponent.create(templateName);
            templateComponent_4.setTemplateParameters(parameters);
          }
          // Ref name and call param match the render path. In this method the plugin child is not
          // added to the parent, and no script dependencies are added for it.
          templateComponent_4.setRefName("pluginTab");
          templateComponent_4.setCallParam(t.getTemplateName());
          TemplateComponent.buildComponentTree(templateComponent_4, __con__);

        }
      }
    }
  }

  /**
   * Sends the re-rendered body of the activated tab as a command response. Index 0 (Comments) and
   * negative indexes match no branch, so nothing is sent for them, but the transaction steps still
   * run. The children are looked up by the same keys the render and tree-building passes used.
   */
  public void showTab(int index) {
    // A separate transaction is used only when there is no thread session or the thread session is
    // not the executor's session. Otherwise the existing thread session is used, and start,
    // exception handling and epilog are all left to whoever owns it.
    ITransactionExecutor theExecutor = executor;
    boolean myTransaction;
    TransientStoreSession mySession;
    {
      TransientStoreSession threadSession = theExecutor.getThreadSession();
      myTransaction = threadSession == null || threadSession != theExecutor.getSession();
      if (myTransaction) {
        mySession = theExecutor.prolog();
      } else {
        mySession = threadSession;
      }
    }
    try {
      // start is called only for a transaction opened by this method, after prolog has produced
      // its session.
      if (myTransaction) {
        theExecutor.start();
      }
      // Index 1 loads the History child "h" and index 2 loads the Links child "ilc". Any index
      // above 2 is a plugin tab; for example, index 4 gives visibleIssueTabs element 1, whose
      // template name rebuilds the "pluginTab" key.
      if (index == 1) {
        // HtmlTemplate.load renders the child's template, and the result is handed with that child
        // to Widget.addCommandResponseSafe.
        Widget.addCommandResponseSafe(((IssueHistory_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("h")), HtmlTemplate.load(((IssueHistory_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("h"))));
      } else if (index == 2) {
        Widget.addCommandResponseSafe(((IssueLinks_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ilc")), HtmlTemplate.load(((IssueLinks_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ilc"))));
      } else if (index > 2) {
        // The list element is looked up twice, once for the child argument and once for the load
        // argument. Both calls derive the same key from the same list position.
        Widget.addCommandResponseSafe(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("pluginTab", ListSequence.fromList(visibleIssueTabs).getElement(index - 3).getTemplateName()))), HtmlTemplate.load(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("pluginTab", ListSequence.fromList(visibleIssueTabs).getElement(index - 3).getTemplateName())))));
      }
    } catch (Throwable ex) {
      if (myTransaction) {
        theExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs for a self-opened transaction even when an exception was thrown. An inherited
      // session is never closed here.
      if (myTransaction) {
        theExecutor.epilog(mySession);
      }
    }
  }
  /**
   * Static accessor for visibleIssueTabs. A null instance yields null instead of throwing.
   */
  public static List<IssueTab> get$VisibleIssueTabs(IssueTabs_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.visibleIssueTabs;
    }
    return null;
  }
  /**
   * Static setter for visibleIssueTabs. It returns the value it stored, or null and stores nothing
   * when the instance is null.
   */
  public static List<IssueTab> set$VisibleIssueTabs(IssueTabs_HtmlTemplateComponent instance, List<IssueTab> value) {
    if (instance != null) {
      instance.visibleIssueTabs = value;
      return value;
    }
    return null;
  }

}
