/*
 * Builds the Users administration page: a search form with a text query, a reporter filter, group,
 * role, project and permission filters and an online-only checkbox, followed by one page of
 * matching users, a create-user dialog and, when the matches exceed a page, a pager. Request
 * values arrive through initTemplateParameters, onEnter fills in defaults and computes the match
 * count and pager state, and renderTemplate writes the HTML while binding each input back to a
 * template parameter. Search and Reset do not filter in place; they queue a redirect to a new
 * Users URL carrying the filter values, and the next request parses those values again. Each
 * action and data method runs through the per-request transaction executor, joining the thread's
 * session when it is already open and otherwise opening and closing its own. The combobox filters
 * fetch their option lists lazily through Load events that return JavaScript for the browser to
 * evaluate.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.CantRemoveEntityException;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Users_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Page size for the users list and the pager. onEnter sets it to 50; getUsers takes this many
   * users after skipping start, and both rendering paths show the pager only when found exceeds
   * it.
   */
  private int perPage;
  /**
   * Pager state built in onEnter from the start offset, the match count, perPage and 5. It is
   * handed to the pager child only when found is greater than perPage, so with 50 or fewer matches
   * it is computed but not used.
   */
  private PagerInfo pagerInfo;
  /**
   * Number of users matching the current filters, counted once per onEnter through getFound.
   * renderTemplate, doBuildComponentTree and the usersList child all read this field instead of
   * counting again, so they compare the same number against perPage within one request.
   */
  private int found;
  /**
   * Refreshed by the before-render handler on every render. It decides whether the registration
   * note and the Create user link are written; createNewUser performs the same test again on the
   * server when the link is used.
   */
  private boolean canCreateUser;

  /**
   * Child form: attaches the page under a parent component with the given template name and
   * parameters and no action controller, so initTemplateParameters falls back to the superclass.
   */
  public Users_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Same as the child form above, without an explicit parameter map.
   */
  public Users_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Top-level form driven by an action controller; with a controller present,
   * initTemplateParameters parses the request's action parameters into typed values.
   */
  public Users_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  /**
   * Full form that passes both an action controller and a parent component through to
   * TemplateComponent unchanged.
   */
  public Users_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone form with the template name Users and neither controller nor parent;
   * doBuildComponentTree uses the same pattern for children when there is no current component.
   */
  public Users_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Users", templateParameters);
  }
  /**
   * Standalone form with the template name Users and no parameter map.
   */
  public Users_RootHtmlTemplateComponent() {
    super(null, null, "Users");
  }


  /**
   * Registers every event the page reacts to: the before-render permission check, search from the
   * Enter key and the Search button, Reset, the ban toggle inside the usersList child, one Load
   * event per combobox, and four method-call events. Widgets are looked up by the same names
   * renderTemplate writes into cn attributes, such as queryText, searchButton and groupFilter, so
   * renaming an element means renaming its handler lookup too.
   */
  protected void initEventHandlers() {
    // Computed before each render rather than once at construction, so a change in the resident
    // user's permissions or in the manual-creation setting shows on the next render. Both
    // conditions must hold: the resident user has CREATE_USER and UserImpl reports that users can
    // be created manually.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        canCreateUser = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USER.get(), CurrentUserResidence.getResident()) && UserImpl.canBeCreatedManually();
      }
    };
    // Pressing Enter in the query field and clicking Search both end in search, which redirects
    // with the current filters instead of re-rendering this component.
    addEventHandler(new TemplateEventHandler(getWidget("queryText").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("searchButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    }));
    // Reset returns every filter to its default and then calls search, so it also ends in a
    // redirect rather than an in-place refresh.
    addEventHandler(new TemplateEventHandler(getWidget("resetButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.reset();
      }
    }));
    // The ban button is rendered by the usersList child, so its widget is resolved through that
    // child. Event parameter 0 is the user entity of the clicked row. The handler flips that
    // user's banned flag, so a banned user becomes unbanned and the reverse, then commits and
    // refreshes this whole panel.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Users_RootHtmlTemplateComponent.this, "usersList").getWidget("banUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "User")).setBanned(!(((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "User")).isBanned(HtmlComponentUtil.getParameter(0, Entity.class))), HtmlComponentUtil.getParameter(0, Entity.class));
        // The intermediate commit persists the new banned state now, before the refresh re-renders
        // the list, rather than only at the end of the request.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // HtmlTemplate.refresh re-renders the element whose id renderTemplate set with
        // setRefreshElementId, which is the outer userPanel div.
        Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Users_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Enable condition for the ban button. The row user must differ from the resident user,
      // compared through notEquals, and UPDATE must be accessible on that user entity. For the
      // resident's own row this returns false, so the ban action is not offered on it.
      public Boolean invoke() {
        return notEquals(HtmlComponentUtil.getParameter(0, Entity.class), CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE.get(), HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));
    // Each Load handler reads prefix and skip from the event, asks its get...Data method for a
    // script that fills the combobox, and sends that script back as an eval response. The widget
    // names match the filter divs written by renderTemplate, including reproters.
    addEventHandler(new TemplateEventHandler(getWidget("reproters").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getreprotersData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        // The returned text is JavaScript, not HTML; the eval response makes the browser run it,
        // which calls update on the combobox widget.
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Group combobox options: all groups except those flagged allUsersGroup, led by an All users
    // entry.
    addEventHandler(new TemplateEventHandler(getWidget("groupFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getgroupFilterData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Role combobox options: every Role sorted by name, led by an Any role entry.
    addEventHandler(new TemplateEventHandler(getWidget("roleFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getroleFilterData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Project combobox options: only the projects the resident user can read, led by an Any
    // project entry.
    addEventHandler(new TemplateEventHandler(getWidget("projectFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getprojectFilterData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Permission combobox options: every Permission entity, led by an Any permission entry.
    addEventHandler(new TemplateEventHandler(getWidget("permissionFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getpermissionFilterData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Method-call events let client code invoke server methods by name. delete receives the user
    // to remove from the __param__u event parameter, converted to an Entity.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        Users_RootHtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__u", Entity.class));
      }
    });
    // Lets client code trigger search directly, with the same effect as the Search button.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_search")) {
      public void handle() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    });
    // Matches the createNewUser link, which renderTemplate writes only when canCreateUser is true;
    // createNewUser checks the same permission again before opening the dialog.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_createNewUser")) {
      public void handle() {
        Users_RootHtmlTemplateComponent.this.createNewUser();
      }
    });
    // Matches the Registration page link, which appears only in the note shown when
    // self-registration is not disabled.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_redirectToRegistration")) {
      public void handle() {
        Users_RootHtmlTemplateComponent.this.redirectToRegistration();
      }
    });
  }
  /**
   * Each request gets its own transaction executor; every action and data method below first asks
   * it whether the current thread already holds its session before opening one.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }
  /**
   * The layout title is Users, a vertical bar and the application name taken from the
   * centralManager bean.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Users | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }
  /**
   * Access to the whole page requires READ_USER for the resident user. This is separate from
   * canCreateUser, so a user with READ_USER but without CREATE_USER sees the search form and list
   * but not the Create user link or the registration note.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER.get(), CurrentUserResidence.getResident());
  }
  /**
   * Prepares per-request state before rendering. The order matters: online is defaulted and
   * groupName resolved before getFound runs, so the count sees false instead of null and uses the
   * looked-up group.
   */
  protected void onEnter() {
    // A missing online flag becomes false, which also leaves the online checkbox unchecked and
    // sends false to the filter.
    if (getTemplateParameters().get("online") == null) {
      getTemplateParameters().put("online", false);
    }
    perPage = 50;
    // A non-empty groupName replaces the group parameter with the first UserGroup whose name
    // equals it, so a URL can select a group by name instead of by encoded entity. An empty or
    // missing groupName leaves group as parsed.
    if (org.apache.commons.lang.StringUtils.isNotEmpty(((String)getTemplateParameters().get("groupName")))) {
      getTemplateParameters().put("group", QueryOperations.getFirst(QueryOperations.<Entity>query(null, "UserGroup", new PropertyEqual("name", ((String)getTemplateParameters().get("groupName"))))));
    }
    // Counts once here; the list, the pager condition and the component tree all reuse this value.
    found = getFound();
    // A missing start means offset 0. Example: start 100, found 230 and perPage 50 give PagerInfo
    // an offset of 100 into 230 results at 50 per page; the last argument is passed as the fixed
    // value 5.
    pagerInfo = new PagerInfo((((Integer)getTemplateParameters().get("start")) != null ? ((int)(((Integer)getTemplateParameters().get("start")))) : 0), found, perPage, 5);
    // The reporter default of ReporterFilter.ALL is applied after getFound has run, so the count
    // above used the reporter value that came with the request, possibly null, while the form and
    // pager see ALL.
    getTemplateParameters().put("reporter", (((ReporterFilter)getTemplateParameters().get("reporter")) == null ? ReporterFilter.ALL : ((ReporterFilter)getTemplateParameters().get("reporter"))));
  }
  /**
   * Writes the whole panel as text into builderContext, with every increaseIndent matched by a
   * decreaseIndent before the corresponding closing tag. Child components usersList, cr and, when
   * needed, up are created or reused by name, registered under this component and built inline, in
   * the same order as doBuildComponentTree.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id, taken from an id parameter or else the full userPanel input name,
    // becomes the refresh target, so refreshes from the ban toggle and from delete re-render
    // exactly this panel.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled this component, nothing else is written for
    // it.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The cn attribute carries the component reference path, which links the element to handlers
    // registered in initEventHandlers; the id is validated by checkId and HTML-escaped before it
    // is written.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Users</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The note is shown only to users who may create users; canCreateUser is read from the
    // component being built.
    if (((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCreateUser) {
      builderContext.appendIndent();
      // The applicationMetaData bean's disableNewUsersRegistration flag selects the note. When
      // true the note links to the Settings template and says users can only be created manually;
      // when false it offers the Registration page link, whose cn reference is
      // redirectToRegistration.
      if ((Boolean)PrimitiveAssociationSemantics.get((Entity)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData"), "disableNewUsersRegistration", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<p");
        builderContext.append(" class=\"infoNote\"");
        builderContext.append(">User registration is disabled in <a");
        builderContext.append(" href=\"");
        // The Settings link is built from the template URI with no extra parameters and
        // HTML-escaped into the href.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Settings", "")));
        builderContext.append("\">Setting.</a> You can create user manually only.</p>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<p");
        builderContext.append(" class=\"note\"");
        builderContext.append(">Users can register themselves on the <a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("redirectToRegistration"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("redirectToRegistration"))));
        builderContext.append("\"");
        // The link has a void JavaScript href, so following it does nothing by itself; the action
        // comes from the registered redirectToRegistration event.
        builderContext.append(" href=\"javascript:void(0)\">Registration page</a>. After registration they will be logged in as a newly registered user.</p>");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The search form uses a border layout with west, center, east and south regions. Each
    // region's extra CSS class comes from InlineClassIdMap for a fixed key, so the class name is
    // looked up at render time rather than written here.
    builderContext.append("<div class=\"jt-bl-west ");
    builderContext.append(InlineClassIdMap.getInstance().getId("Users_ne584v_b0a0a0a1a0b0a0"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchForm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchForm"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryTextLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryTextLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText")));
    builderContext.append("\">Find</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name comes from ParameterUtil for the queryText input, so a posted form reports
    // its value under the name the binding below reads.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue binds the query template parameter to this input: when a value is posted,
    // the populator stores the submitted string back into query, and the string returned here is
    // HTML-escaped into the value attribute so the field shows the search text.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("query", typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The hint states which user fields the query is meant to match; the matching itself happens
    // in UserHelper.getFilteredUsers.
    builderContext.append("<div class=\"jt-fieldset-descr\">Enter part of user login, name or email</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    // Descending z-index on the fieldset pairs places earlier pairs above later ones where their
    // content overlaps.
    builderContext.append(" style=\"position: relative;z-index: 3\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reprotersLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reprotersLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reproters")));
    builderContext.append("\">Reporters</label>");
    builderContext.appendNewLine();
    // The reporter filter binds to the reproters input the same way. The returned value drives the
    // combobox's _valueId, the empty class on the text input and the displayed text, which is the
    // filter's description.
    ReporterFilter value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((ReporterFilter)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reporter")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<ReporterFilter> typedValue = boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("reporter", typedValue.getParameterValue(ReporterFilter.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reproters"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reproters"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reproters"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    // _valueId and valueId carry the filter value converted to a string, so the combobox and a
    // later post refer to the same value.
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reproters"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null reporter renders the input with class empty and no text; a non-null one shows its
    // description.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String, ReporterFilter>() {
      public String invoke(ReporterFilter rf) {
        return rf.description;
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Filter by reporter permissions</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The online checkbox uses the onlineOnly input name, while its value lives in the online
    // template parameter.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineOnly"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The box is written checked when the bound online value converts to true through
    // InputUtil.toBoolean; the populator stores the posted value back into online as a boolean.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("online")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("online", typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineOnlyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnlyLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly")));
    // The label's for attribute points to the onlineOnly checkbox.
    builderContext.append("\">Show online users only</label>");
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
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Center region: the group and role filters, each a combobox bound to an entity parameter.
    builderContext.append("<div class=\"jt-bl-center ");
    builderContext.append(InlineClassIdMap.getInstance().getId("Users_ne584v_b0b0a0a1a0b0a0"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter")));
    builderContext.append("\">Group</label>");
    builderContext.appendNewLine();
    // Group binds like the other filters. A null group shows All users with class empty; a group
    // whose name is not set shows the fallback text All Users.
    Entity groupValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("group", typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(groupValue)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // EntityOperations.equals against null tests for no selection; the empty class marks the input
    // while no group is chosen.
    if (EntityOperations.equals(groupValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The text shown for the current group matches the renderer in getgroupFilterData, so the
    // combobox shows the same label before and after its options load.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(groupValue, null) ? "All users" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity ug) {
        return (String)PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users");
      }
    }.invoke(groupValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(groupValue)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Filter by group</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 3\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter")));
    builderContext.append("\">Role</label>");
    builderContext.appendNewLine();
    // Role binds the same way: a null role shows Any role, and a role without a name shows the
    // fallback text no role in angle brackets.
    Entity roleValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("role", typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(roleValue)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(roleValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // Uses the same label rule as getroleFilterData so the initial text and the loaded options
    // agree.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(roleValue, null) ? "Any role" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity r) {
        return (String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
      }
    }.invoke(roleValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(roleValue)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Filter by role");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // East region: the project and permission filters, with z-index 2 and 1 so the project field
    // stacks above the permission field.
    builderContext.append("<div class=\"jt-bl-east ");
    builderContext.append(InlineClassIdMap.getInstance().getId("Users_ne584v_b0c0a0a1a0b0a0"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 2\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter")));
    builderContext.append("\">Project</label>");
    builderContext.appendNewLine();
    // Project binds the same way: a null project shows Any project, and a project without a name
    // shows undefined in angle brackets.
    Entity projectValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("project", typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(projectValue)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(projectValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // Uses the same label rule as getprojectFilterData so the initial text and the loaded options
    // agree.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(projectValue, null) ? "Any project" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity p) {
        return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
      }
    }.invoke(projectValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(projectValue)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Filter by access to project");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 1\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter")));
    builderContext.append("\">Permission</label>");
    builderContext.appendNewLine();
    // Permission binds the same way; its text is the permission's visible name from PermissionImpl
    // rather than a stored name property.
    Entity permissionValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("permission", typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(permissionValue)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(permissionValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A null permission shows Any permission; the visible-name call matches the renderer in
    // getpermissionFilterData.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(permissionValue, null) ? "Any permission" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity p) {
        return ((PermissionImpl)DnqUtils.getPersistentClassInstance(p, "Permission")).getVisibleName(p);
      }
    }.invoke(permissionValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(permissionValue)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Filter by permission");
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
    // South region: the Search and Reset buttons, whose click events are registered in
    // initEventHandlers by these cn names.
    builderContext.append("<div class=\"jt-bl-south ");
    builderContext.append(InlineClassIdMap.getInstance().getId("Users_ne584v_b0b0a1a0b0a0"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    // The Search button carries no form action; its click event reaches search.
    builderContext.append(">Search</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    // The Reset button's click event reaches reset, which clears every filter and then searches.
    builderContext.append(">Reset</button>");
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
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    // The Create user link is written only when the before-render check set canCreateUser; its cn
    // reference is createNewUser.
    if (((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCreateUser) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewUser"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewUser"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Create user</a>");
      builderContext.appendNewLine();
    }
    // The usersList child receives the current page of users from getUsers and the total found, so
    // it can show the count separately from the page it lists.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("users", ((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsers());
    childTemplateParameters.put("found", found);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "usersList";
      // A child of the same name from the previous build is reused with fresh parameters instead
      // of being recreated; only when none exists is a new UsersList component created under this
      // one.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UsersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is created standalone and given its parameters
      // afterwards.
      childTemplateComponent = new UsersList_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name usersList is the name initEventHandlers uses to reach the banUser widget inside
    // this child.
    childTemplateComponent.setRefName("usersList");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child under the current component makes it visible to later lookups by
      // name in that component's children.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the child's HTML at this position in the panel, between the Create user link and the
    // dialog.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The create-user dialog child takes no parameters; createNewUser finds it through the
    // children map under the name cr, so this ref name must stay cr.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1 = null;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "cr";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new CreateUserDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new CreateUserDialog_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("cr");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    new AbstractWrapper(childTemplateComponent1){
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Builds the dialog's output after it has been registered under this component, the same
    // sequence used for usersList.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The pager is built only when the matches exceed one page. Example: found 51 with perPage 50
    // builds the pager; found 50 does not. It receives pagerInfo, start, perPage and the same
    // filter values that search puts into the URL.
    if (found > perPage) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("pagerInfo", pagerInfo);
      childTemplateParameters2.put("query", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")));
      childTemplateParameters2.put("start", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start")));
      childTemplateParameters2.put("group", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")));
      childTemplateParameters2.put("role", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role")));
      childTemplateParameters2.put("permission", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission")));
      childTemplateParameters2.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
      childTemplateParameters2.put("perPage", perPage);
      // online is read from this component's parameters, where onEnter has already replaced null
      // with false.
      childTemplateParameters2.put("online", ((Boolean)((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("online")));
      // reporter here is the value after onEnter's default, so the pager gets ALL when the request
      // had none.
      childTemplateParameters2.put("reporter", ((ReporterFilter)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reporter")));
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2 = null;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "up";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new UsersPager_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new UsersPager_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("up");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the JavaScript content block rather than inline HTML; it focuses the
    // query field by its widget id, which is escaped as a JavaScript string literal.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "queryText"))));
    builderContext.append("\", [])).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Closes the panel content and the outer userPanel div opened at the start of this method.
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
   * Builds the same children as renderTemplate, usersList, cr and, when found exceeds perPage, up,
   * with the same parameters but without writing HTML. Here a reused or new child is registered
   * under the current component in both cases. getUsers is called here too, so it can run once in
   * this method and once during rendering. Keep both methods in step when children or their
   * parameters change.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("users", ((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsers());
    childTemplateParameters.put("found", found);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "usersList";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        // A reused child only gets its parameters replaced.
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UsersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component the child is built standalone through its map-only constructor.
      childTemplateComponent = new UsersList_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own children are part of the tree before the next sibling is
    // added.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1 = null;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "cr";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new CreateUserDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new CreateUserDialog_HtmlTemplateComponent(childTemplateParameters1);
    }
    // Builds the dialog subtree so that the cr child is in place before any event needs it.
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // Uses the same condition as renderTemplate so the tree and the rendered HTML contain the
    // pager in the same cases.
    if (found > perPage) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("pagerInfo", pagerInfo);
      childTemplateParameters2.put("query", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")));
      childTemplateParameters2.put("start", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start")));
      childTemplateParameters2.put("group", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")));
      childTemplateParameters2.put("role", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role")));
      childTemplateParameters2.put("permission", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission")));
      childTemplateParameters2.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
      childTemplateParameters2.put("perPage", perPage);
      childTemplateParameters2.put("online", ((Boolean)((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("online")));
      childTemplateParameters2.put("reporter", ((ReporterFilter)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reporter")));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2 = null;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "up";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new UsersPager_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new UsersPager_HtmlTemplateComponent(childTemplateParameters2);
      }
      // Adds the pager subtree only in the multi-page case above.
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }
  /**
   * Deletes the given user after checking DELETE access on that entity. On success it commits,
   * queues an info message naming the user and refreshes the panel. If removal fails with a
   * ConstraintsValidationException whose first cause is CantRemoveEntityException, the pending
   * changes are aborted and an error message built from that cause is shown; any other validation
   * failure is rethrown.
   */
  public void delete(final Entity u) {
    // Transaction pattern shared by every method below: if the thread already holds the executor's
    // own session, the method joins it and leaves starting and closing to the owner; otherwise it
    // opens one with prolog, starts it and closes it with epilog in finally.
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    // Joining happens only when the thread session is the very session this executor manages; a
    // different or missing session makes this call open its own.
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // The DELETE check on the target user runs before the name is read or anything is removed;
      // the text passed with it is the message for a refused check.
      jetbrains.charisma.persistence.user.UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.DELETE.get(), u);
        }
      }, "You can't delete this user.");
      // The visible name is captured before removal so the message after the commit can still use
      // it.
      final String visibleName = ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u);
      try {
        EntityOperations.remove(u);
        // Commits the removal before the refresh re-renders the list, so the deleted user no
        // longer appears in it.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Info message reading User, the captured visible name and deleted, with 10000 passed as
        // the message's last argument.
        Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Users_RootHtmlTemplateComponent.this, "User " + visibleName + " deleted.", 10000));
        Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Users_RootHtmlTemplateComponent.this));
      } catch (ConstraintsValidationException exception) {
        // Only the first cause is examined; the cast expects it to be a
        // DataIntegrityViolationException.
        DataIntegrityViolationException cause = (DataIntegrityViolationException)exception.getCauses().iterator().next();
        if (cause instanceof CantRemoveEntityException) {
          // Undoes the pending removal before reporting, so the user stays as it was when other
          // entities prevent its removal.
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          // The error text comes from the CantRemoveUserMessage template filled with the
          // exception.
          String message = new CantRemoveUserMessage_HtmlTemplateComponent(new HashMap<String, Object>()).append$Exception(((CantRemoveEntityException)cause)).asString();
          Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Users_RootHtmlTemplateComponent.this, message));
        } else {
          // Validation failures other than a blocked removal propagate to the outer handler below.
          throw exception;
        }
      }
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs even after a failure, but only for a transaction this call opened.
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Returns every filter to its default and then searches, so the redirect URL carries the
   * defaults and the next request starts from a clean form.
   */
  public void reset() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // The query becomes an empty string rather than null, while the entity filters become null.
      getTemplateParameters().put("query", "");
      getTemplateParameters().put("group", null);
      getTemplateParameters().put("role", null);
      getTemplateParameters().put("project", null);
      getTemplateParameters().put("permission", null);
      getTemplateParameters().put("online", false);
      // ReporterFilter.ALL matches the default onEnter applies, so a reset page and a fresh page
      // show the same reporter filter.
      getTemplateParameters().put("reporter", ReporterFilter.ALL);
      // search queues the redirect; reset adds nothing else to the response.
      search();
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Does not filter in place: it queues a redirect to the Users template with each filter
   * converted to text by the typeConvertManager bean, so the next request rebuilds the page from
   * URL parameters through initTemplateParameters. start is not in the URL, so every new search
   * begins at offset 0.
   */
  public void search() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // The query is trimmed first, so a query with leading and trailing spaces around smith is
      // sent as smith; StringUtils.trim leaves a null query null. The group entity itself is
      // encoded, not groupName.
      Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Users_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter("query", StringUtils.trim(((String)getTemplateParameters().get("query"))), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("group", ((Entity)getTemplateParameters().get("group")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("role", ((Entity)getTemplateParameters().get("role")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("permission", ((Entity)getTemplateParameters().get("permission")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("project", ((Entity)getTemplateParameters().get("project")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("online", ((Boolean)getTemplateParameters().get("online")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("reporter", ((ReporterFilter)getTemplateParameters().get("reporter")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Counts the full filter result from getFiltered with QueryOperations.getSize, with no paging
   * applied; onEnter stores the result in found.
   */
  protected int getFound() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // The size is taken inside the transaction, so the query runs while the session is open.
      return QueryOperations.getSize(getFiltered());
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Repeats the before-render permission test on the server, CREATE_USER plus manual creation
   * allowed, so posting the event without the link does not skip the check. It then opens the cr
   * dialog child, passing a callback that receives the created user.
   */
  public void createNewUser() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // Same condition as the beforeRender handler; the text passed with it is the message for a
      // refused check.
      jetbrains.charisma.persistence.user.UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USER.get(), CurrentUserResidence.getResident()) && UserImpl.canBeCreatedManually();
        }
      }, "Can't create user.");
      ((CreateUserDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cr")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
        // After creation the page redirects to the EditUser template for the new user's login; a
        // user without a login yields the fallback text no user in angle brackets.
        public void invoke(Entity user) {
          Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Users_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", ((String)PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
        }
      });
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Queues a redirect to the registration URL supplied by the authenticationManager bean; nothing
   * on this page changes.
   */
  public void redirectToRegistration() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Users_RootHtmlTemplateComponent.this, ((IAuthenticationManager)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("authenticationManager")).getRegistrationUrl()));
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Delegates all filtering to UserHelper.getFilteredUsers with seven current parameters in a
   * fixed order: query, group, role, project, permission, online and reporter. Values are passed
   * as stored, so a filter left null by initTemplateParameters reaches the helper as null unless
   * onEnter or reset set a default.
   */
  protected Iterable<Entity> getFiltered() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      return jetbrains.charisma.smartadmin.user2.UserHelper.getFilteredUsers(((String)getTemplateParameters().get("query")), ((Entity)getTemplateParameters().get("group")), ((Entity)getTemplateParameters().get("role")), ((Entity)getTemplateParameters().get("project")), ((Entity)getTemplateParameters().get("permission")), ((Boolean)getTemplateParameters().get("online")), ((ReporterFilter)getTemplateParameters().get("reporter")));
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Returns one page of filtered users. Removed entities are dropped, the rest are sorted by login
   * ascending, start of them are skipped and then perPage are taken.
   */
  protected Iterable<Entity> getUsers() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // The take count is perPage minus start plus start, which equals perPage. Example: start 100
      // and perPage 50 skip 100 users and take 50, giving the 101st to 150th by login; a missing
      // start counts as 0 and yields the first 50.
      return QueryOperations.<Entity>take(QueryOperations.<Entity>skip(QueryOperations.<Entity>query(Sequence.fromIterable(getFiltered()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // Entities already removed in this session are left out before sorting.
          return !(EntityOperations.isRemoved(it));
        }
      }), "User", new SortByProperty(null, "login", true)), (((Integer)getTemplateParameters().get("start")) != null ? ((int)(((Integer)getTemplateParameters().get("start")))) : 0)), perPage - (((Integer)getTemplateParameters().get("start")) != null ? ((int)(((Integer)getTemplateParameters().get("start")))) : 0) + (((Integer)getTemplateParameters().get("start")) != null ? ((int)(((Integer)getTemplateParameters().get("start")))) : 0));
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Builds JavaScript for the reporter combobox: a var a array with one object per ReporterFilter
   * constant in declaration order, followed by a call that finds the reproters widget and updates
   * it with a. Text is the constant's description and id its typeConvertManager string, both
   * escaped as JavaScript string literals. Unlike the other loaders it adds no leading empty
   * entry.
   */
  public String getreprotersData(String prefix, final Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // The options come from the enum itself, so no entity query is needed.
      final Iterable<ReporterFilter> records = Sequence.fromArray(ReporterFilter.values());
      boolean remote = false;
      int step = 20;
      // from 0 and to equal to the count make page cover the whole array; with n constants this is
      // page(0, n).
      int size = Sequence.fromIterable(records).count();
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          final _FunctionTypes._return_P1_E0<? extends String, ? super ReporterFilter> renderer = new _FunctionTypes._return_P1_E0<String, ReporterFilter>() {
            public String invoke(ReporterFilter rf) {
              return rf.description;
            }
          };
          // The first flag puts a comma before every element except the first, producing a valid
          // JavaScript array literal.
          for (ReporterFilter r : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // The description is escaped as a JavaScript string literal because it is written
            // between double quotes in the script.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The script updates the widget found by its id, so the options arrive in the same
          // combobox that raised the Load event.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "reproters"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Builds JavaScript for the group combobox: a leading All users entry with an empty id and empty
   * set to true, then every UserGroup whose allUsersGroup flag is not true, sorted by name
   * ascending. Each group's text is its name, or All Users when the name is not set, and its id is
   * the typeConvertManager string of the entity.
   */
  public String getgroupFilterData(String prefix, final Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // UnaryNot around PropertyEqual keeps every group whose allUsersGroup flag is not true, so
      // the group represented by All users is not listed twice.
      final Iterable<Entity> records = QueryOperations.query(QueryOperations.<Entity>query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", Boolean.TRUE))), "UserGroup", new SortByProperty(null, "name", true));
      boolean remote = false;
      int step = 20;
      int size = QueryOperations.getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = "All users";
          // emptyValue is a fixed non-empty string, so the leading entry is always written and
          // first is cleared before the loop, making every group entry start with a comma.
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity ug) {
              return (String)PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users");
            }
          };
          // take(skip(records, 0), size minus 0) yields every record; 12 groups give skip 0 and
          // take 12.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupFilter"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Builds JavaScript for the role combobox: a leading Any role entry with an empty id, then every
   * Role sorted by name ascending. A role without a name shows no role in angle brackets, the same
   * fallback the rendered input uses.
   */
  public String getroleFilterData(String prefix, final Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // Roles are not filtered, only sorted.
      final Iterable<Entity> records = QueryOperations.query(QueryOperations.<Entity>queryGetAll("Role"), "Role", new SortByProperty(null, "name", true));
      boolean remote = false;
      int step = 20;
      int size = QueryOperations.getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = "Any role";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity r) {
              return (String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
            }
          };
          // from 0 and to equal to the size select every role.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "roleFilter"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Builds JavaScript for the project combobox: a leading Any project entry with an empty id, then
   * only the projects the resident user can read, in the order getProjects returns them; no
   * sorting is applied here. A project without a name shows undefined in angle brackets.
   */
  public String getprojectFilterData(String prefix, final Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // The option list depends on the resident user's READ_PROJECT access, so different users can
      // see different projects here.
      final Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident());
      boolean remote = false;
      int step = 20;
      int size = QueryOperations.getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = "Any project";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity p) {
              return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
            }
          };
          // from 0 and to equal to the size select every readable project.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectFilter"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }
  /**
   * Builds JavaScript for the permission combobox: a leading Any permission entry with an empty
   * id, then every Permission entity in query order. Each option's text is the permission's
   * visible name from PermissionImpl, matching the text the rendered input shows.
   */
  public String getpermissionFilterData(String prefix, final Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTx = true;
    }
    try {
      if (ownsTx) {
        txExecutor.start();
      }
      // Permissions are neither filtered nor sorted here.
      final Iterable<Entity> records = QueryOperations.<Entity>queryGetAll("Permission");
      boolean remote = false;
      int step = 20;
      int size = QueryOperations.getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = "Any permission";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity p) {
              return ((PermissionImpl)DnqUtils.getPersistentClassInstance(p, "Permission")).getVisibleName(p);
            }
          };
          // from 0 and to equal to the size select every permission.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "permissionFilter"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (ownsTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTx) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * With an action controller, parses the request's action parameters into typed template
   * parameters using the typeConvertManager bean: query and groupName as strings, start as
   * Integer, group, role, permission and project as entities, online as boolean and reporter as
   * ReporterFilter. These names match what search writes into the redirect URL, so each filter
   * survives the round trip. Without a controller the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("query", (String) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("query"), String.class.getName()));
      // groupName is not written by search; onEnter looks a group up by this name.
      MapSequence.fromMap(rootMap).put("groupName", (String) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("groupName"), String.class.getName()));
      // start stays null when absent; onEnter and getUsers treat null as 0.
      MapSequence.fromMap(rootMap).put("start", (Integer) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("start"), Integer.class.getName()));
      // Entity filters are decoded from their string form; group here can still be replaced by a
      // groupName lookup in onEnter.
      MapSequence.fromMap(rootMap).put("group", (Entity) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("group"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("role", (Entity) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("role"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("permission", (Entity) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("permission"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("project", (Entity) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("project"), Entity.class.getName()));
      // online is converted with the primitive boolean type name; onEnter still replaces a null
      // with false.
      MapSequence.fromMap(rootMap).put("online", (Boolean) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("online"), boolean.class.getName()));
      // reporter may be null here; onEnter replaces null with ReporterFilter.ALL after counting.
      MapSequence.fromMap(rootMap).put("reporter", (ReporterFilter) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("reporter"), ReporterFilter.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
  // Null-safe inequality check.
  private static boolean notEquals(Object first, Object second) {
    // Two nulls are equal, a null and a non-null value differ, and otherwise equals on the first
    // decides. The ban condition calls it with the row user first, so a null row user compares by
    // reference instead of calling equals.
    return (first != null ? !first.equals(second) : first != second);
  }
}
