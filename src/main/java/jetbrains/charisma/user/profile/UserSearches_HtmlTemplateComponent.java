/*
 * Renders a profile side panel for the entity passed as template parameter "user". The panel has a
 * "Main" block with two predefined searches (issues reported by and voted by that user), a nested
 * Searches component, a list of projects where the user is among the assignees, and a list of the
 * user's groups. The handler set in initEventHandlers fills the groups and projects fields, and
 * both renderTemplate and doBuildComponentTree read them, so that handler has to run first.
 * doBuildComponentTree creates the same child components as renderTemplate but writes no markup,
 * so child names and parameters must stay the same in both. The three public helpers run their
 * entity reads under the component's executor and open a transaction only when the thread has none
 * on that executor's session.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component driven by its template parameters, chiefly "user", an Entity cast from the
 * map on each read, and "onWatchFolderSaveOrDelete", which is only passed on to the nested
 * Searches child.
 */
public class UserSearches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The user's "groups" to-many association, typed as UserGroup and sorted by "name"; null until
   * the before-render handler assigns it. The groups section is written only when this is
   * non-empty.
   */
  private Iterable<Entity> groups;
  /**
   * Every Project whose assignee set, from IssueAssigneeService.getAssignees, contains the "user"
   * parameter, sorted by "name". Both the project section of the markup and the projectSearch
   * children are built from it.
   */
  private Iterable<Entity> projects;

  /**
   * Each constructor passes either a parent component or an action controller to the superclass
   * and null for the other slot; the parent is where getOldChildTemplateComponent-based reuse and
   * child registration hang off.
   */
  public UserSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserSearches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserSearches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "UserSearches" as the name.
   */
  public UserSearches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserSearches", templateParameters);
  }

  public UserSearches_HtmlTemplateComponent() {
    super(null, null, "UserSearches");
  }

  /**
   * Installs the closure that computes groups and projects; each render pass recomputes both from
   * the current "user" parameter.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Reads the user's "groups" link, wraps it as UserGroup entities and sorts by the "name"
        // property; a user with no groups gives an empty result, which hides the groups section.
        groups = QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("user"), "groups")), "UserGroup", new SortByProperty(null, "name", true));
        // Loads all Project entities and keeps those whose assignees contain the user, so the work
        // grows with the number of projects; the filter reads the "user" parameter again on each
        // accept call rather than capturing it once.
        projects = QueryOperations.query(Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return QueryOperations.contains(IssueAssigneeService.getAssignees(it), (Entity) getTemplateParameters().get("user"));
          }
        }), "Project", new SortByProperty(null, "name", true));
      }
    };
  }

  /**
   * The executor set here is the one getUserText, getPossessiveUserText and getOwnTags use to find
   * or open a transaction.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Writes the panel: an outer div holding the mainSideBar div, the Searches child, then the
   * optional projects and groups divs. Each increaseIndent has a matching decreaseIndent; they
   * only shape whitespace, but an unbalanced pair shifts the indent of all later output.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an "id" parameter, with the component's full labeled name for
    // "userSearches" as fallback; the same id is registered as the refresh element so this block
    // can be redrawn on its own.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSearches"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true the component has already been handled, and nothing else
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // The cn attribute carries the ref path of "userSearches", and the id is passed through
    // checkId and then HTML-escaped before being written.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSearches"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSearches"))));
    builderContext.append("\"");
    builderContext.append(" class=\"subcontent\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Opens the outer indent level; it is closed by the last decreaseIndent in this method, after
    // the groups section.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainSideBar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainSideBar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-list-container active\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mSideBarTitleDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mSideBarTitleDiv"))));
    builderContext.append("\"");
    builderContext.append(" class=\"title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The count "(2)" is a fixed string that matches the two predefined searches written below,
    // Reported and Voted; adding or removing one means changing this text by hand.
    builderContext.append("Main <span title=\"Main\" class=\"light\">(2)</span><span");
    builderContext.append(" class=\"arrow-r-grey\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-list\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Parameters for the Reported search: display name, a title, the query built for this user,
    // and the user itself.
    @SuppressWarnings("unchecked") Map<String, Object> childParameters1 = (Map<String, Object>) new StringHashMap();
    childParameters1.put("name", "Reported");
    // getUserText gives "me" when the user is the current resident, so the title reads "Issues
    // reported by me"; for another user it uses the "fullName" property, and if that is null, Java
    // string concatenation yields "Issues reported by null".
    childParameters1.put("title", "Issues reported by " + ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUserText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
    // appendBy(user) on a fresh QueryBuilder and toQuery() give the search query passed to the
    // child; the child gets the query text, not the builder.
    childParameters1.put("query", new QueryBuilder().appendBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).toQuery());
    childParameters1.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    // With a current component, a child left from the previous tree under the same name is reused
    // with the new parameters, and a new one is made only if none exists; with no current
    // component, a detached child is built with the no-argument constructor and the parameters are
    // set afterwards.
    TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (parentTemplateComponent2 != null) {
      String childTemplateName1 = "reportedPredefinedSearch";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new PredefinedSearch_HtmlTemplateComponent(parentTemplateComponent2, childTemplateName1, childParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childParameters1);
      }
    } else {
      childTemplateComponent1 = new PredefinedSearch_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childParameters1);
    }
    // The ref name decides the cn ref path the child writes, so it is set on both reused and new
    // children.
    childTemplateComponent1.setRefName("reportedPredefinedSearch");
    TemplateComponent parentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent3 != null) {
      // Registers the child with the current component under its template name, so the next pass
      // can find it via getOldChildTemplateComponent.
      parentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // Renders the child into the same builderContext at this point, so its markup lands inside the
    // open ul element.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // Parameters for the Voted search follow the Reported pattern, with appendVoter building the
    // query and "Issues voted by" starting the title.
    @SuppressWarnings("unchecked") Map<String, Object> childParameters2 = (Map<String, Object>) new StringHashMap();
    childParameters2.put("name", "Voted");
    childParameters2.put("title", "Issues voted by " + ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUserText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
    childParameters2.put("query", new QueryBuilder().appendVoter((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).toQuery());
    childParameters2.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent parentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (parentTemplateComponent4 != null) {
      String childTemplateName2 = "votedPredefinedSearch";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new PredefinedSearch_HtmlTemplateComponent(parentTemplateComponent4, childTemplateName2, childParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childParameters2);
      }
    } else {
      childTemplateComponent2 = new PredefinedSearch_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childParameters2);
    }
    childTemplateComponent2.setRefName("votedPredefinedSearch");
    TemplateComponent parentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent5 != null) {
      parentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // Closes the ul and then the mainSideBar div, undoing the indent levels opened at the ul and
    // at mainSideBar.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string after the indent writes a line that holds only whitespace.
    builderContext.append("");
    builderContext.appendNewLine();
    // Parameters for the nested Searches child: "project" is set to null, the callback from this
    // component's own parameters is passed on, and so is the user.
    @SuppressWarnings("unchecked") Map<String, Object> childParameters6 = (Map<String, Object>) new StringHashMap();
    childParameters6.put("project", null);
    // The cast to _void_P2_E0 throws ClassCastException if the parameter holds another type; a
    // missing parameter passes through as null.
    childParameters6.put("onWatchFolderSaveOrDelete", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete"));
    childParameters6.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent parentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent6;
    if (parentTemplateComponent7 != null) {
      String childTemplateName6 = "s";
      childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName6);
      if (childTemplateComponent6 == null) {
        childTemplateComponent6 = new Searches_HtmlTemplateComponent(parentTemplateComponent7, childTemplateName6, childParameters6);
      } else {
        childTemplateComponent6.setTemplateParameters(childParameters6);
      }
    } else {
      childTemplateComponent6 = new Searches_HtmlTemplateComponent();
      childTemplateComponent6.setTemplateParameters(childParameters6);
    }
    childTemplateComponent6.setRefName("s");
    TemplateComponent parentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent8 != null) {
      parentTemplateComponent8.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
    }
    // This child is written after mainSideBar is closed, so it sits directly inside the outer div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The cast requires the current component to be a UserSearches component; the projects section
    // is written only when the project list is non-empty, so a user who is not an assignee
    // anywhere gets no projects div.
    if (!(QueryOperations.isEmpty(((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectsSideBar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsSideBar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-list-container active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pSideBarTitleDiv"))));
      builderContext.append("\"");
      builderContext.append(" class=\"title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // getPossessiveUserText gives "My" or "User", so the title reads, for example, "My Projects
      // (3)" for the resident's own profile with three matching projects and "User Projects (3)"
      // for someone else.
      builderContext.append(HtmlStringUtil.html(((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPossessiveUserText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      builderContext.append(" Projects <span title=\"Number of projects\" class=\"light\">(");
      // The count comes from getSize on the same projects iterable that the loop below walks, so
      // the number shown matches the rows written.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(projects))));
      builderContext.append(")</span><span");
      builderContext.append(" class=\"arrow-r-grey\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each project becomes a PredefinedSearch child whose query comes from
      // appendProject(project) and whose name is the project's "name", with "<undefined>" passed
      // as the fallback value.
      for (Entity project : ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects) {
        builderContext.appendIndent();
        @SuppressWarnings("unchecked") Map<String, Object> childParameters9 = (Map<String, Object>) new StringHashMap();
        childParameters9.put("name", (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"));
        childParameters9.put("query", new QueryBuilder().appendProject(project).toQuery());
        childParameters9.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        TemplateComponent parentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent9;
        if (parentTemplateComponent10 != null) {
          // Every iteration looks up, creates and registers its child under the same name
          // "projectSearch" and sets the same ref name.
          String childTemplateName9 = "projectSearch";
          childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName9);
          if (childTemplateComponent9 == null) {
            childTemplateComponent9 = new PredefinedSearch_HtmlTemplateComponent(parentTemplateComponent10, childTemplateName9, childParameters9);
          } else {
            childTemplateComponent9.setTemplateParameters(childParameters9);
          }
        } else {
          childTemplateComponent9 = new PredefinedSearch_HtmlTemplateComponent();
          childTemplateComponent9.setTemplateParameters(childParameters9);
        }
        childTemplateComponent9.setRefName("projectSearch");
        TemplateComponent parentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent11 != null) {
          parentTemplateComponent11.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
        // A newline follows each child so that each project search starts on its own line.
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The groups section appears only for a non-empty group list and, unlike projects, creates no
    // child components; it writes plain links or labels.
    if (!(QueryOperations.isEmpty(((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groups))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupsSideBar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsSideBar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-list-container active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gSideBarTitleDiv"))));
      builderContext.append("\"");
      builderContext.append(" class=\"title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Same possessive prefix as the projects title, for example "My Groups (2)".
      builderContext.append(HtmlStringUtil.html(((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPossessiveUserText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      builderContext.append(" Groups <span title=\"Number of groups\" class=\"light\">(");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(groups))));
      builderContext.append(")</span><span");
      builderContext.append(" class=\"arrow-r-grey\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each group becomes one li element holding either a link to the group or, without
      // permission, just its name.
      for (Entity group : ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groups) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-list-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Checks whether the current resident, loaded as a UserImpl, holds READ_USERGROUP; the
        // check does not depend on the group, so every item in the list gets the same branch.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP.get(), CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // The p0 attribute holds the group converted to a string by the "typeConvertManager"
          // bean, HTML-escaped.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(group)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Unlike the other checkId calls, this one also passes the group along with the
          // "groupLink" label.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupLink"), group)));
          builderContext.append("\"");
          builderContext.append(" class=\"closure-wrapper\"");
          builderContext.append(" href=\"");
          // The href points at the "EditGroup" template with a "name" query parameter taken from
          // the group's "name", with "All Users" passed as the fallback value; the whole URL is
          // HTML-escaped.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", ((String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"closure-target\">");
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"))));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<label>");
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"))));
          builderContext.append("</label>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the outer div and the indent level opened right after it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree with buildComponentTree and writes no markup. It creates
   * Reported, Voted, the Searches child named "s", and one projectSearch per project, in the same
   * order and with the same names and parameters as renderTemplate. Groups have no children, so
   * they do not appear here.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    @SuppressWarnings("unchecked") Map<String, Object> childParameters1 = (Map<String, Object>) new StringHashMap();
    childParameters1.put("name", "Reported");
    childParameters1.put("title", "Issues reported by " + ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUserText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
    childParameters1.put("query", new QueryBuilder().appendBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).toQuery());
    childParameters1.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (parentTemplateComponent2 != null) {
      String childTemplateName1 = "reportedPredefinedSearch";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      // The old child is checked first and given the new parameters, and a new child is made only
      // if the lookup returns null; in both cases it is then added to the parent.
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childParameters1);
      } else {
        childTemplateComponent1 = new PredefinedSearch_HtmlTemplateComponent(parentTemplateComponent2, childTemplateName1, childParameters1);
      }
      parentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      // Without a current component, the child is built directly from its parameter map and is not
      // registered anywhere.
      childTemplateComponent1 = new PredefinedSearch_HtmlTemplateComponent(childParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    @SuppressWarnings("unchecked") Map<String, Object> childParameters2 = (Map<String, Object>) new StringHashMap();
    childParameters2.put("name", "Voted");
    childParameters2.put("title", "Issues voted by " + ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUserText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
    childParameters2.put("query", new QueryBuilder().appendVoter((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).toQuery());
    childParameters2.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent parentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (parentTemplateComponent3 != null) {
      String childTemplateName2 = "votedPredefinedSearch";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childParameters2);
      } else {
        childTemplateComponent2 = new PredefinedSearch_HtmlTemplateComponent(parentTemplateComponent3, childTemplateName2, childParameters2);
      }
      parentTemplateComponent3.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new PredefinedSearch_HtmlTemplateComponent(childParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    @SuppressWarnings("unchecked") Map<String, Object> childParameters3 = (Map<String, Object>) new StringHashMap();
    // "project" stays null here just as in renderTemplate, so the Searches child receives
    // identical parameters in both passes.
    childParameters3.put("project", null);
    childParameters3.put("onWatchFolderSaveOrDelete", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete"));
    childParameters3.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent parentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (parentTemplateComponent4 != null) {
      String childTemplateName3 = "s";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childParameters3);
      } else {
        childTemplateComponent3 = new Searches_HtmlTemplateComponent(parentTemplateComponent4, childTemplateName3, childParameters3);
      }
      parentTemplateComponent4.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new Searches_HtmlTemplateComponent(childParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    // Depends on projects having been computed already; with an empty list, no projectSearch
    // children are created.
    if (!(QueryOperations.isEmpty(((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects))) {
      for (Entity project : ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects) {
        @SuppressWarnings("unchecked") Map<String, Object> childParameters6 = (Map<String, Object>) new StringHashMap();
        childParameters6.put("name", (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"));
        childParameters6.put("query", new QueryBuilder().appendProject(project).toQuery());
        childParameters6.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        TemplateComponent parentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent6;
        if (parentTemplateComponent7 != null) {
          String childTemplateName6 = "projectSearch";
          childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName6);
          if (childTemplateComponent6 != null) {
            childTemplateComponent6.setTemplateParameters(childParameters6);
          } else {
            childTemplateComponent6 = new PredefinedSearch_HtmlTemplateComponent(parentTemplateComponent7, childTemplateName6, childParameters6);
          }
          parentTemplateComponent7.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
        } else {
          childTemplateComponent6 = new PredefinedSearch_HtmlTemplateComponent(childParameters6);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
      }
    }
  }

  /**
   * Returns "me" when the given user equals the current resident, otherwise the user's "fullName"
   * property read with a null default, so the result can be null.
   */
  public String getUserText(final Entity user) {
    // Uses the thread's session as is when it belongs to this executor; otherwise prolog opens one
    // and marks that this call owns the transaction.
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean startTransaction = false;
    // A thread session that exists but differs from the executor's session counts as no session,
    // so a new transaction is opened instead of reading through a foreign one.
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      startTransaction = true;
    }
    try {
      if (startTransaction) {
        txExecutor.start();
      }
      return EntityOperations.equals(CurrentUserResidence.getResident(), user) ? "me" : ((String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null));
    } catch (Throwable exception) {
      if (startTransaction) {
        txExecutor.handleException(exception);
        throw new DoNothingException();
      } else {
        if (exception instanceof RuntimeException) {
          throw (RuntimeException) exception;
        } else {
          throw new RuntimeException(exception);
        }
      }
    } finally {
      // Ends only a transaction this call started, using the session returned by prolog; a
      // transaction that already existed is left open for its owner.
      if (startTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Returns "My" for the current resident and "User" for anyone else, and reads no property of the
   * user; it uses the same transaction handling as getUserText.
   */
  public String getPossessiveUserText(final Entity user) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean startTransaction = false;
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      startTransaction = true;
    }
    try {
      if (startTransaction) {
        txExecutor.start();
      }
      return EntityOperations.equals(CurrentUserResidence.getResident(), user) ? "My" : "User";
    } catch (Throwable exception) {
      if (startTransaction) {
        txExecutor.handleException(exception);
        throw new DoNothingException();
      } else {
        if (exception instanceof RuntimeException) {
          throw (RuntimeException) exception;
        } else {
          throw new RuntimeException(exception);
        }
      }
    } finally {
      if (startTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Returns the "user" parameter's tags: the tag found by IssueTagImpl.getTag for "Star" with
   * false as the flag, placed first, followed by the user's "tags" association filtered through
   * whereExplicit. For example, a star tag S and explicit tags A and B give S, A, B.
   */
  public Iterable<Entity> getOwnTags() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean startTransaction = false;
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      startTransaction = true;
    }
    try {
      if (startTransaction) {
        txExecutor.start();
      }
      Entity watch = IssueTagImpl.getTag(((Entity) getTemplateParameters().get("user")), "Star", false);
      Iterable<Entity> res = IssueTagImpl.whereExplicit(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("user")), "tags")));
      // When getTag gives no tag, the result is just the filtered explicit tags, with nothing
      // prepended.
      if (!(EntityOperations.equals(watch, null))) {
        res = QueryOperations.concat(QueryOperations.singleton(watch), res);
      }
      return res;
    } catch (Throwable exception) {
      // Errors are handled in the same way as in getUserText: the executor handles them when this
      // call owns the transaction, and they are otherwise rethrown unchecked.
      if (startTransaction) {
        txExecutor.handleException(exception);
        throw new DoNothingException();
      } else {
        if (exception instanceof RuntimeException) {
          throw (RuntimeException) exception;
        } else {
          throw new RuntimeException(exception);
        }
      }
    } finally {
      if (startTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }
}
