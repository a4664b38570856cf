/*
 * Renders the "Create New Project" admin page and handles its Save and Cancel clicks. Rendering
 * emits a panel with two named children: an AdminBreadcrumb child and an EditProjectMain child,
 * whose "p" parameter is a project entity made by createProject. doBuildComponentTree builds the
 * same two children without writing markup. Each click handler finds the EditProjectMain child by
 * name, reads its form widgets and that same "p" entity. Save runs its checks in a fixed order and
 * stops at the first failure; only when every check passes does it commit and redirect. Cancel
 * aborts the session's pending changes and returns to the Projects page.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.ProjectTab;
import jetbrains.charisma.plugins.ProjectTabs;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlMultiBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CreateProject_RootHtmlTemplateComponent extends TemplateComponent {
  public CreateProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CreateProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CreateProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CreateProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors only forward to TemplateComponent; the forms without a template name fix it to
   * "CreateProject", and the others take a controller, a parent, or both.
   */
  public CreateProject_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateProject", templateParameters);
  }
  public CreateProject_RootHtmlTemplateComponent() {
    super(null, null, "CreateProject");
  }

  /**
   * Both handlers are keyed by the click event name of a widget in the EditProjectMain child, so
   * that child must be registered under the name "EditProjectMain" before events arrive.
   */
  protected void initEventHandlers() {
    // The second function passed to this handler is a guard; it repeats the CREATE_PROJECT
    // permission test from doHasAccess.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("saveProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The short name is read first but is only used by the dash and slash check below; an
        // empty short name passes that check.
        String string = ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("shortName")).getWidgetId(), String.class);
        // isEmpty treats null and "" alike, so a missing name also fails. Each failed check adds
        // one highlight response to the offending widget and returns, so only the first failing
        // field is reported and nothing is committed.
        if (StringUtils.isEmpty(ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("projectName")).getWidgetId(), String.class))) {
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("projectName")), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("projectName")).getWidgetId(), "Project name can't be empty"));
          return;
        }
        boolean dash;
        // dash is only assigned when the first operand of || runs, which needs a non-empty string,
        // so it is always set inside the body. For "AB-1/2" the dash test is true and the slash
        // test is skipped, giving "Dash ...". For "AB/1" dash is false, the slash test is true,
        // giving "Slash ...".
        if (StringUtils.isNotEmpty(string) && ((dash = string.indexOf("-") >= 0) || string.indexOf("/") != -1)) {
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("shortName")), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("shortName")).getWidgetId(), (dash ? "Dash" : "Slash") + " is not allowed in project ID."));
          return;
        }
        long startingNumber;
        try {
          // parseLong throws NumberFormatException for null, empty, non-digit or out-of-range
          // text.
          startingNumber = Long.parseLong(ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("nextIssueNumber")).getWidgetId(), String.class));
          // Zero and negative values are thrown as the same exception, so all bad inputs share one
          // message. For example, "0" and "abc" are both rejected, and "12" gives startingNumber =
          // 12.
          if (startingNumber < 1) {
            throw new NumberFormatException();
          }
        } catch (NumberFormatException e) {
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("nextIssueNumber")), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("nextIssueNumber")).getWidgetId(), "Next issue number should be a positive integer"));
          return;
        }
        // The assignee field is looked up for the project held as "p" in the child's parameters.
        // When there is none, this check is skipped.
        Entity assigneeField = IssueAssigneeService.getAssigneeField((Entity) ((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getTemplateParameters().get("p"));
        // With an assignee field, its bundle must link at least one UserGroup in "groups".
        // Otherwise the assignee-groups multi-box is highlighted.
        if (!(EntityOperations.equals(assigneeField, null)) && QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.getToOne(assigneeField, "bundle"), "groups")))) {
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("projectAssigneesGroups")), HtmlMultiBoxComponent.highlight(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("projectAssigneesGroups")).getWidgetId(), "Define at least one assignee group", true, true));
          return;
        }
        // A project lead is required: the "leader" link of "p" must not be null.
        if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) ((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getTemplateParameters().get("p"), "leader"), null)) {
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("projectLead")), HtmlComboBoxComponent.highlight(((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.<String>getParameterString("projectLead")).getWidgetId(), "Select project lead"));
          return;
        }
        // The intermediate commit runs only after every check has passed, and before the next
        // issue number is set on the project.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) ((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getTemplateParameters().get("p"), "Project")).setNextIssueNumber(startingNumber - 1, (Entity) ((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getTemplateParameters().get("p"));
        // Redirects to EditProject with shortName as a path value and isNew=true. The fragment
        // names the first registered tab whose getRedirectAfterProjectCreation() is true.
        Widget.addCommandResponseSafe(CreateProject_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(CreateProject_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", (String) PrimitiveAssociationSemantics.get((Entity) ((EditProjectMain_HtmlTemplateComponent) getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getTemplateParameters().get("p"), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("isNew", true, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#project-tab=" + ListSequence.fromList(((ProjectTabs) ServiceLocator.getBean("projectTabs")).getTabs()).findFirst(new IWhereFilter<ProjectTab>() {
          public boolean accept(ProjectTab it) {
            return it.getRedirectAfterProjectCreation();
          }
        }).getName()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Same check as doHasAccess: the current resident user must hold CREATE_PROJECT.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident());
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("cancelProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The session's pending changes are aborted before the redirect, so nothing entered on the
        // form is committed by Cancel.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        Widget.addCommandResponseSafe(CreateProject_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(CreateProject_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Projects", "")));
      }
    }));
  }

  /**
   * createProject reads this executor field, so this method must run before createProject is first
   * called.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title is "Create New Project | " followed by the application name from the
    // centralManager bean.
    MapSequence.fromMap(templateParameters).put("title", "Create New Project | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  /**
   * The page can only be reached by a user who holds the CREATE_PROJECT permission.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident());
  }

  /**
   * Writes div.jt-panel, holding a title div with the breadcrumb, then div.jt-bl-wrapper holding
   * the center div with the edit form. Every increaseIndent is paired with a decreaseIndent, so
   * each closing tag lines up with its opening tag.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters;
    TemplateComponent currentTemplateComponent;
    String childTemplateName;
    TemplateComponent childTemplateComponent;
    childTemplateParameters = new StringHashMap();
    // "nav" is a list of String arrays. The first entry holds a label and the Projects link; the
    // second holds only a label, for the current page.
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<Object>(), new String[][]{{"Projects", UrlUtil.getHtmlTemplateUri("Projects", "")}, {"Create New Project"}}));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Inside a current component, a child of the same name kept from the earlier build is reused
    // and only given the new parameters. Otherwise a new child is made under the current
    // component. With no current component, a standalone child is built.
    if (currentTemplateComponent != null) {
      childTemplateName = "AdminBreadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("AdminBreadcrumb");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // The child is registered under its template name so later lookups by name, such as
      // getChildrenTemplateComponents, can find it.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center ");
    // An extra class id from InlineClassIdMap is appended to the center div's class list.
    builderContext.append(InlineClassIdMap.getInstance().getId("CreateProject_o2d284_b0a0a1a0a"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters1;
    TemplateComponent currentTemplateComponent2;
    String childTemplateName2;
    TemplateComponent childTemplateComponent2;
    childTemplateParameters1 = new StringHashMap();
    // The cast requires the builder's current component to be this class, or a ClassCastException
    // follows. createProject runs on every render, so each render binds a newly constructed
    // project as "p".
    childTemplateParameters1.put("p", ((CreateProject_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createProject());
    currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      childTemplateName2 = "EditProjectMain";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters1);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent2 = new EditProjectMain_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent2.setRefName("EditProjectMain");
    currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      // Registering under "EditProjectMain" is what lets both click handlers find this child and
      // its "p" entity.
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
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
  }

  /**
   * Builds the same two children as renderTemplate without writing markup, with the same reuse
   * rules and the same createProject call. Without a current component, it uses the constructor
   * that takes parameters rather than setting them afterwards.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    TemplateComponent currentTemplateComponent;
    String childTemplateName;
    TemplateComponent childTemplateComponent;
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<Object>(), new String[][]{{"Projects", UrlUtil.getHtmlTemplateUri("Projects", "")}, {"Create New Project"}}));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = "AdminBreadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration happens only on the branch that has a parent; a standalone child is never
      // attached.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1;
    TemplateComponent currentTemplateComponent2;
    String childTemplateName2;
    TemplateComponent childTemplateComponent2;
    childTemplateParameters1 = new StringHashMap();
    // This is another createProject call, so building the tree also constructs a project entity
    // for "p".
    childTemplateParameters1.put("p", ((CreateProject_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createProject());
    currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      childTemplateName2 = "EditProjectMain";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent2 = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters1);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new EditProjectMain_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Constructs a project entity inside a transaction. If the thread already holds the executor's
   * own session, that session is used as is. Otherwise prolog opens one, start begins the work,
   * and epilog in the finally block closes it.
   */
  public Entity createProject() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // A thread session that differs from the executor's session counts as no session, so the
    // executor path is taken.
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The returned entity is what both build methods pass to EditProjectMain as "p".
      Entity p = ProjectImpl.constructor("", "");
      return p;
    } catch (Throwable ex) {
      // On the executor path, the failure goes to handleException and a DoNothingException
      // replaces it. Otherwise a RuntimeException is rethrown unchanged, and a checked exception
      // is wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        // epilog receives the session returned by prolog, and runs only when this call opened it.
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * With an action controller, the template starts from a new, empty StringHashMap. Without one,
   * it takes the inherited parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
