/*
 * Renders the issue search bar as HTML and queues the client-side scripts that make it work. The
 * bar holds a project picker, a search field with a submit button, a clear link, a recent-queries
 * list, and a nested status line shown only when both filter data and pager info are supplied. The
 * picker is a disabled text box when the current user can read issues in exactly one project, and
 * a combobox otherwise. That combobox fills its list through the Load event, which returns script
 * from getfilterProjectData. Its change event saves the chosen project on the user's profile and
 * redirects to the Issues page. onEnter can add a notice about text index progress. The public
 * methods run their work inside the transaction executor built by createExecutor.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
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

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The template parameters read here are "filterData", "pagerInfo", "project" and "searchRequest";
 * any of them may be absent, and most uses check for null first.
 */
public class SearchBar_HtmlTemplateComponent extends TemplateComponent {
  public SearchBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SearchBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SearchBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither an action controller nor a parent component, the template name is fixed to
   * "SearchBar", as it is in the no-argument constructor below.
   */
  public SearchBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchBar", templateParameters);
  }

  public SearchBar_HtmlTemplateComponent() {
    super(null, null, "SearchBar");
  }

  /**
   * Registers two handlers, both on the "filterProject" combobox widget: one for its change event
   * and one for its Load event.
   */
  @Override
  protected void initEventHandlers() {

    // On change, the selection is saved before the redirect is queued, so both happen within this
    // single event invocation.
    addEventHandler(new TemplateEventHandler(getWidget("filterProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The selected project is read back as an Entity from the labeled input of the widget
        // whose id belongs to the filterProject parameter.
        Entity project = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("filterProject")).getWidgetId(), Entity.class);
        // Stores the choice on the current user's profile under the "filterProject" association,
        // so it persists past this request.
        DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterProject", project);
        // The redirect carries the project's short name as projectKey and the text now typed in
        // the search field as q, so switching projects keeps the current query.
        Widget.addCommandResponseSafe(SearchBar_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(SearchBar_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      }
    }));

    // The client raises Load with "prefix" and "skip" event parameters; the script text built from
    // them is sent back as an eval response, which the browser runs to refill the list.
    addEventHandler(new TemplateEventHandler(getWidget("filterProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        String data = getfilterProjectData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));

  }

  /**
   * Every public method below reads this executor field, so it must be set before any of them is
   * called.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * The notice is only considered when filter data exists and its filter has a non-empty text
   * search, and it is only shown when more than 100 documents are still waiting to be indexed.
   */
  @Override
  protected void onEnter() {
    if (((FilterData) getTemplateParameters().get("filterData")) != null && Sequence.fromIterable(((FilterData) getTemplateParameters().get("filterData")).getFilter().getTextSearch(null)).isNotEmpty()) {
      final int pendingDocs = ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).pendingDocs();
      if (pendingDocs > 100) {
        // The total is the count of all Issue entities plus all User entities. It is raised to
        // pendingDocs if smaller, so the percentage never drops below zero and the divisor is
        // always above 100. Example: 300 pending of 1200 total gives (900 * 100) / 1200 = 75% in
        // integer arithmetic. 1500 pending against 1200 total lifts the total to 1500 and gives
        // 0%.
        int totalDocs = ((SizeUtil) ServiceLocator.getBean("sizeUtil")).getSize(QueryOperations.queryGetAll("Issue")) + ((SizeUtil) ServiceLocator.getBean("sizeUtil")).getSize(QueryOperations.queryGetAll("User"));
        if (pendingDocs > totalDocs) {
          totalDocs = pendingDocs;
        }
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInlineSystemMessage(this, "Text index building is in progress, search results may be inaccurate. " + ((totalDocs - pendingDocs) * 100 / totalDocs) + "% completed."));
      }
    }
  }

  /**
   * Writes the whole bar into builderContext in document order, opening and closing each div with
   * matching increaseIndent and decreaseIndent calls. Script snippets go into
   * "__JAVASCRIPT_CONTENT__" blocks, not inline markup.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer container id serves as the refresh element, so a refresh of this component
    // replaces the "spContainer" div.
    String id = ParameterUtil.getParameterString("spContainer");
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, nothing below runs and none of the markup or
    // scripts are produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // Outer container; the ClassToggler script further down toggles a class on this element.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("spContainer")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // The searchPanel div is tied to this component by its cn ref path and its labeled-input id.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel search-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The wrapper holds the west (project) and center (search) columns; the south status area is
    // added after the wrapper closes.
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-west search-west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The user's readable projects are fetched here to choose the picker form. The single-project
    // branch fetches them a second time to read the name of the first entry.
    builderContext.appendIndent();

    // project selection list
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident()).size() == 1) {
      // With exactly one project there is nothing to pick, so a disabled text input shows that
      // project's name.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"combobox selectProject\"");
      builderContext.append(">");
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oneProject"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("oneProject"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oneProject"))));
      builderContext.append("\"");
      builderContext.append(" disabled=\"true\"");

      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\"");
      builderContext.append(" value=\"");
      // The value is registered under the posted parameter name for "oneProject". A missing name
      // shows as "<undefined>".
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String) PrimitiveAssociationSemantics.get((Entity) ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident()).get(0), "name", String.class, "<undefined>")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oneProject"), true, new Object[0]), false)));
      builderContext.append("\"/>");

      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {

      // With zero or several projects, the selected value is the "project" template parameter,
      // registered under the posted "filterProject" name; a null value means no project is
      // selected.
      builderContext.appendIndent();
      final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterProject"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox selectProject\"");
      builderContext.append(" customClass=\"selectProject\"");

      // The selected project's converted id is written both on the wrapper (_valueId) and on the
      // inner input (valueId); a null project is written through the same converter.
      builderContext.append(" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(" nocircle=\"true\"");
      builderContext.append(">");
      builderContext.append("<div");
      builderContext.append(" class=\"inputWrapper\"");
      builderContext.append(">");

      builderContext.append("<input");
      // Tab order puts the project picker first (1) and the search field second (2).
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(1)));
      builderContext.append("\"");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject"))));
      builderContext.append("\"");
      builderContext.append(" autocomplete=\"off\"");
      builderContext.append(" class=\"");
      // The "empty" class marks the input when no project is selected, matching the styleClass
      // given to the "All Projects" entry in getfilterProjectData.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      // With no project the input shows "All Projects"; otherwise it shows the project's name,
      // falling back to "<undefined>".
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "All Projects" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
        }
      }.invoke(value)));
      builderContext.append("\"");

      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.append("</div>");
      // Arrow anchor beside the input, drawn with a non-breaking space.
      builderContext.append("<a");
      builderContext.append(" class=\"arrow\"");
      builderContext.append(">");
      builderContext.append("&nbsp;");
      builderContext.append("</a>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();

    }

    // Closes the west panel div and then the west column div.
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Center column: toggler, submit button, clear link, search field and recent-searches list, in
    // that order.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center search-center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"search-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Anchor that opens the recent-searches list; its id is passed by name to ClassToggler in the
    // script just below.
    builderContext.append("<a");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("spContainer_toggler")));
    builderContext.append("\"");
    builderContext.append(" class=\"suggest-selector\"");
    builderContext.append(" href=\"");
    builderContext.append("javascript:void(0)");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Binds the toggler so clicking "spContainer_toggler" toggles the "showRecentSearch" class on
    // "spContainer"; the last three arguments are the literals true, null and null.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("Webr.component.ClassToggler.bind(");
    builderContext.append("\"");
    builderContext.append("spContainer_toggler");
    builderContext.append("\"");
    builderContext.append(", ");
    builderContext.append("\"");
    builderContext.append("spContainer");
    builderContext.append("\"");
    builderContext.append(", ");
    builderContext.append("\"");
    // The class name is written into a saved buffer and restored with string-literal escaping, so
    // it is emitted as escaped text inside the quotes.
    builderContext.saveBuffer();
    builderContext.append("showRecentSearch");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    builderContext.append("\"");
    builderContext.append(", ");
    builderContext.append("true");
    builderContext.append(", ");
    builderContext.append("null");
    builderContext.append(", ");
    builderContext.append("null");
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    // Plain submit button labeled "Search", tied to this component through its cn ref path and
    // labeled-input id.
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchSubmit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchSubmit"))));
    builderContext.append("\"");
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html("Search"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" type=\"submit\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Clear-search link rendered as a times sign.
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearSearchLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearSearchLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"reset-search ");
    // The link gets the "hidden" class when there is no filter data or the filter's input query is
    // empty, so it only shows while a query is active.
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) == null || StringUtils.isEmpty(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery())) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append("javascript:void(0)");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("&times;");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"search-panel-input\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Main search field; its widget id is the one every script block below looks up with
    // cr.findGlobal.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(2)));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input input-text\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // Shows the filter's input query, or "" when there is no filter data, registered under the
    // posted "searchField" name.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null ? ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery() : ""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"), true, new Object[0]), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Recent-searches table; the later script passes the element with id "recentSearches" to
    // setRecentSearches.
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("recentSearches")));
    builderContext.append("\"");
    builderContext.append(" class=\"recent-search\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"suggest\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Each recent query stored for the "searchRequest" entity becomes one list item. The link goes
    // to the Issues page with the query as q and no projectKey. Both the URL and the link text are
    // HTML-escaped.
    for (String recentQuery : RecentQueryCache.getRecentQueries((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), false)) {

      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"option\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", recentQuery, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(recentQuery));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

    }

    // Closes, in order, the list, the suggest div, the cell, the row and the table, then the
    // center panel, the center column and the wrapper.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // South area inside the search panel, below the two columns; it stays empty unless the status
    // line is added.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south search-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The status line child is built only when both filterData and pagerInfo are present; it
    // receives exactly those two values as its parameters.
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")) != null) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      // The ref name "sl" must match the one in doBuildComponentTree. An earlier child registered
      // under "sl" is reused with fresh parameters, so it is the same component instance across
      // rebuilds; a new one is created only when none exists.
      String refName = "sl";
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (currentTemplateComponent != null) {
        templateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (templateComponent == null) {
          templateComponent = new StatusLine_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        } else {
          templateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component there is no parent to attach to, so a standalone status line
        // is built and given its parameters afterwards.
        templateComponent = new StatusLine_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(childTemplateParameters);
      }
      templateComponent.setRefName(refName);
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // The child is registered under its template name on the parent before being built inline
        // into this output.
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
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

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Binds a charisma.Rest instance to the search field, passing the project's short name, or ""
    // when no project is set. The value is escaped with stringLiteral because it sits inside a
    // quoted script string.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.Rest.bind(cr.findGlobal(");
    builderContext.append("\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\", []), new charisma.Rest(");
    builderContext.append("\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), null) ? "" : (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "shortName", String.class, null)));
    builderContext.append("\"");
    builderContext.append("));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    // Only for a non-empty query, queues a call to underline() on the field's Rest object, delayed
    // by 100 milliseconds through window.setTimeout.
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && StringUtils.isNotEmpty(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery())) {

      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("charisma.Rest.$(cr.findGlobal(");
      builderContext.append("\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
      builderContext.append("\"");
      builderContext.append(", [])).underline();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("}, 100);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }


    builderContext.appendIndent();
    builderContext.appendNewLine();
    // One script block that registers the search URL, the search field and its suggest callback,
    // and the recent-searches element with the app object. It then turns on the field's watcher
    // with a 200 millisecond delay and focuses the field.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setSearchUrl(");
    builderContext.append("\"");
    // The search URL points to the Issues page with the "project" parameter's short name as
    // projectKey.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\"");
    builderContext.append(");");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setSearchField(cr.findGlobal(");
    builderContext.append("\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\"");
    // The callback passed with the field calls suggest() on the field's Rest object.
    builderContext.append(", []), function () {");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("charisma.Rest.$(cr.findGlobal(");
    builderContext.append("\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\"");
    builderContext.append(", [])).suggest();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setRecentSearches(document.getElementById(");
    builderContext.append("\"");
    builderContext.append("recentSearches");
    builderContext.append("\"");
    builderContext.append("));");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(");
    builderContext.append("\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\"");
    builderContext.append(", []).attachWatcher(true);");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(");
    builderContext.append("\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\"");
    builderContext.append(", []).setWatcherDelay(200);");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Focus is skipped while the app's fullIssueScreen flag is set.
    builderContext.append("if (!charisma.smartui.App.APP.fullIssueScreen) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(");
    builderContext.append("\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\"");
    builderContext.append(", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Builds the component tree without markup. It must create the same "sl" status line child under
   * the same conditions as renderTemplate, reusing an earlier child when one exists, so that both
   * passes refer to the same child.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")) != null) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (currentTemplateComponent != null) {
        String refName = "sl";
        templateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          templateComponent = new StatusLine_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      } else {
        // With no current component, the status line is created with its parameters passed
        // straight to the constructor.
        templateComponent = new StatusLine_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(templateComponent, builderContext);
    }
  }

  /**
   * Shows the transaction pattern also used by the next two methods. If the thread already holds
   * the executor's session, the work runs directly, and any exception is rethrown, checked ones
   * wrapped in RuntimeException. Otherwise prolog opens a session and start begins the work; a
   * failure goes to handleException and is replaced by DoNothingException. epilog always runs in
   * finally for a session opened here.
   */
  public String getScriptletBookmark() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    // reuse the session already bound to this thread, otherwise open one through the executor
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The return value comes from ScriptletBookmark.getContent, run within the transaction
      // chosen above.
      return ScriptletBookmark.getContent();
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
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Queues an eval response that puts query into the search field and calls underline() on it. The
   * query is escaped with stringLiteral, so quotes or backslashes in it cannot end the script
   * string.
   */
  public void setSearchFieldValue(final String query) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The snippet is built with this component as context, so getWidget finds this bar's
      // "searchField" widget. The final false argument is passed on to ContentBuilder.toString
      // unchanged.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(");
          builderContext.append("\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\"");
          builderContext.append(", []).value = ");
          builderContext.append("\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(query));
          builderContext.append("\"");
          builderContext.append(";");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("charisma.Rest.$(cr.findGlobal(");
          builderContext.append("\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\"");
          builderContext.append(", [])).underline();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, SearchBar_HtmlTemplateComponent.this)));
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
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Returns script that declares an array "a" of option objects and passes it to update() on this
   * component's filterProject widget. The list starts with the "All Projects" entry, whose id is
   * "", empty flag is true and styleClass is "empty", and continues with one entry per project
   * where the current user may read issues.
   */
  public String getfilterProjectData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident());
      final boolean remote = false;
      final int step = 20;
      final int size = QueryOperations.getSize(records);
      // The window runs from 0 to the full record count, so skip(records, 0) followed by
      // take(size) covers every project. Example: three readable projects give four entries in
      // "a", counting the "All Projects" entry.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;

          String emptyValue = "All Projects";
          // emptyValue is a non-empty constant, so this branch always runs and first is already
          // false when the loop starts, which makes each project entry begin with a comma.
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: ");
            builderContext.append("\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\"");
            builderContext.append(", ");
            builderContext.append("id: ");
            builderContext.append("\"");
            builderContext.append("\"");
            builderContext.append(", ");
            builderContext.append("empty: ");
            builderContext.append("true");
            builderContext.append(", ");
            builderContext.append("styleClass: ");
            builderContext.append("\"");
            builderContext.append("empty");
            builderContext.append("\"");
            builderContext.append("}");
            first = false;
          }

          // Option text is the project name, with "<undefined>" when the name is absent.
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity project) {
              return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>");
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: ");
            builderContext.append("\"");
            // Text and id are both escaped with stringLiteral because they go inside double-quoted
            // script strings.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\"");
            builderContext.append(", ");
            builderContext.append("id: ");
            builderContext.append("\"");
            // The option id is the project converted to a string by the typeConvertManager bean.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\"");
            builderContext.append(", ");
            builderContext.append("empty: ");
            builderContext.append("false");
            builderContext.append("}");
          }
          builderContext.append("];");

          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(");
          builderContext.append("\"");
          // The array goes to the filterProject widget of this component, the same widget whose
          // Load event requested it.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "filterProject"))));
          builderContext.append("\"");
          builderContext.append(", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, SearchBar_HtmlTemplateComponent.this);
      return data;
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
        exec.epilog(transaction);
      }
    }
  }
}
