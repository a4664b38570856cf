/*
 * Renders and drives the admin page for editing one project, which is held as an entity in the
 * template parameter "p". onEnter resolves the project, by short name when one is given, before
 * anything reads it. renderTemplate then writes a breadcrumb, a tab panel and a save dialog: the
 * first tab holds the main editing form, the rest come from the projectTabs bean, and a delete
 * link appears when allowed. doBuildComponentTree creates the same child components without
 * writing HTML, so the two must stay in step. Event handlers route save, cancel and delete to
 * public methods, each of which opens or joins a transaction through the executor and then
 * commits, aborts or schedules deletion.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.ProjectTab;
import jetbrains.charisma.plugins.ProjectTabs;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root template component named "EditProject". It reads the parameters "p", "shortName" and
 * "isNew", and its handlers and methods find their child components by the names
 * "EditProjectMain", "AdminBreadcrumb" and "EditProjectSaveDialog".
 */
public class EditProject_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Tab labels are assigned in initTemplateProperties. mainName is written as both the tabid and
   * the visible title text of the first tab, so changing it also changes the tab identifier sent
   * to the client.
   */
  private String mainName;
  private String assigneesName;
  private String subsystemsName;
  private String versionsName;
  private String buildsName;

  /**
   * Child-component form: a parent and an instance name are supplied and there is no action
   * controller, so the given parameter map is used as it stands.
   */
  public EditProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the form above, but without a parameter map; setTemplateParameters is expected to
   * supply one before rendering.
   */
  public EditProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Action-driven form with no parent. Because a controller is set, initTemplateParameters builds
   * its map by converting the controller's string action parameters.
   */
  public EditProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form that passes both a controller and a parent through to TemplateComponent unchanged.
   */
  public EditProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms, with neither controller nor parent, use the fixed template name
   * "EditProject".
   */
  public EditProject_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditProject", templateParameters);
  }

  public EditProject_RootHtmlTemplateComponent() {
    super(null, null, "EditProject");
  }

  /**
   * Registers six handlers. Three react to widget events (tab deactivation, the save button and
   * the cancel button). The other three react to method-call event paths and invoke save, cancel
   * and delete directly.
   */
  @Override
  protected void initEventHandlers() {
    // When a tab is left while the project entity in p still has unsaved changes and the event
    // index is 0, the save dialog child is shown. Index 0 is the first tab rendered, which is Main
    // whenever the project is not flagged needsToContinueImport, so only leaving the main form
    // prompts.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("editProject").getEventName("tabdeactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Handle tabdeactivate event of Widget <editProject> in Template EditProject_Root
        if (EntityOperations.hasChanges((TransientEntity) getTemplateParameters().get("p")) && ControllerOperations.getEventParameter("index", Integer.class) == 0) {
          ((EditProjectSaveDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectSaveDialog")).showDlg();
        }

      }
    }));
    // Save click: the short-name input is read from the EditProjectMain child, using the widget
    // name that ParameterUtil returns for "shortName", and it is validated before anything is
    // committed.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("saveProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Handle click event of Widget <saveProject> in Template EditProjectMain
        String string = ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")).getWidgetId(), String.class);
        // dash is assigned only when the string is non-empty. That is also the only case in which
        // the branch below reads it, so it is always set before use.
        boolean dash;
        // The dash is tested first, so input with both characters reports the dash. Examples:
        // "AB-1" sets dash true and highlights "Dash is not allowed in project ID."; "AB/1" leaves
        // dash false, the slash test succeeds and "Slash is not allowed..." is shown. Empty or
        // null input goes straight on to save.
        if ((StringUtils.isNotEmpty(string)) && ((dash = string.indexOf("-") >= 0) || string.indexOf("/") != -1)) {
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")).getWidgetId(), (dash ? "Dash" : "Slash") + " is not allowed in project ID."));
          // Returning here skips save, so the pending edits stay uncommitted in the session and
          // the user can correct the ID and click again.
          return;
        }

        // The info message is queued only after save returns normally. If the commit fails, save
        // throws and the message is not added.
        save();
        Widget.addCommandResponseSafe(EditProject_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditProject_RootHtmlTemplateComponent.this, "Changes have been saved."));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Second function given to the save handler: true only when the UPDATE operation is
        // accessible on the project in p.
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("p"), "Project")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("p"));
      }
    }));
    // Cancel click delegates to cancel(), which reverts every uncommitted edit in the session, not
    // only those in the main form.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("cancelProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Handle click event of Widget <cancelProject> in Template EditProjectMain
        cancel();
      }
    }));
    // Method-call event paths let client script call save, cancel and delete by name, sharing the
    // transaction handling each of those methods performs.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        // The target entity comes from the "__param__project" event parameter. delete itself
        // checks that it equals p before doing anything.
        delete(ControllerOperations.getEventParameter("__param__project", Entity.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // save, cancel, delete, backToList and canDelete all read this field, so it must be created
    // before any of them runs.
    this.executor = new LongTransactionExecutor();
  }

  @Override
  protected void initTemplateProperties() {
    // renderTemplate reads mainName from these fields on the current component; the other labels
    // are only assigned here.
    this.mainName = "Main";
    this.assigneesName = "Assignees";
    this.subsystemsName = "Subsystems";
    this.versionsName = "Versions";
    this.buildsName = "Builds";
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Page title. With p named "Demo" in an application named "App", it yields "Project: Demo |
    // App"; with p null it yields "Project | App". A missing name falls back to "<undefined>".
    MapSequence.fromMap(templateParameters).put("title", ((!(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) ? "Project: " + PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>") : ("Project"))) + " | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted when UPDATE is accessible on the project, or when its
    // needsToContinueImport flag is set. The second case lets a project stuck in an import be
    // opened, where renderTemplate shows the import notice instead of tabs.
    return (((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "Project")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))) || PrimitiveAssociationSemantics.<Boolean>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "needsToContinueImport", Boolean.class, null);
  }

  @Override
  protected void onEnter() {
    // isNew defaults to false when neither the caller nor initTemplateParameters supplied a value.
    if (getTemplateParameters().get("isNew") == null) {
      getTemplateParameters().put("isNew", false);
    }
    // A shortName parameter takes precedence: the project found under that name replaces any p
    // passed in, including a null result when no project matches.
    if ((String) getTemplateParameters().get("shortName") != null) {
      getTemplateParameters().put("p", ProjectImpl.findProject((String) getTemplateParameters().get("shortName")));
    }
    // Runs after the lookup, so an unknown short name and an absent p both end in
    // PageNotFoundException before rendering reads p.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("p"), null)) {
      throw new PageNotFoundException("Project was not found or has been removed.");
    }

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter, or else this component's full labeled input name for
    // EditProjectPanel. It is registered as the refresh target before tryRenderHidden, which can
    // end rendering at this point.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("EditProjectPanel"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("EditProjectPanel"));
    builderContext.append("\"");
    // Template parameter attributes are added to the same outer element that carries the cn
    // reference path and the id.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("EditProjectPanel"))));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    {
      // Breadcrumb entries: a "Projects" entry paired with the URI of the Projects template, then
      // the project name alone, with no URI.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList(), new String[][]{
        new String[]{"Projects", UrlUtil.getHtmlTemplateUri("Projects", "")},
        new String[]{PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>")}
      }));
      // Pattern used for every child in this method. Reuse the component kept from the previous
      // build under the same name and just replace its parameters, or else create one under this
      // parent. Then set its ref name, register it with the current component, and build it into
      // the output at this point.
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminBreadcrumb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created standalone, given its parameters and
        // registered with no parent.
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("AdminBreadcrumb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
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

    builderContext.append(InlineClassIdMap.getInstance().getId("EditProject_c2kqa3_b0a0a1a0a0a0"));

    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This div is the editProject widget whose tabdeactivate event is handled in
    // initEventHandlers; its watchState attribute is set to "project-tab".
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProject"))));
      builderContext.append("\"");
    }
    {
      builderContext.append(" class=\"jt-panel\"");
    }
    {
      builderContext.append(" watchState=\"");
      builderContext.append(HtmlStringUtil.html("project-tab"));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With needsToContinueImport set, the navigation row gets only a notice and no tab headers or
    // bodies. doBuildComponentTree applies the same test, so neither method creates
    // EditProjectMain or the extra tabs in that case.
    if (PrimitiveAssociationSemantics.<Boolean>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "needsToContinueImport", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("Project is being imported now or failed to be imported earlier, you can&#39;t edit it.");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Main is always the first header emitted, which is what index 0 in the tabdeactivate
      // handler relies on.
      builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      builderContext.append(HtmlStringUtil.html(((EditProject_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mainName));
      builderContext.append("\" title=\"");
      builderContext.append(HtmlStringUtil.html(("Main")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      builderContext.append(HtmlStringUtil.html(((EditProject_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mainName));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();

      // Body output is collected under this key instead of going into the navigation row.
      // addContentPlaceholder with the same key further down places the collected bodies inside
      // jt-tabpanel-content, in the order their headers were written.
      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editProject");
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-inactive\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // The main form receives the very entity object held in p, the same one whose hasChanges
        // the tabdeactivate handler checks.
        childTemplateParameters.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "EditProjectMain";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new EditProjectMain_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("EditProjectMain");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();

      // Each startContentBlock must be closed here before the separator cell is written, or the
      // separator would end up among the bodies.
      builderContext.endContentBlock();

      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext.appendNewLine();

      // Extra tabs come from the projectTabs bean, kept only when isShown accepts this project.
      // Each one yields a header cell, a body in the shared content block and a separator, in the
      // bean's order.
      for (final ProjectTab it : ListSequence.fromList(((ProjectTabs) ServiceLocator.getBean("projectTabs")).getTabs()).where(new IWhereFilter<ProjectTab>() {
        public boolean accept(ProjectTab it) {
          return it.isShown((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        }
      })) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
        builderContext.append(HtmlStringUtil.html(it.getName()));
        builderContext.append("\" title=\"");
        builderContext.append(HtmlStringUtil.html(it.getName()));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        builderContext.append(HtmlStringUtil.html(it.getName()));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();

        builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editProject");
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-inactive\">");
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // The body template is named by the tab at run time. It is therefore created through
          // TemplateComponent.create, and its script dependencies are registered through LinkUtil
          // by that name.
          String childTemplateName = it.getTemplate();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // Reuse of an earlier instance is keyed on the name ParameterUtil derives from "tab"
            // and the tab name, so each tab finds its own component between builds. The ref name
            // is then set to plain "tab", with the tab name as the call parameter.
            String childTemplateRefName = ParameterUtil.getParameterString("tab", it.getName());
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(childTemplateName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }

          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
          childTemplateComponent.setRefName("tab");
          childTemplateComponent.setCallParam(it.getName());
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.append("</div>");
        builderContext.appendNewLine();

        builderContext.endContentBlock();

        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
        builderContext.appendNewLine();

      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td align=\"right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The delete link is written only when canDelete holds. It carries the project, converted to a
    // string by typeConvertManager, as p0 and the project name as p1, and its id is checked
    // against both.
    if (((EditProject_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canDelete()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteCurrentProject"));
      builderContext.append("\"");
      {
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))));
        builderContext.append("\"");
      }
      {
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>")))));
        builderContext.append("\"");
      }
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      {
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteCurrentProject"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>"))));
        builderContext.append("\"");
      }
      builderContext.append(" class=\"deleteButton\"");
      builderContext.append(" href=\"javascript:void(0)\">Delete Project</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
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
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // All tab bodies collected under the key above are emitted here, after the navigation table
    // has been closed.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_editProject");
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
    {
      // The save dialog gets an empty parameter map and is built after the panel. The
      // tabdeactivate handler looks it up by this name to call showDlg.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditProjectSaveDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditProjectSaveDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditProjectSaveDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditProjectSaveDialog");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return true;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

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
   * Builds the child component tree without writing HTML, repeating the choices renderTemplate
   * makes: breadcrumb first, then the main form and shown tabs unless needsToContinueImport is
   * set, then the save dialog. A child added to or made conditional in one method needs the same
   * change in the other, or the two trees differ.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList(), new String[][]{
        new String[]{"Projects", UrlUtil.getHtmlTemplateUri("Projects", "")},
        new String[]{PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>")}
      }));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminBreadcrumb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Same reuse-or-create rule as in renderTemplate, except that here the child is registered
        // directly with the current component.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Same import condition as in renderTemplate, so both methods agree on whether the main form
    // and the extra tabs exist.
    if (!(PrimitiveAssociationSemantics.<Boolean>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "needsToContinueImport", Boolean.class, null))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "EditProjectMain";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new EditProjectMain_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      for (final ProjectTab it : ListSequence.fromList(((ProjectTabs) ServiceLocator.getBean("projectTabs")).getTabs()).where(new IWhereFilter<ProjectTab>() {
        public boolean accept(ProjectTab it) {
          return it.isShown((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        }
      })) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = it.getTemplate();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // Uses the same key derivation as renderTemplate, so an instance created in one pass is
          // found again in the other.
          String childTemplateRefName = ParameterUtil.getParameterString("tab", it.getName());
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("tab");
        childTemplateComponent.setCallParam(it.getName());
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditProjectSaveDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditProjectSaveDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditProjectSaveDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Commits the session's pending changes and queues a refresh of the whole component. If the
   * thread's session is already the executor's, the body runs inside it and exceptions propagate,
   * with checked ones wrapped. Otherwise prolog and start open a session, failures go to
   * handleException and end as DoNothingException, and epilog always runs on that session.
   */
  public void save() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // The same test appears in every transactional method here. When it holds (for example
    // backToList called from delete while delete's executor session is current), the body joins
    // that session instead of opening a second prolog/epilog pair.
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // intermediateCommit writes the pending changes while the transient session stays open for
      // further edits on the page.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The whole component is refreshed, so the breadcrumb name, the tab contents and the delete
      // link all reflect the committed values.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        // DoNothingException follows handleException, so the failure is not treated a second time
        // by the caller's own handling.
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Discards uncommitted edits with intermediateAbort. It then refreshes the main form and the
   * breadcrumb, which displays the project name, so both show the restored values, and finally
   * reports the revert.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The abort covers every uncommitted change in the current transient session, including
      // edits made on the other tabs.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("EditProjectMain")), HtmlTemplate.refresh(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("EditProjectMain"))));
      Widget.addCommandResponseSafe(((AdminBreadcrumb_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("AdminBreadcrumb")), HtmlTemplate.refresh(((AdminBreadcrumb_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("AdminBreadcrumb"))));
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Current changes have been reverted."));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Deletes the page's project through a job registered with userActionJobContainer, then queues
   * an info message and the redirect to the project list. It does nothing further if the access
   * check fails.
   */
  public void delete(final Entity project) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The check fails when the entity passed in differs from p or when canDelete is false. In
      // that case the given message is used and the job is never created.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          // Evaluate expression from template EditProject_Root
          return EntityOperations.equals(project, (Entity) getTemplateParameters().get("p")) && canDelete();
        }
      }, "You have no enough permissions to delete this project.");
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          // Opens its own transient session only when none is active on this thread
          boolean newSession = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession session = DnqUtils.beginTransientSession("run_0");
          try {
            ProjectImpl.deleteProject(project);
          } catch (Throwable jobEx) {
            // Abort and commit both depend on newSession. When a session was already current at
            // start, the runnable leaves ending it to whoever opened it.
            if (newSession) {
              TransientStoreUtil.abort(jobEx, session);
            }
            // Runnable.run cannot throw checked exceptions, so anything that is not a
            // RuntimeException is wrapped before being rethrown.
            if (jobEx instanceof RuntimeException) {
              throw (RuntimeException) jobEx;
            }
            throw new RuntimeException(jobEx);
          } finally {
            if (newSession) {
              TransientStoreUtil.commit(session);
            }
          }
        }
      }, "Delete project +" + PrimitiveAssociationSemantics.<String>get(project, "name", String.class, "<undefined>"), project);
      // The info message is queued first; backToList then adds the redirect script through
      // addCommandResponse.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Now project is deleting."));
      backToList();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Queues a script response that sends the browser to the Projects template, using the same
   * transaction pattern as save.
   */
  public void backToList() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // ContentBuilder renders the closure's output to a string, with this component passed as
      // context; the result is sent as script to evaluate on the client.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          // Template body evaluate expression from template EditProject_Root
          builderContext.appendIndent();
          builderContext.appendIndent();
          // With setInterval and a 1000 ms period, the redirect first runs about one second after
          // the script is evaluated and repeats every second until the page is left.
          builderContext.append("window.setInterval(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          builderContext.appendIndent();
          builderContext.append("Webr.Event.redirect(\"");
          // The URI is passed through stringLiteral before being placed between the surrounding
          // double quotes of the redirect call.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Projects", "")));
          builderContext.append("\");");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 1000);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();


        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Delete is allowed with DELETE access or with needsToContinueImport set, but never while
   * isBeingImported is set. Examples: a failed import (needsToContinueImport true, isBeingImported
   * false) allows it without DELETE access; a running import (isBeingImported true) denies it even
   * with DELETE access.
   */
  private boolean canDelete() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Both renderTemplate, which decides whether to show the link, and delete's access check
      // call this, so the two always apply the same rule.
      return (((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("p"), "Project")).isAccessible(OperationImpl.DELETE.get(), (Entity) getTemplateParameters().get("p")) || PrimitiveAssociationSemantics.<Boolean>get((Entity) getTemplateParameters().get("p"), "needsToContinueImport", Boolean.class, null)) && !(PrimitiveAssociationSemantics.<Boolean>get((Entity) getTemplateParameters().get("p"), "isBeingImported", Boolean.class, null));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // An action supplies every parameter as a string. typeConvertManager turns p into an Entity,
      // shortName into a String and isNew into a boolean before onEnter reads them.
      MapSequence.fromMap(rootMap).put("p", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("shortName", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("shortName"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("isNew", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("isNew"), boolean.class.getName()));
      return rootMap;
    }
    // Without an action controller, the superclass decides the parameter map.
    return super.initTemplateParameters();
  }
}
