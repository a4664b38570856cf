/*
 * Builds a printable issue list page. When entered, it picks up the current user's search request,
 * finds the project named by "projectKey" if one is given, and runs the search with the "q" query.
 * The result is kept in filterData and a page title is kept in title, so the entry step has to run
 * before the layout parameters are filled or the page is rendered. renderTemplate writes the
 * application logo and then one container per found issue, capped by the application's
 * maxExportItems setting, and hands each issue's body to a PrintIssueContent child component.
 * doBuildComponentTree builds the same children without writing any markup.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssues_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Built in onEnter from up to three parts joined by " | ": the project name, the trimmed query
   * and the application name, and passed to the layout as "title".
   */
  private String title;
  private FilterData filterData;
  private boolean descriptionExpanded;
  /**
   * Set on the first entry from the current user and kept after that, so later entries reuse the
   * same search request.
   */
  private Entity searchRequest;

  public PrintIssues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);

  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  /**
   * Uses the fixed template name "PrintIssues" with no action controller and no parent component.
   */
  public PrintIssues_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssues", templateParameters);
  }

  public PrintIssues_RootHtmlTemplateComponent() {
    super(null, null, "PrintIssues");

  }

  @Override
  protected void initEventHandlers() {
    // Runs before every render and sets descriptionExpanded back to true each time.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        descriptionExpanded = true;



      }
    };

  }

  @Override
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext){
    // The layout gets the "issueList" body class and the title; title is still null if onEnter has
    // not run yet.
    MapSequence.fromMap(templateParameters).put("bodyClass", "issueList");
    MapSequence.fromMap(templateParameters).put("title", title);




  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // The user needs either READ_ISSUE or CREATE_ISSUE; the second permission is checked only when
    // the first check returns false.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    // An already assigned search request is kept; the user's own request is looked up only while
    // the field is still null.
    if (EntityOperations.equals(this.searchRequest, null)) {
      this.searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
    }
    // The wrapper lets the anonymous check below read the project. It stays null when projectKey
    // is null or empty, and the search then gets a null project.
    final Wrappers._T<Entity> project = new Wrappers._T<Entity>(null);
    if (StringUtils.isNotEmpty((String) getTemplateParameters().get("projectKey"))) {
      // The lookup is made with READ_ISSUE, and checkAccess gets a condition that is false when no
      // project came back, together with a not-found message that names the key.
      project.value = ProjectImpl.findProjectSecured((String) getTemplateParameters().get("projectKey"), PermissionImpl.READ_ISSUE.get());
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return !(EntityOperations.equals(project.value, null));
        }
      }, "Project with key [" + (String) getTemplateParameters().get("projectKey") + "] is not found.");
    }
    // Passes the possibly null project and the raw, untrimmed query; renderTemplate and
    // doBuildComponentTree both iterate the stored filterData.
    this.filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(this.searchRequest, "SearchRequest")).search(project.value, (String) getTemplateParameters().get("q"), this.searchRequest);
    // Example: project "Core" and q " bug " give "Core | bug | " followed by the application name;
    // with no project and a blank q the title is just the application name.
    this.title = (!(EntityOperations.equals(project.value, null)) ? (String) PrimitiveAssociationSemantics.get(project.value, "name", String.class, "<undefined>") + " | " : "") + (StringUtils.isNotEmpty(StringUtils.trim((String) getTemplateParameters().get("q"))) ? StringUtils.trim((String) getTemplateParameters().get("q")) + " | " : "") + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();






  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The logo tag uses the HTML-escaped logo URL, the fixed maximum logo width and height, and
    // the application name for both alt and title.
    builderContext.appendIndent();
    builderContext.append("<img");
    builderContext.append(" src=\"");
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // The search results are made into a list and cut to maxExportItems, which is read with a null
    // default. For example, 500 matches with a limit of 100 give 100 containers.
    for (Entity issue : QueryOperations.take(Sequence.fromIterable(filterData.getIssues(true, true)).toListSequence(), (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"issueContainer clearfix ");
      // Resolved issues get the extra "resolved" class. Otherwise the class value ends in a
      // trailing space, as "issueContainer clearfix ".
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
        builderContext.append("resolved");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        // Each child gets the issue and "fsi" set to false.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", issue);
        childTemplateParameters.put("fsi", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          // The child name comes from "i" and the issue, so each issue has its own name. A
          // component kept from the previous build under that name is reused and only gets the new
          // parameters.
          String childTemplateName = ParameterUtil.getParameterString("i", issue);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, a child without a parent is created and its parameters are
          // set afterwards.
          childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name "i" and the issue as call parameter are set on both new and reused
        // children.
        childTemplateComponent.setRefName("i");
        childTemplateComponent.setCallParam(issue);
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          // The child is registered under its template name only when there is a current component
          // to own it.
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Flushing after every issue lets the streamed output (the controller's isStreamedOutput
      // returns true) go out one issue at a time instead of after the whole list.
      builderContext.flush();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Walks the same capped result list as renderTemplate, so the built tree has one child for
    // each rendered container, named and reused in the same way.
    for (Entity issue : QueryOperations.take(Sequence.fromIterable(filterData.getIssues(true, true)).toListSequence(), (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", issue);
      childTemplateParameters.put("fsi", false);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("i", issue);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is built from the parameter map alone and is not
        // registered anywhere.
        childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller, "projectKey" and "q" are read from the action's parameters and
    // converted as strings. Without one, the inherited parameters are used.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("projectKey"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

}
