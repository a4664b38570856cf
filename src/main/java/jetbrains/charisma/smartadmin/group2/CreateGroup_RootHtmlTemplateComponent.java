/*
 * Root page for creating a user group. Only users holding the CREATE_USERGROUP permission may open
 * it, and its work runs through a LongTransactionExecutor. It renders a panel with an
 * AdminBreadcrumb child leading from "Groups" to "Create Group". The panel also holds an
 * EditGroupMain child whose "ug" parameter is the result of UserGroupImpl.constructor("New
 * Group"). Both renderTemplate and doBuildComponentTree set up the same two children. Each reuses
 * an old child of the same template name with fresh parameters, or creates one, so the parameters
 * in the two methods must stay in step.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CreateGroup_RootHtmlTemplateComponent extends TemplateComponent {
  public CreateGroup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateGroup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CreateGroup_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CreateGroup_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "CreateGroup" with no parent or action controller.
   */
  public CreateGroup_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateGroup", templateParameters);
  }

  public CreateGroup_RootHtmlTemplateComponent() {
    super(null, null, "CreateGroup");
  }

  @Override
  protected void createExecutor() {
    // Stores the executor in the inherited executor field.
    executor = new LongTransactionExecutor();
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // The current resident is resolved to its persistent User class instance and asked whether the
    // resident holds CREATE_USERGROUP. A false result denies access to the page.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USERGROUP.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id is obtained from ParameterUtil.getParameterString, with the labeled input name
    // of "createGroupPanel" as its second argument. It is set as the refresh element id before any
    // output.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createGroupPanel"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, rendering ends here and none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createGroupPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createGroupPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-panel ");
    // The panel's class list combines "jt-panel" with a generated class id looked up in
    // InlineClassIdMap by its key.
    builderContext.append(InlineClassIdMap.getInstance().getId("CreateGroup_8dv169_b1a0a0"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("jt-panel-title");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      // A fresh parameter map is built on every render. "nav" holds label and URL pairs:
      // {"Groups", Groups page URI} as a link, then {"Create Group"} with no URL for the current
      // page.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<>(), new String[][]{{"Groups", UrlUtil.getHtmlTemplateUri("Groups", "")}, {"Create Group"}}));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminBreadcrumb";
        // An existing child with the template name "AdminBreadcrumb" is reused and only its
        // parameters are replaced. Otherwise a new one is created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built standalone under its default name, and
        // its parameters are set afterwards.
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("AdminBreadcrumb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name before building, and
        // buildTemplateComponent writes its HTML into this same builder context.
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
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("jt-bl-wrapper");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("jt-bl-center");
    builderContext.append("\"");
    builderContext.append(" style=\"");
    builderContext.append("width: 100%");
    builderContext.append("\"");
    // No newline follows this opening tag, so the EditGroupMain output starts directly inside the
    // div.
    builderContext.append(">");
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // UserGroupImpl.constructor is called each time this block runs, and the editor receives
      // that call's result.
      childTemplateParameters.put("ug", UserGroupImpl.constructor("New Group"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditGroupMain";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          // Reuse and creation follow the same rule as for the breadcrumb, keyed by
          // "EditGroupMain".
          childTemplateComponent = new EditGroupMain_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditGroupMain_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditGroupMain");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // These three closing tags end jt-bl-center, jt-bl-wrapper and the outer panel, in that order.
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

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<>(), new String[][]{{"Groups", UrlUtil.getHtmlTemplateUri("Groups", "")}, {"Create Group"}}));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminBreadcrumb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration happens only when there is a current component; a standalone child is never
        // attached to a parent.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Invokes UserGroupImpl.constructor("New Group") again, separately from the call made during
      // rendering.
      childTemplateParameters.put("ug", UserGroupImpl.constructor("New Group"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditGroupMain";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditGroupMain_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditGroupMain_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, the component starts from a new empty parameter map;
    // otherwise the inherited initialisation is used.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
