/*
 * Builds the HTML issue list for one page of search results and keeps its child components in step
 * with it. onEnter calls init, which takes the filter's issue sequence, cuts out the pager's
 * current page and stores it as a list in the issues field. renderTemplate writes the markup, and
 * doBuildComponentTree builds the component tree without writing markup. Both attach the same
 * children in the same order: a select-all child named "sai", then one IssueItem per created
 * issue, then one per page issue not among the created ones. Client script calls back into the
 * event handlers to toggle an item's edit mode or to load an issue's plain-text description for
 * copying. Every public method opens its own session through the executor only when the thread is
 * not already in the executor's session.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.debug.search.Timings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueList_HtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(IssueList_HtmlTemplateComponent.class);

  /**
   * The current page of issues. init sets it to a materialized list so that rendering and tree
   * building walk the same entities without running the query again. It stays null until init has
   * run.
   */
  private Iterable<Entity> issues;
  /**
   * The issue last reported through an issueRefreshed callback. All item callbacks share this
   * field, so when a different item reports, the one stored here can be closed.
   */
  private Entity expanedOrEditIssue;
  /**
   * The executor last registered through setCurrentExecutorInLongTransactionState. When a
   * different one replaces it, this one is reverted if it is still in a long transaction.
   */
  private CustomIssueExecutor currentIssueExecutor;
  /**
   * The constructors differ only in which of controller, parent, template name and parameters they
   * pass on. The forms without a name use the template name "IssueList".
   */
  public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueList", templateParameters);
  }
  public IssueList_HtmlTemplateComponent() {
    super(null, null, "IssueList");
  }
  @Override
  protected void initEventHandlers() {
    // Defaults issueListFocused to false before rendering. renderTemplate passes this value to
    // Boolean.toString, which unboxes it, so a missing value would fail there.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        if (((Boolean) getTemplateParameters().get("issueListFocused")) == null) {
          getTemplateParameters().put("issueListFocused", false);
        }
      }
    };

    // The event path must match the one the rendered script posts to in toggleEditMode, and the
    // issue arrives under the same "__param__i" key the script sends.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleIssueEditMode")) {
      public void handle() {
        toggleIssueEditMode(ControllerOperations.<Entity>getEventParameter("__param__i", Entity.class));
      }
    });
    // Receives the issue in "__param__i" and answers with a script response that fills the
    // clipboard text (see setTextCopierDescription).
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setTextCopierDescription")) {
      public void handle() {
        setTextCopierDescription(ControllerOperations.<Entity>getEventParameter("__param__i", Entity.class));
      }
    });
  }
  @Override
  protected void createExecutor() {
    // Every public method below consults this executor. When the thread's session is already the
    // executor's session, the methods run inside it without their own prolog and epilog.
    executor = new InheritTransactionExecutor();
  }
  @Override
  protected void onEnter() {
    // Sets the same issueListFocused default as the before-render handler, then loads the page so
    // that issues is filled before any render or tree build reads it.
    if (((Boolean) getTemplateParameters().get("issueListFocused")) == null) {
      getTemplateParameters().put("issueListFocused", false);
    }
    init();
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The wrapper div's id is recorded as this component's refresh element. If tryRenderHidden
    // takes over the render, none of the markup below is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issues-wrapper ");
    // Appends the detail-level class from getIssueContentStyleClass. When that method returns an
    // empty string, the class attribute is just "issues-wrapper ".
    builderContext.append(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueContentStyleClass());
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sbToggler"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sbToggler"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip shows the key stroke bound to CollapseExpandSidebar, looked up in the
    // keyContainer bean, and the text is HTML-escaped because it sits inside an attribute.
    builderContext.append(HtmlStringUtil.html("Expand/collapse sidebar (" + (((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseExpandSidebar").getPresentation()) + ")"));
    builderContext.append("\"");
    builderContext.append(" class=\"sb-toggler-wrapper ");
    // Adds sb-hidden to the toggler's classes when the session field sidebarHidden reads true.
    if ((Boolean) BaseApplication.getSessionField("sidebarHidden", true)) {
      builderContext.append("sb-hidden");
    }
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"sb-toggler\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sbToggler-inner"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sbToggler-inner"))));
    builderContext.append("\"");
    builderContext.append(" class=\"sb-toggler-ico\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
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
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The select-all child gets searchRequest, filterData and pagerInfo. It has the fixed name
    // "sai", so an existing child from the previous render is reused and only its parameters are
    // replaced.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "sai";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("sai");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Newly created issues are rendered first, ahead of the page. Each item is named by
    // ParameterUtil.getParameterString("i", issue), so the same issue finds its old child again
    // and keeps that child's state across renders.
    if (((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) != null) {
      for (Entity i : ((Iterable<Entity>) ((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")))) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", i);
        childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        // issueRefreshed is called once per item, so each item receives its own callback. All
        // these callbacks write the shared expanedOrEditIssue field.
        childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          // toggleIssueEditMode and the issueRefreshed callback look children up under this same
          // name. Changing how the name is built would break those lookups.
          String childTemplateName = ParameterUtil.getParameterString("i", i);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent();
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("i");
        childTemplateComponent1.setCallParam(i);
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        builderContext.appendNewLine();
      }
    }
    // Page issues already shown as created issues are skipped, so each appears once. For example,
    // created [C] and page [A, C, B] render in the order C, A, B.
    for (Entity i : Sequence.fromIterable(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.contains(((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")), it));
      }
    })) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", i);
      childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
      childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = ParameterUtil.getParameterString("i", i);
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new IssueItem_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("i");
      childTemplateComponent1.setCallParam(i);
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      // The output is flushed after each page item, so long pages are written out item by item
      // rather than held until the end.
      builderContext.flush();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script block registers the list with the client app. It passes the content element's id,
    // the CSS class names used for selected, outlined, checked and focused rows, the focus flag,
    // and a toggleEditMode callback.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.updateIssueList({content: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issuesContent"))));
    builderContext.append("\", []).id, selectedItemClass: \"selected\", outlineItemClass: \"create\", checkedItemClass: \"checked\", focusedItemClass: \"focused\", focusOnLoad: ");
    // Boolean.toString unboxes the parameter here, which is why both onEnter and the before-render
    // handler make sure it is set.
    builderContext.append(Boolean.toString(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueListFocused"))));
    builderContext.append(", toggleEditMode: function (issueId) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // The client callback posts the issue id to methodCall_toggleIssueEditMode, the event that
    // initEventHandlers maps to toggleIssueEditMode.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleIssueEditMode")));
    builderContext.append("\", {__param__i: issueId});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Recomputes the sidebar toggler's position and height 5 ms later, after the new list markup
    // is in place.
    builderContext.append("window.setTimeout(jQuery.proxy(charisma.smartui.App.APP.updateSidebarTogglerPositionAndHeight, charisma.smartui.App.APP), 5);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.TextCopier.getInstance(\"");
    // Sets up the text-copier helper with the classpath URI of the clipboard resource, escaped as
    // a string literal.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("/clipboard/copier.swf", false)));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Mirrors renderTemplate's child creation without writing markup: "sai" first, then created
   * issues, then the filtered page issues, reusing old children by name. The two methods must stay
   * in the same order with the same parameters. Without a current component, the children are
   * built detached through their parameter constructors.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "sai";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike renderTemplate, this method links the child to the parent only inside the branch
      // where a parent exists.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    if (((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) != null) {
      for (Entity i : ((Iterable<Entity>) ((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")))) {
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", i);
        childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = ParameterUtil.getParameterString("i", i);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }
    for (Entity i : Sequence.fromIterable(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.contains(((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")), it));
      }
    })) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", i);
      childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
      childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = ParameterUtil.getParameterString("i", i);
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Loads the current page into issues. Both getIssues flags are passed as true.
   */
  public void init() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Iterable<Entity> source = ((FilterData) getTemplateParameters().get("filterData")).getIssues(true, true);

      // A warning is logged when the source is neither a persistent iterable nor a query tree, so
      // skip and take below work on an in-memory sequence. The warning includes the filter's input
      // query.
      if (!(QueryOperations.isPersistentIterableOrQueryTree(source)) && log.isWarnEnabled()) {
        log.warn("In-memory sequence detected for query: " + ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery());
      }
      // The page window comes from the pager. The take count (from + pageSize) - from equals
      // pageSize. For example, from=40 and pageSize=20 skip 40 issues and take the next 20.
      int from = ((PagerInfo) getTemplateParameters().get("pagerInfo")).getCurrentFirstRow();
      int pageSize = ((PagerInfo) getTemplateParameters().get("pagerInfo")).getPageSize();
      Iterable<Entity> pageData = QueryOperations.take(QueryOperations.skip(source, from), (from + pageSize) - (from));
      final Timings t = new Timings();
      // Materializing the page here runs the query once. The timing checkpoint measures that step,
      // and the info log reports the total in formatted nanoseconds.
      this.issues = Sequence.fromIterable(pageData).toListSequence();
      t.checkpoint("toList");

      if (log.isInfoEnabled()) {
        log.info("Getting page for query [" + ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery() + "] took " + t.formatNanos(t.getTotal()));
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
      // Only the method that called prolog closes the session with epilog. Calls nested in an
      // existing executor session leave it open for the caller.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Reloads the page and queues a refresh of this component in one executor session, so a query or
   * filter change reaches the client without a full page render.
   */
  public void reload() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      init();
      // The refresh response is added only after init has replaced issues, so the refreshed markup
      // shows the new page.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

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
   * Finds the item child under the same name the render used for this issue. If the issue has no
   * child, such as an issue that is not on the current page, nothing happens.
   */
  public void toggleIssueEditMode(Entity i) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      IssueItem_HtmlTemplateComponent tpl = ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", i)));

      if (tpl != null) {
        tpl.toggleEditMode();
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
  /**
   * Returns a callback that items call when they refresh. The session wrapper covers only building
   * the closure, not the later calls to it.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(final Entity issue) {
          // Closes the previously stored issue only when it is set, differs from the reporting
          // issue, still has a child component, and that child has descriptionExpanded, edit or
          // commentsExpanded set to true.
          if (!(EntityOperations.equals(expanedOrEditIssue, null)) && !(EntityOperations.equals(expanedOrEditIssue, issue)) && ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", expanedOrEditIssue))) != null && (((Boolean) ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", expanedOrEditIssue))).getTemplateParameters().get("descriptionExpanded")) || ((Boolean) ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", expanedOrEditIssue))).getTemplateParameters().get("edit")) || ((Boolean) ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", expanedOrEditIssue))).getTemplateParameters().get("commentsExpanded")))) {
            ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", expanedOrEditIssue))).closeIssue();
          }
          // Stores the reporting issue even when nothing was closed, so the next different issue
          // to report is compared with this one.
          expanedOrEditIssue = issue;
        }
      };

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
   * Registers the executor for the issue currently being edited. A previous, different executor
   * still in a long transaction is reverted first. Registering the same executor again reverts
   * nothing, and passing null clears the registration.
   */
  public void setCurrentExecutorInLongTransactionState(CustomIssueExecutor executor) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (currentIssueExecutor != null && currentIssueExecutor != executor && currentIssueExecutor.isLongTransaction()) {
        currentIssueExecutor.revert();
      }
      currentIssueExecutor = executor;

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
   * Returns the executor registered last, or null when none has been registered or null was
   * passed.
   */
  public CustomIssueExecutor getCurrentExecutorInLongTransactionState() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return currentIssueExecutor;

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
   * Maps the search request's detail level to a CSS class: SUMMARY gives oneLine, PROPERTIES gives
   * twoLine, DESCRIPTION gives threeLine, and any other level gives an empty string. The level is
   * read through the SearchRequest persistent class for the searchRequest parameter.
   */
  public String getIssueContentStyleClass() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String styleClass = "";
      if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity) getTemplateParameters().get("searchRequest"))), DetailLevelImpl.SUMMARY.get())) {
        styleClass = "oneLine";
      } else if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity) getTemplateParameters().get("searchRequest"))), DetailLevelImpl.PROPERTIES.get())) {
        styleClass = "twoLine";
      } else if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity) getTemplateParameters().get("searchRequest"))), DetailLevelImpl.DESCRIPTION.get())) {
        styleClass = "threeLine";
      }

      return styleClass;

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
   * Sends the issue's description as plain text to the client's text copier. The description blob
   * is stripped of wiki markup, with issue links processed against this issue, and the result is
   * assigned to TextCopier.TEXT by a script eval response.
   */
  public void setTextCopierDescription(final Entity i) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The plain text is built in its own buffer first, so the escaping below applies to the
      // finished text and not to the processor's output step by step.
      final String description = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append(((CharismaWikiProcessorRemoveMarkup) CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(PrimitiveAssociationSemantics.<String>getBlobAsString(i, "description"))).setIssueLinkissue(i).processSafe(builderContext));
          builderContext.appendNewLine();
        }
      }, false);
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.TextCopier.TEXT = \"");
          // Text appended between saveBuffer and restoreBuffer is escaped as a string literal, so
          // quotes or line breaks in the description cannot end the quoted script value early.
          builderContext.saveBuffer();
          builderContext.append(description);
          builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
          builderContext.append("\";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, IssueList_HtmlTemplateComponent.this)));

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
