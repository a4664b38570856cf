/*
 * Renders an administrator-only search debugging page and runs the search it describes. A form
 * binds a Run as user, a query, a page size and four flags into the inherited template parameter
 * map, and a child component named result shows the outcome. The Go click handler reads that map,
 * runs the search under the chosen user with timing checkpoints, takes at most pageSize issues and
 * stores count, timings and the issue iterable in the result child before refreshing it. The Run
 * as combobox loads its options a page at a time through getrunAsData, which answers with
 * JavaScript for the client to evaluate. Parameters come from initTemplateParameters, then onEnter
 * defaults, then the form's value populators.
 */
package jetbrains.youtrack.debug.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Declares no fields of its own. All page state lives in the inherited template parameter map
 * under the keys impersonated, query, pageSize, sorted, clearCaches, secured and securedByGroups.
 * The executor and templateActionController it uses are inherited.
 */
public class SearchDebug_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller, parent and parameter map they pass
   * on. Whichever one a constructor lacks is passed to the superclass as null.
   */
  public SearchDebug_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchDebug_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when an action drives the page with no parent component. initTemplateParameters and
   * onEnter then read that controller's action parameters.
   */
  public SearchDebug_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SearchDebug_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These forms fix the template name SearchDebug and pass neither controller nor parent. With no
   * controller, onEnter sets all four flags to true.
   */
  public SearchDebug_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchDebug", templateParameters);
  }

  public SearchDebug_RootHtmlTemplateComponent() {
    super(null, null, "SearchDebug");
  }

  /**
   * Registers two handlers, each keyed by a widget's event name: the click of the Go button and
   * the Load of the runAs combobox.
   */
  protected void initEventHandlers() {
    // The widget name go must match the ref name renderTemplate gives the Go button. The body runs
    // as a no-argument closure.
    addEventHandler(new TemplateEventHandler(getWidget("go").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // The impersonated user becomes the temporary server principal before any search work,
          // so the request lookup, search and issue fetch below run as that user. The finally
          // block unsets the principal even when one of these steps throws.
          PrincipalManager principalManager = ((PrincipalManager) ServiceLocator.getBean("principalManager"));
          principalManager.setTemporaryServerPrincipal((Entity) getTemplateParameters().get("impersonated"));

          // Unboxing throws a NullPointerException if clearCaches holds null, which is why onEnter
          // always puts a value there. The cache belongs to the persistentEntityStore bean, so
          // clearing it empties the cache of that whole store, not only this page's entries, and
          // the timings below start from an emptied cache.
          if (((Boolean) getTemplateParameters().get("clearCaches"))) {
            ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().clear();
          }

          // One checkpoint follows each stage, labelled request, filter data, get issues and
          // iterate in that order. The same object is later handed to the result child under the
          // key timings.
          Timings t = new Timings();
          // Looks up the impersonated user's search request entity. It is used twice below: to
          // look up its SearchRequest persistent class, and as the last argument of search.
          Entity request = SearchRequestImpl.getSearchRequest((Entity) getTemplateParameters().get("impersonated"));
          t.checkpoint("request");

          // Runs the query text under that request with a null first argument. The returned
          // FilterData is the only source of the issue iterable below.
          FilterData filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(request, "SearchRequest")).search(null, (String) getTemplateParameters().get("query"), request);
          t.checkpoint("filter data");

          // The three flags are passed by position as secured, sorted, securedByGroups. All three
          // are Booleans, so reordering them would still compile but silently swap their meaning.
          // Each one is unboxed and must not be null.
          Iterable<Entity> issues = filterData.getIssues(((Boolean) getTemplateParameters().get("secured")), ((Boolean) getTemplateParameters().get("sorted")), ((Boolean) getTemplateParameters().get("securedByGroups")));
          t.checkpoint("get issues");

          ((SearchDebugResult_HtmlTemplateComponent) getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")).getTemplateParameters().put("count", QueryOperations.getSize(Sequence.fromIterable(QueryOperations.take(issues, (Integer) getTemplateParameters().get("pageSize"))).toListSequence()));
          // The statement above takes at most pageSize issues, copies them into a list and stores
          // the list's size as count, so this checkpoint closes the stage that walks the iterable.
          // With pageSize 100 and 250 matches, count is 100; with 30 matches it is 30.
          t.checkpoint("iterate");

          ((SearchDebugResult_HtmlTemplateComponent) getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")).getTemplateParameters().put("timings", t);
          ((SearchDebugResult_HtmlTemplateComponent) getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")).getTemplateParameters().put("iterable", issues);
        }

        finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }

        // Runs only when the try block completed without throwing, and after the principal has
        // been reset. The result child is fetched under the name result, the name renderTemplate
        // and doBuildComponentTree register it with. It is refreshed with count, timings and
        // iterable, where iterable is the full issue iterable and not the pageSize slice that was
        // counted.
        Widget.addCommandResponseSafe((SearchDebugResult_HtmlTemplateComponent) getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"), HtmlTemplate.refresh((SearchDebugResult_HtmlTemplateComponent) getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")));
      }
    }));

    // Serves the runAs combobox's Load event. The client sends a prefix and a skip offset as event
    // parameters, and the reply is a script rather than HTML markup.
    addEventHandler(new TemplateEventHandler(getWidget("runAs").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Either event parameter may arrive as null. getrunAsData turns a null prefix into an
        // empty search string and hands skip to FilterUtil unchanged.
        String data = getrunAsData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));

        // The script built by getrunAsData goes back as an eval response, so the client executes
        // it to update the combobox.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * getrunAsData reads the executor set here. It opens a transaction with it when the thread's
   * session is missing or is not this executor's session.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Grants the page only when the current resident holds the ADMIN_APP permission. The resident is
   * both the user whose permission is checked and the second argument of hasPermission.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  /**
   * Fills defaults in the shared parameter map that rendering and both handlers read. Afterwards
   * every flag and impersonated hold a non-null value, and pageSize is 100 when it had none.
   */
  protected void onEnter() {
    // A first pass puts false into each flag that is still null, for instance when
    // initTemplateParameters stored null for it. The block further down may then replace that
    // false with true.
    if (getTemplateParameters().get("sorted") == null) {
      getTemplateParameters().put("sorted", false);
    }
    if (getTemplateParameters().get("clearCaches") == null) {
      getTemplateParameters().put("clearCaches", false);
    }
    if (getTemplateParameters().get("secured") == null) {
      getTemplateParameters().put("secured", false);
    }
    if (getTemplateParameters().get("securedByGroups") == null) {
      getTemplateParameters().put("securedByGroups", false);
    }
    // With no user chosen, the page impersonates the current resident. Go then searches as the
    // viewer, and the Run as combobox shows that user.
    if (EntityOperations.equals(((Entity) getTemplateParameters().get("impersonated")), null)) {
      getTemplateParameters().put("impersonated", CurrentUserResidence.getResident());
    }
    // These four flags are set to true on entry unless the action parameters supply them, so the
    // page opens with every checkbox checked that the request leaves out. Values the populators
    // bind back from the form change them afterwards.
    if (templateActionController == null || templateActionController.getActionParameters().get("sorted") == null) {
      getTemplateParameters().put("sorted", true);
    }
    if (templateActionController == null || templateActionController.getActionParameters().get("clearCaches") == null) {
      getTemplateParameters().put("clearCaches", true);
    }
    if (templateActionController == null || templateActionController.getActionParameters().get("secured") == null) {
      getTemplateParameters().put("secured", true);
    }
    if (templateActionController == null || templateActionController.getActionParameters().get("securedByGroups") == null) {
      getTemplateParameters().put("securedByGroups", true);
    }
    // A null page size becomes 100, which is then the most issues the Go handler counts.
    if (((Integer) getTemplateParameters().get("pageSize")) == null) {
      getTemplateParameters().put("pageSize", 100);
    }
  }

  /**
   * Writes the page into builderContext: an outer panel holding the north form area and a south
   * strip with the Go button, followed by a wrapper holding the rendered result child. Each
   * opening div is followed by increaseIndent and each closing tag is preceded by decreaseIndent,
   * and the braces only mirror that nesting, so new markup must keep these calls paired. Each form
   * field registers its current value with a ValuePopulator, which writes a submitted value back
   * under the parameter key the handlers read.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-north\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-bl-wrapper\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" class=\"jt-panel\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<div class=\"jt-bl-wrapper\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    // The first field pair is the only one marked jt-fieldset-required. It holds
                    // the Run as combobox.
                    builderContext.appendIndent();
                    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<label");
                      builderContext.append(" cn=\"");
                      // cn carries this component's ref path for the runAsLabel widget. The id is
                      // the full labeled input name passed through checkId and escaped for HTML.
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("runAsLabel"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAsLabel"))));
                      builderContext.append("\"");
                      builderContext.append(" for=\"");
                      // The for attribute names the runAs input's id, built from the same runAs
                      // full labeled input name as the combobox div's id below.
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs")));
                      builderContext.append("\">Run as</label>");
                      builderContext.appendNewLine();
                      // Registers the impersonated entity as a bound input under the runAs post
                      // name and returns the value to render. The populator reads the submitted
                      // value as an Entity and stores it back under impersonated. The returned
                      // value drives the _valueId attribute, the empty class and the display text
                      // below.
                      final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.create((Entity) ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("impersonated"), new ValuePopulator() {
                        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                          BoundValue<Entity> typedValue = boundValue;
                          ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("impersonated", typedValue.<Entity>getParameterValue(Entity.class));
                        }
                      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs"), true), false);
                      builderContext.appendIndent();
                      builderContext.append("<div");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("runAs"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs"))));
                      builderContext.append("\"");
                      // The div carries class combobox and _valueId, the bound entity's string
                      // form from TypeConverterUtil.
                      builderContext.append(" class=\"combobox\" _valueId=\"");
                      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Entity>toString(value)));
                      builderContext.append("\">");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<div class=\"inputWrapper\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          builderContext.appendIndent();
                          builderContext.append("<input name=\"");
                          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs"))));
                          builderContext.append("\" autocomplete=\"off\" class=\"");
                          // With no user bound, the input gets class empty and the text select
                          // user. That is the same label getrunAsData sends as its empty option.
                          if (EntityOperations.equals(value, null)) {
                            builderContext.append("empty");
                          }
                          builderContext.append("\" value=\"");
                          // A bound user is shown through getVisibleNameWithLoginAndEmail, the
                          // renderer getrunAsData also uses, so the input and the dropdown entries
                          // show the same text.
                          builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "select user" : (new _FunctionTypes._return_P1_E0<String, Entity>() {
                            public String invoke(Entity u) {
                              return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
                            }
                          }).invoke(value))));
                          // valueId repeats the enclosing div's _valueId; both are converted from
                          // the same bound value.
                          builderContext.append("\" valueId=\"");
                          builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Entity>toString(value)));
                          builderContext.append("\"/>");
                          builderContext.appendNewLine();
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</div>");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
                        builderContext.appendNewLine();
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
                    builderContext.append("<div class=\"jt-fieldset-pair\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<label");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryLabel"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryLabel"))));
                      builderContext.append("\"");
                      builderContext.append(" for=\"");
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query")));
                      builderContext.append("\">Query</label>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<input");
                      builderContext.append(" name=\"");
                      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"))));
                      builderContext.append("\"");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("query"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"))));
                      builderContext.append("\"");
                      builderContext.append(" class=\"jt-input\"");
                      builderContext.append(" type=\"text\" value=\"");
                      // The query box shows the current query, escaped for HTML. Its populator
                      // stores the submitted text under query as a String, the string the Go
                      // handler passes to search.
                      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.create((String) ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("query"), new ValuePopulator() {
                        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                          BoundValue<String> typedValue = boundValue;
                          ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("query", typedValue.<String>getParameterValue(String.class));
                        }
                      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"), true), false)));
                      builderContext.append("\"/>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<div class=\"jt-fieldset-pair\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<label");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageSizeLabel"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSizeLabel"))));
                      builderContext.append("\"");
                      builderContext.append(" for=\"");
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize")));
                      builderContext.append("\">Page size</label>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<input");
                      builderContext.append(" name=\"");
                      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize"))));
                      builderContext.append("\"");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageSize"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize"))));
                      builderContext.append("\"");
                      builderContext.append(" class=\"jt-input\"");
                      builderContext.append(" type=\"text\" value=\"");
                      // The page size box binds an Integer. Its populator reads the submitted
                      // value with Integer.class and stores it under pageSize, the limit the Go
                      // handler passes to take.
                      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<Integer>registerInputValue(BoundValue.create((Integer) ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("pageSize"), new ValuePopulator() {
                        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                          BoundValue<Integer> typedValue = boundValue;
                          ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("pageSize", typedValue.<Integer>getParameterValue(Integer.class));
                        }
                      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize"), true), false)));
                      builderContext.append("\"/>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<div class=\"jt-fieldset-pair\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<label");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortedLabel"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortedLabel"))));
                      builderContext.append("\"");
                      builderContext.append(" for=\"");
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted")));
                      builderContext.append("\">Apply sorts</label>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<input");
                      builderContext.append(" name=\"");
                      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted"))));
                      builderContext.append("\"");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sorted"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted"))));
                      builderContext.append("\"");
                      builderContext.append(" class=\"jt-input\"");
                      // Each checkbox gets checked when InputUtil.toBoolean of the value returned
                      // by registerInputValue is true, so onEnter's defaults decide the first
                      // rendering.
                      builderContext.append(" type=\"checkbox\"");
                      // Bound to sorted, the second flag passed to getIssues. The populator reads
                      // the submitted value with boolean.class.
                      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create((Boolean) ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("sorted"), new ValuePopulator() {
                        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                          BoundValue<Boolean> typedValue = boundValue;
                          ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("sorted", typedValue.<Boolean>getParameterValue(boolean.class));
                        }
                      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted"), true), false))) {
                        builderContext.append(" checked=\"checked\"");
                      }
                      builderContext.append("/>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<div class=\"jt-fieldset-pair\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<label");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearCachesLabel"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCachesLabel"))));
                      builderContext.append("\"");
                      builderContext.append(" for=\"");
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches")));
                      builderContext.append("\">Clear caches</label>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<input");
                      builderContext.append(" name=\"");
                      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches"))));
                      builderContext.append("\"");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearCaches"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches"))));
                      builderContext.append("\"");
                      builderContext.append(" class=\"jt-input\"");
                      builderContext.append(" type=\"checkbox\"");
                      // Bound to clearCaches, the flag the Go handler checks before it clears the
                      // store's entity iterable cache. The populator reads it with boolean.class.
                      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create((Boolean) ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("clearCaches"), new ValuePopulator() {
                        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                          BoundValue<Boolean> typedValue = boundValue;
                          ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("clearCaches", typedValue.<Boolean>getParameterValue(boolean.class));
                        }
                      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches"), true), false))) {
                        builderContext.append(" checked=\"checked\"");
                      }
                      builderContext.append("/>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<div class=\"jt-fieldset-pair\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<label");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedLabel"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedLabel"))));
                      builderContext.append("\"");
                      builderContext.append(" for=\"");
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured")));
                      builderContext.append("\">Apply permissions</label>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<input");
                      builderContext.append(" name=\"");
                      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured"))));
                      builderContext.append("\"");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("secured"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured"))));
                      builderContext.append("\"");
                      builderContext.append(" class=\"jt-input\"");
                      builderContext.append(" type=\"checkbox\"");
                      // Bound to secured, which the Go handler passes as the first flag to
                      // getIssues.
                      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create((Boolean) ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("secured"), new ValuePopulator() {
                        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                          BoundValue<Boolean> typedValue = boundValue;
                          ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("secured", typedValue.<Boolean>getParameterValue(boolean.class));
                        }
                      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured"), true), false))) {
                        builderContext.append(" checked=\"checked\"");
                      }
                      builderContext.append("/>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<div class=\"jt-fieldset-pair\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<label");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedByGroupsLabel"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroupsLabel"))));
                      builderContext.append("\"");
                      builderContext.append(" for=\"");
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups")));
                      builderContext.append("\">Apply permitted groups</label>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<input");
                      builderContext.append(" name=\"");
                      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups"))));
                      builderContext.append("\"");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedByGroups"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups"))));
                      builderContext.append("\"");
                      builderContext.append(" class=\"jt-input\"");
                      builderContext.append(" type=\"checkbox\"");
                      // Bound to securedByGroups, the third flag passed to getIssues.
                      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create((Boolean) ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("securedByGroups"), new ValuePopulator() {
                        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                          BoundValue<Boolean> typedValue = boundValue;
                          ((SearchDebug_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("securedByGroups", typedValue.<Boolean>getParameterValue(boolean.class));
                        }
                      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups"), true), false))) {
                        builderContext.append(" checked=\"checked\"");
                      }
                      builderContext.append("/>");
                      builderContext.appendNewLine();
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
      // The south strip right-aligns the single Go button beneath the form.
      builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        // The ref name go is the name initEventHandlers looks up with getWidget to attach the
        // click handler. The two names must stay equal.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("go"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("go"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">Go</button>");
        builderContext.appendNewLine();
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
    // The result area follows the panel and is filled by rendering the result child component in
    // place.
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // The child gets a new, empty parameter map on every render. This replaces any count,
        // timings and iterable the Go handler stored in it earlier, so a reused child keeps its
        // identity but loses those values.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "result";
          // Looks up the child kept from the previous build under the name result. A new one, with
          // this component as parent, is constructed only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SearchDebugResult_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is created standalone with no parent. The
          // registration step below is then skipped as well.
          childTemplateComponent = new SearchDebugResult_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // result is the same string the Go handler uses as the key when it fetches this child from
        // getChildrenTemplateComponents.
        childTemplateComponent.setRefName("result");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering under the child's template name, result, is what lets the Go handler find
          // it later.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Renders the child's markup into the same builder, inside the center div, at the current
        // indentation.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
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
  }

  /**
   * Builds the component tree without writing markup. It sets up the result child the way
   * renderTemplate does and recurses with buildComponentTree. Unlike renderTemplate, it never sets
   * a ref name, and without a current component it builds the child from the parameter map alone.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "result";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SearchDebugResult_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SearchDebugResult_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Builds the script that fills the runAs combobox with one page of users matching prefix,
   * starting from the skip offset. When the thread already holds this executor's session, that
   * session is reused. Otherwise one is opened with prolog and start and closed with epilog in the
   * finally block. The result is a JavaScript array of option objects followed by a call that
   * passes the array to the client widget.
   */
  public String getrunAsData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    // A missing thread session, or one that is not the executor's, means this call owns the
    // transaction. useExec records that, so the error and cleanup paths act only on a transaction
    // opened here.
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // A null prefix becomes the empty string before the user search. The second argument to
      // search is always false here.
      final Iterable<Entity> records = (new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
        public Iterable<Entity> invoke(String prefix) {
          return ((UserService) ServiceLocator.getBean("userService")).search(prefix, false);
        }
      }).invoke((prefix == null ? "" : prefix));
      final boolean remote = true;
      // step, 20 records, serves both for the paging window and for the last argument of the
      // update call.
      final int step = 20;
      // size counts every matching user, not just the current page, and is sent to the client as
      // the total.
      int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      if (remote) {

        // FilterUtil derives the end index to from the requested skip, the total size and the
        // step, and from is derived from to and the step. The loop below emits the records from
        // position from up to but excluding to, so a window with from 20 and to 40 sends records
        // 20 to 39.
        to.value = FilterUtil.skip(skip, size, step);
        from.value = FilterUtil.substract(to.value, step);
      } else {

        to.value = size;
        from.value = 0;
      }
      // ContentBuilder runs the closure against this component and returns the text it writes.
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();

          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          {
            // The first array entry is always the empty option labelled select user with an empty
            // id. The constant is non-empty, so the check always passes and first becomes false,
            // which means every user entry after it is preceded by a comma.
            final String emptyValue = "select user";
            if (StringUtils.isNotEmpty(emptyValue)) {
              builderContext.append("{text: \"");
              // Every value written between double quotes in the script goes through stringLiteral
              // first.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
              builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
              first = false;
            }
          }

          // Entries use the same display text as the combobox input: the visible name with login
          // and email.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity u) {
              return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
            }
          };

          // skip then take yields at most to minus from records. With fewer matches than to, the
          // loop simply stops early.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // Each option id is the entity's string form from the typeConvertManager bean. The
            // populator on the runAs input reads a submitted id back as an Entity.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          // Finds the client widget by the runAs widget id and passes it the array, the total
          // size, the from and to indices, and a flag that is true when fewer than 20 users match.
          // With 7 matches the flag is true; with 45 it is false.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.<Widget>getWidget(builderContext.getCurrentTemplateComponent(), "runAs"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(size < step));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);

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
        // Closes only a transaction this call opened, after a normal return and after an exception
        // alike.
        exec.epilog(transaction);
      }
    }
  }

  /**
   * When an action reaches the page, each parameter arrives as a string, and the
   * typeConvertManager bean converts it to its declared type: Entity for impersonated, String for
   * query, Integer for pageSize and the primitive boolean type for the four flags. A parameter
   * that converts to null is left for onEnter to default. Without an action, the superclass
   * supplies the map.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("impersonated", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("impersonated")), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("query", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("query")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("pageSize", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("pageSize")), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("sorted", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("sorted")), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("clearCaches", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("clearCaches")), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("secured", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("secured")), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("securedByGroups", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("securedByGroups")), boolean.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
