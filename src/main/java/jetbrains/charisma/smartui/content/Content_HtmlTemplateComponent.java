/*
 * Renders the issue-content block of a search page and handles the events of its toolbars and
 * issue list. Each render writes a wrapper div with a new-features popup child, then branches on
 * hasResults: either a top toolbar, issue list and bottom toolbar, or a message listing search
 * parse errors, or a "No issues found" message. The parent supplies "searchRequest", "filterData",
 * "pagerInfo", "addFileAction" and "f" as template parameters, and these are forwarded to the
 * children; the createdIssues field feeds both the branch choice and the children.
 * doBuildComponentTree repeats the same child setup and branch without markup, and handlers later
 * find the children by the names "tb", "il" and "bb". Every method that touches data runs through
 * the same executor pattern, which joins the thread's current session or opens and closes its own.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.update.FeatureType;
import jetbrains.charisma.smartui.update.NewFeaturesPopup_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A template component named "Content". Its state is the parent-supplied parameter map plus three
 * fields that are set before or during rendering and read by the render, the tree build and the
 * event handlers.
 */
public class Content_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Copied from the Boolean parameter "f" before each render and passed to the issue list as
   * "issueListFocused". The parent must supply "f", because unboxing a missing value into this
   * primitive throws.
   */
  private boolean issueListFocused;
  /**
   * Issues shown in addition to the filter's matches. It is set through append$CreatedIssues or
   * set$CreatedIssues and stays null until then. It makes hasResults true when non-empty, and it
   * provides "hasNewIssues", "createdIssues" and "createdIssuesCount" to the children.
   */
  private Iterable<Entity> createdIssues;
  /**
   * Visibility flag for the select-all child of the issue list. It is reset to false before every
   * render and flipped by each onSelectAll call.
   */
  private boolean selectAll;

  /**
   * Child form: there is no action controller, and the parent and template name come from the
   * caller.
   */
  public Content_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Content_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form driven by an action controller, with no parent component.
   */
  public Content_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Content_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form that uses the template name "Content" with the given parameters. The
   * no-argument form below uses the same name without parameters.
   */
  public Content_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Content", templateParameters);
  }

  public Content_HtmlTemplateComponent() {
    super(null, null, "Content");
  }

  /**
   * Installs the before-render hook and four handlers. Two handlers react to widgets inside the
   * children "tb" and "bb", and two react to method-call events that carry "__param__" arguments
   * from the client.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The cast and unboxing run on every render, so a missing or non-Boolean "f" fails here
        // before any markup is written.
        Content_HtmlTemplateComponent.this.issueListFocused = ((Boolean) Content_HtmlTemplateComponent.this.getTemplateParameters().get("f"));
        // Resetting the flag means the first onSelectAll after a render always turns the
        // select-all child on.
        Content_HtmlTemplateComponent.this.selectAll = false;
        // filterData is optional at this point. When it is present, its user objects are cleared
        // so each render starts from an empty set.
        if (Content_HtmlTemplateComponent.this.getTemplateParameters().get("filterData") != null) {
          ((FilterData) Content_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).clearUserObjects();
        }
      }
    };

    // The event name is resolved from the "detailLevelLink" widget of the child registered as
    // "tb". The handler stores the clicked entity (event parameter 0) as the search request's
    // detailLevel and commits it. It then recomputes the pager and re-renders this component. The
    // commit comes first, so the pager update and the refresh run after the new detail level has
    // been committed.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tb").getWidget("detailLevelLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.setToOne(((Entity) Content_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest")), "detailLevel", HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Content_HtmlTemplateComponent.this.updatePager();
        Content_HtmlTemplateComponent.this.refreshAndFocus();
      }
    }));

    // Fires when "issuesPerPage" changes in the "bb" child. The pager is updated before the issue
    // list is re-initialised so that init sees the new page size. The cast assumes "il" is
    // registered, which only happens when hasResults was true when the tree was built.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bb").getWidget("issuesPerPage").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Content_HtmlTemplateComponent.this.updatePager();
        ((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Content_HtmlTemplateComponent.this).get("il")).init();
        Content_HtmlTemplateComponent.this.refreshAndFocus();
      }
    }));

    // Client method call that forwards the "__param__issue" entity to toggleEditMode.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggleEditMode")) {
      public void handle() {
        Content_HtmlTemplateComponent.this.toggleEditMode(ControllerOperations.getEventParameter("__param__issue", Entity.class));
      }
    });

    // The "__param__issuesOnPageCount" parameter is unboxed with intValue, so the client must send
    // it.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onSelectAll")) {
      public void handle() {
        Content_HtmlTemplateComponent.this.onSelectAll(ControllerOperations.getEventParameter("__param__issuesOnPageCount", Integer.class).intValue());
      }
    });
  }

  /**
   * Supplies the executor that every transactional method below asks for the thread session,
   * prolog, start, handleException and epilog.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter: it returns this, so the created issues can be attached in the same expression
   * that builds the component. It must be called before rendering to take effect.
   */
  public Content_HtmlTemplateComponent append$CreatedIssues(final Iterable<Entity> issues) {
    this.createdIssues = issues;
    return this;
  }

  /**
   * Writes the markup and registers the children for one render. The NewFeaturesPopup child is
   * always written unless the component renders hidden. The branch after it must match
   * doBuildComponentTree, so that the children the handlers look up exist in both passes.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // This id is registered as the refresh element. refreshAndFocus later re-renders the element
    // it names.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue-content"));
    this.setRefreshElementId(id);
    // When the hidden rendering succeeds, nothing else is written, including the children and the
    // wrapper div.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issue-content"));
    builderContext.append("\"");
    HtmlComponentUtil.<TBuilderContext>addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue-content"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // <editor-fold desc="<Template Component { NewFeaturesPopup }: NewFeaturesPopup_HtmlTemplateComponent>">
    Map<String, Object> NewFeaturesPopup_componentParameters = new StringHashMap<Object>();
    // The popup is told to show features of type ISSUE_LIST. It is created in every non-hidden
    // render, whatever the search outcome.
    NewFeaturesPopup_componentParameters.put("type", FeatureType.ISSUE_LIST);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent NewFeaturesPopup_component;
    if (currentTemplateComponent != null) {
      String childTemplateName = "NewFeaturesPopup";
      // Reuses the child kept from a previous render under the same name and only replaces its
      // parameters. A new instance is created only when none exists. Reuse lets child state that
      // is not held in the parameter map survive re-renders.
      NewFeaturesPopup_component = builderContext.<NewFeaturesPopup_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
      if (NewFeaturesPopup_component == null) {
        NewFeaturesPopup_component = new NewFeaturesPopup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, NewFeaturesPopup_componentParameters);
      } else {
        NewFeaturesPopup_component.setTemplateParameters(NewFeaturesPopup_componentParameters);
      }
    } else {
      // Without a current component, the popup is created standalone, gets its parameters, and is
      // not registered as a child anywhere.
      NewFeaturesPopup_component = new NewFeaturesPopup_HtmlTemplateComponent();
      NewFeaturesPopup_component.setTemplateParameters(NewFeaturesPopup_componentParameters);
    }
    NewFeaturesPopup_component.setRefName("NewFeaturesPopup");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 !=  null) {
      // Registering the child under its template name is what lets getChildrenTemplateComponents
      // find it in later event handling.
      currentTemplateComponent1.addChildTemplateComponent(NewFeaturesPopup_component.getTemplateName(), NewFeaturesPopup_component);
    }
    TemplateComponent.buildTemplateComponent(NewFeaturesPopup_component, builderContext);
    //</editor-fold>
    if (((Content_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults()) {

      // <editor-fold desc="<Template Component { tb }: TopToolbar_HtmlTemplateComponent>">
      Map<String, Object> tb_componentParameters = new StringHashMap<Object>();
      tb_componentParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      tb_componentParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      tb_componentParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      // hasNewIssues is true exactly when createdIssues is non-empty, which is the same test that
      // hasResults uses for its second operand.
      tb_componentParameters.put("hasNewIssues", !(QueryOperations.isEmpty(this.createdIssues)));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent tb_component;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "tb";
        tb_component = builderContext.<TopToolbar_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (tb_component == null) {
          tb_component = new TopToolbar_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, tb_componentParameters);
        } else {
          tb_component.setTemplateParameters(tb_componentParameters);
        }
      } else {
        tb_component = new TopToolbar_HtmlTemplateComponent();
        tb_component.setTemplateParameters(tb_componentParameters);
      }
      // The ref name "tb" must match the name used by the detailLevelLink handler in
      // initEventHandlers.
      tb_component.setRefName("tb");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 !=  null) {
        currentTemplateComponent3.addChildTemplateComponent(tb_component.getTemplateName(), tb_component);
      }
      TemplateComponent.buildTemplateComponent(tb_component, builderContext);
      //</editor-fold>

      // <editor-fold desc="<Template Component { il }: IssueList_HtmlTemplateComponent>">
      Map<String, Object> il_componentParameters = new StringHashMap<Object>();
      il_componentParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      il_componentParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      il_componentParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      // The same createdIssues instance goes to the issue list and, as a count, to the bottom
      // toolbar below.
      il_componentParameters.put("createdIssues", this.createdIssues);
      il_componentParameters.put("issueListFocused", this.issueListFocused);
      il_componentParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent il_component;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "il";
        il_component = builderContext.<IssueList_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (il_component == null) {
          il_component = new IssueList_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, il_componentParameters);
        } else {
          il_component.setTemplateParameters(il_componentParameters);
        }
      } else {
        il_component = new IssueList_HtmlTemplateComponent();
        il_component.setTemplateParameters(il_componentParameters);
      }
      // "il" is the key under which toggleEditMode, onSelectAll and the issuesPerPage handler
      // reach this issue list.
      il_component.setRefName("il");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 !=  null) {
        currentTemplateComponent5.addChildTemplateComponent(il_component.getTemplateName(), il_component);
      }
      TemplateComponent.buildTemplateComponent(il_component, builderContext);
      //</editor-fold>

      // <editor-fold desc="<Template Component { bb }: BottomToolbar_HtmlTemplateComponent>">
      Map<String, Object> bb_componentParameters = new StringHashMap<Object>();
      bb_componentParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      bb_componentParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      bb_componentParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      // The bottom toolbar receives only the size of createdIssues, not the issues themselves.
      bb_componentParameters.put("createdIssuesCount", QueryOperations.getSize(this.createdIssues));
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent bb_component;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "bb";
        bb_component = builderContext.<BottomToolbar_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (bb_component == null) {
          bb_component = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, bb_componentParameters);
        } else {
          bb_component.setTemplateParameters(bb_componentParameters);
        }
      } else {
        bb_component = new BottomToolbar_HtmlTemplateComponent();
        bb_component.setTemplateParameters(bb_componentParameters);
      }
      // "bb" must match the name used by the issuesPerPage handler.
      bb_component.setRefName("bb");
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 !=  null) {
        currentTemplateComponent7.addChildTemplateComponent(bb_component.getTemplateName(), bb_component);
      }
      TemplateComponent.buildTemplateComponent(bb_component, builderContext);
      //</editor-fold>
    } else if (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData") != null && !(Sequence.fromIterable(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getParseErrors()).isEmpty())) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("parseError"));
      builderContext.append("\"");
      HtmlComponentUtil.<TBuilderContext>addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("parseError"))));
      builderContext.append("\"");
      // The extra "error" class is the only attribute difference from the "No issues found" div,
      // which reuses the "parseError" ref and label.
      builderContext.append(" class=\"nothing error\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1>Oops! Something wrong with your search request.</h1>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each parse error is turned into a message against the filter's project and HTML-escaped.
      // If there are three errors, there are three list items, in the order getParseErrors returns
      // them.
      for (ParseError error : ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getParseErrors()) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.append(HtmlStringUtil.html(error.getMessage(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject())));
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      // The link to other projects appears only when the filter is limited to a project. It points
      // to the "Issues" template and carries the filter's input query as "q".
      if (!(EntityOperations.equals(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), null))) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Try to search in <a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">other projects</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("parseError"));
      builderContext.append("\"");
      HtmlComponentUtil.<TBuilderContext>addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("parseError"))));
      builderContext.append("\"");
      builderContext.append(" class=\"nothing\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1>No issues found</h1>");
      builderContext.appendNewLine();
      if (!(EntityOperations.equals(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), null))) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("in project <b>");
        // The project name is HTML-escaped and falls back to "<undefined>" when the entity's name
        // property is not set.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), "name", String.class, "<undefined>")));
        builderContext.append("</b>. Try to search in <a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">other projects</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the issue-content div opened at the top of this method, whatever branch was taken.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing HTML. It uses the same children, parameters
   * and hasResults branch as renderTemplate, so the children that handlers look up by name exist
   * after a tree rebuild. Unlike renderTemplate, it sets no ref names, and without a current
   * component it uses the constructors that take parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> NewFeaturesPopup_templateParameters = new StringHashMap<Object>();
    NewFeaturesPopup_templateParameters.put("type", FeatureType.ISSUE_LIST);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent NewFeaturesPopup_component;
    if (currentTemplateComponent != null) {
      String NewFeaturesPopup_refName = "NewFeaturesPopup";
      NewFeaturesPopup_component = builderContext.<NewFeaturesPopup_HtmlTemplateComponent>getOldChildTemplateComponent(NewFeaturesPopup_refName);
      // An existing child keeps its identity and only gets the new parameters. This mirrors the
      // reuse rule in renderTemplate.
      if (NewFeaturesPopup_component != null) {
        NewFeaturesPopup_component.setTemplateParameters(NewFeaturesPopup_templateParameters);
      } else {
        NewFeaturesPopup_component = new NewFeaturesPopup_HtmlTemplateComponent(currentTemplateComponent, NewFeaturesPopup_refName, NewFeaturesPopup_templateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(NewFeaturesPopup_component.getTemplateName(), NewFeaturesPopup_component);
    } else {
      // A standalone popup is built but not attached to any parent.
      NewFeaturesPopup_component = new NewFeaturesPopup_HtmlTemplateComponent(NewFeaturesPopup_templateParameters);
    }
    // Recurses into the child, so its own subtree is rebuilt before the next sibling.
    TemplateComponent.buildComponentTree(NewFeaturesPopup_component, builderContext);
    // Same test as in renderTemplate. When it is false, no children beyond the popup are
    // registered, and lookups of "tb", "il" or "bb" find nothing.
    if (((Content_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults()) {

      //<editor-fold desc="<Template Component { tb }: TopToolbar_HtmlTemplateComponent>">
      Map<String, Object> tb_templateParameters = new StringHashMap<Object>();
      tb_templateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      tb_templateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      tb_templateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      // Computed exactly as in renderTemplate, so both passes give the toolbar the same value.
      tb_templateParameters.put("hasNewIssues", !(QueryOperations.isEmpty(this.createdIssues)));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent tb_component;
      if (currentTemplateComponent1 != null) {
        String tb_refName = "tb";
        tb_component = builderContext.<TopToolbar_HtmlTemplateComponent>getOldChildTemplateComponent(tb_refName);
        if (tb_component != null) {
          tb_component.setTemplateParameters(tb_templateParameters);
        } else {
          tb_component = new TopToolbar_HtmlTemplateComponent(currentTemplateComponent1, tb_refName, tb_templateParameters);
        }
        // Registration under the template name "tb" is what FakeTemplateComponent-based handler
        // names and getChildrenTemplateComponents depend on.
        currentTemplateComponent1.addChildTemplateComponent(tb_component.getTemplateName(), tb_component);
      } else {
        tb_component = new TopToolbar_HtmlTemplateComponent(tb_templateParameters);
      }
      TemplateComponent.buildComponentTree(tb_component, builderContext);
      //</editor-fold>

      //<editor-fold desc="<Template Component { il }: IssueList_HtmlTemplateComponent>">
      Map<String, Object> il_templateParameters = new StringHashMap<Object>();
      il_templateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      il_templateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      il_templateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      il_templateParameters.put("createdIssues", this.createdIssues);
      // The value is read from the field that was filled from "f" in the before-render hook.
      il_templateParameters.put("issueListFocused", this.issueListFocused);
      il_templateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent il_component;
      if (currentTemplateComponent2 != null) {
        String il_refName = "il";
        il_component = builderContext.<IssueList_HtmlTemplateComponent>getOldChildTemplateComponent(il_refName);
        if (il_component != null) {
          il_component.setTemplateParameters(il_templateParameters);
        } else {
          il_component = new IssueList_HtmlTemplateComponent(currentTemplateComponent2, il_refName, il_templateParameters);
        }
        currentTemplateComponent2.addChildTemplateComponent(il_component.getTemplateName(), il_component);
      } else {
        il_component = new IssueList_HtmlTemplateComponent(il_templateParameters);
      }
      TemplateComponent.buildComponentTree(il_component, builderContext);
      //</editor-fold>

      //<editor-fold desc="<Template Component { bb }: BottomToolbar_HtmlTemplateComponent>">
      Map<String, Object> bb_templateParameters = new StringHashMap<Object>();
      bb_templateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      bb_templateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      bb_templateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      // Same size computation as the render pass, so the toolbar's parameter agrees between the
      // two passes.
      bb_templateParameters.put("createdIssuesCount", QueryOperations.getSize(this.createdIssues));
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent bb_component;
      if (currentTemplateComponent3 != null) {
        String bb_refName = "bb";
        bb_component = builderContext.<BottomToolbar_HtmlTemplateComponent>getOldChildTemplateComponent(bb_refName);
        if (bb_component != null) {
          bb_component.setTemplateParameters(bb_templateParameters);
        } else {
          bb_component = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent3, bb_refName, bb_templateParameters);
        }
        currentTemplateComponent3.addChildTemplateComponent(bb_component.getTemplateName(), bb_component);
      } else {
        bb_component = new BottomToolbar_HtmlTemplateComponent(bb_templateParameters);
      }
      TemplateComponent.buildComponentTree(bb_component, builderContext);
      //</editor-fold>
    }
  }

  /**
   * Queues a re-render of this component's refresh element, then a client script that focuses the
   * issue list. Both handlers in initEventHandlers end with this call.
   */
  public void refreshAndFocus() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean begin_ = false;
    // If the thread already holds the executor's session, the method joins it and begin_ stays
    // false. Otherwise prolog opens a session and begin_ marks this call as its owner. The same
    // pattern in every method below keeps nested calls, such as focus inside refreshAndFocus, from
    // opening a second session.
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      begin_ = true;
    }
    try {
      if (begin_) {
        // Only the call that opened the session starts it, so a nested call never restarts the
        // caller's work.
        transactionExecutor.start();
      }
      // The refresh response is added before the focus script, so the client receives the new
      // markup first.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

      this.focus();
    } catch (Throwable t) {
      if (begin_) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      // Runs in finally, so the session the call opened is closed after both success and failure.
      // A joined call leaves the caller's session open.
      if (begin_) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Recomputes paging from the "pagerInfo" parameter, which must be present. The two handlers call
   * it before re-initialising or refreshing so that the new pager state is used.
   */
  private void updatePager() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean begin_ = false;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      begin_ = true;
    }
    try {
      if (begin_) {
        transactionExecutor.start();
      }
      ((PagerInfo) this.getTemplateParameters().get("pagerInfo")).update();
    } catch (Throwable t) {
      if (begin_) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (begin_) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Sends a client-side eval response instead of changing server state. The session wrapper still
   * applies because the script is built with this component as context.
   */
  private void focus() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean begin_ = false;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      begin_ = true;
    }
    try {
      if (begin_) {
        transactionExecutor.start();
      }
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext _context) {
          _context.appendIndent();
          _context.appendIndent();
          // The script waits 22 ms through window.setTimeout before acting, rather than focusing
          // at once.
          _context.append("window.setTimeout(function () {");
          _context.appendNewLine();
          _context.increaseIndent();
          _context.appendIndent();
          _context.append("var il = charisma.smartui.App.APP.issuesList;");
          _context.appendNewLine();
          _context.appendIndent();
          // The guard makes the script do nothing when the client application has no issues list
          // object, for example when the no-results markup was rendered.
          _context.append("if (il) {");
          _context.appendNewLine();
          _context.increaseIndent();
          _context.appendIndent();
          _context.append("il.focus();");
          _context.appendNewLine();
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("}");
          _context.appendNewLine();
          _context.appendNewLine();
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("}, 22);");
          _context.appendNewLine();
          _context.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable t) {
      if (begin_) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (begin_) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Toggles edit mode of one issue row. The row is looked up in the "il" child's children by the
   * key that getParameterString builds from "i" and the issue.
   */
  public void toggleEditMode(final Entity issue) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean begin_ = false;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      begin_ = true;
    }
    try {
      if (begin_) {
        transactionExecutor.start();
      }
      // A null issue, or an issue with no matching row on the current page, is skipped without
      // error. The lookup is repeated inside the branch because the matching row is not kept in a
      // variable.
      if (!(EntityOperations.equals(issue, null)) && TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("il")).get(ParameterUtil.getParameterString("i", issue)) != null) {
        ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("il")).get(ParameterUtil.getParameterString("i", issue))).toggleEditMode();
      }
    } catch (Throwable t) {
      if (begin_) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (begin_) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * True when the filter has matches or when createdIssues is non-empty. For example, a filter
   * with 0 matches and 2 created issues gives true, so the toolbars and list are rendered.
   */
  public boolean hasResults() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean begin_ = false;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      begin_ = true;
    }
    try {
      if (begin_) {
        transactionExecutor.start();
      }
      // If filterData is absent, the call here fails. In an owning call, that failure becomes
      // DoNothingException.
      return ((FilterData) this.getTemplateParameters().get("filterData")).hasResults() || !(QueryOperations.isEmpty(this.createdIssues));
    } catch (Throwable t) {
      if (begin_) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (begin_) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Flips selectAll and passes the new value and the page's issue count to the "sai" child of the
   * issue list. After a render the flag is false, so the first call shows the child with the given
   * count, and the second call hides it.
   */
  public void onSelectAll(final int issuesOnPageCount) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean begin_ = false;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      begin_ = true;
    }
    try {
      if (begin_) {
        transactionExecutor.start();
      }
      // The flag is kept on this component, not in the child, so it survives child re-creation
      // until the next before-render reset.
      this.selectAll = !(this.selectAll);
      ((SelectAllIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("il")).get("sai")).setVisible(this.selectAll, issuesOnPageCount);
    } catch (Throwable t) {
      if (begin_) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (begin_) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Null-safe static accessor: a null instance yields null instead of throwing.
   */
  public static Iterable<Entity> get$CreatedIssues(Content_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.createdIssues;
    }
    return null;
  }

  /**
   * Static setter that returns the value it stored. For a null instance it stores nothing and
   * returns null, even when the value is non-null.
   */
  public static Iterable<Entity> set$CreatedIssues(Content_HtmlTemplateComponent instance, Iterable<Entity> value) {
    if (instance != null) {
      instance.createdIssues = value;
      return value;
    }
    return null;
  }
}
