/*
 * Builds the page for editing one user group from template parameters. When the page is reached
 * through an action, initTemplateParameters converts the request strings "name", "ug" and "b".
 * onEnter then resolves the group, using "ug" first and otherwise looking it up by "name", and
 * throws PageNotFoundException when neither gives a group. The page is shown only to users who
 * hold READ_USERGROUP. Both rendering and component-tree building go through children(), which
 * creates the breadcrumb, main, roles and permissions components in that order and passes each one
 * the same group under "ug".
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page to edit a user group ("name", or the group "ug"): the breadcrumb, the group's name, icon
 * and options, its roles and the permissions they give. Edits run in one long transaction.
 */
public class EditGroup_RootHtmlTemplateComponent extends TemplateComponent {
  public EditGroup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditGroup_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGroup_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroup_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGroup", templateParameters);
  }

  public EditGroup_RootHtmlTemplateComponent() {
    super(null, null, "EditGroup");
  }

  @Override
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  /**
   * Each call makes new parameter maps and asks LayoutUtil.child for the four children again, so
   * renderTemplate and doBuildComponentTree each work on their own list. The list order is the
   * order in which the children are built and appended to the page.
   */
  private List<TemplateComponent> children(TBuilderContext builderContext) {
    // May be null if onEnter has not run yet; onEnter is the step that fills "ug" from "name" or
    // rejects the request.
    final Entity group = (Entity) getTemplateParameters().get("ug");
    List<TemplateComponent> children = new ArrayList<TemplateComponent>();
    final Map<String, Object> nav = new StringHashMap<Object>();
    // Two crumbs: a "Groups" entry linking to the Groups page, then the group's name as a
    // one-element array with no URL. For a group named "Developers" the trail is Groups >
    // Developers, and a group with no name shows "".
    nav.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[]{"Groups", UrlUtil.getHtmlTemplateUri("Groups", "")}, new String[]{(String) PrimitiveAssociationSemantics.get(group, "name", String.class, "")}));
    // The closure is a factory: LayoutUtil.child supplies the parent component, and the breadcrumb
    // is constructed with the same nav map that is passed beside it.
    children.add(LayoutUtil.child(builderContext, "AdminBreadcrumb", nav, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new AdminBreadcrumb_HtmlTemplateComponent(parent, "AdminBreadcrumb", nav);
      }
    }));
    // Each child gets its own map holding only the group, so no child sees or changes another
    // child's parameters.
    final Map<String, Object> main = new StringHashMap<Object>();
    main.put("ug", group);
    children.add(LayoutUtil.child(builderContext, "EditGroupMain", main, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new EditGroupMain_HtmlTemplateComponent(parent, "EditGroupMain", main);
      }
    }));
    final Map<String, Object> roles = new StringHashMap<Object>();
    roles.put("ug", group);
    children.add(LayoutUtil.child(builderContext, "EditGroupRoles", roles, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new EditGroupRoles_HtmlTemplateComponent(parent, "EditGroupRoles", roles);
      }
    }));
    final Map<String, Object> permissions = new StringHashMap<Object>();
    permissions.put("ug", group);
    children.add(LayoutUtil.child(builderContext, "ViewGroupPermissions", permissions, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new ViewGroupPermissions_HtmlTemplateComponent(parent, "ViewGroupPermissions", permissions);
      }
    }));
    return children;
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Resolves the current resident through its persistent "User" class instance and asks whether
    // it holds READ_USERGROUP, passing the resident again as the user argument.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP.get(), CurrentUserResidence.getResident());
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Reads the group from the builder context's current template component, not from this. For
    // "Developers" the title is "Group: Developers | " followed by the application name; with no
    // name it becomes "Group:  | " followed by the application name.
    templateParameters.put("title", "Group: " + PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "name", String.class, "") + " | " + LayoutUtil.getApplicationName());
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Only a component created for a request has an action controller; nested uses get their
    // parameters from the constructor instead.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // Each parameter is converted from the request string to its type through the shared
      // typeConvertManager bean: "name" stays a String, "ug" becomes an Entity and "b" becomes a
      // Boolean.
      rootMap.put("name", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("name"), String.class.getName()));
      rootMap.put("ug", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("ug"), Entity.class.getName()));
      rootMap.put("b", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("b"), Boolean.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  @Override
  protected void onEnter() {
    // An explicit "ug" wins, and the name lookup runs only when "ug" is absent and a name was
    // given.
    if (getTemplateParameters().get("ug") == null && getTemplateParameters().get("name") != null) {
      getTemplateParameters().put("ug", UserGroupImpl.findUserGroup((String) getTemplateParameters().get("name")));
    }
    // A null here covers both a lookup that found nothing and a request with neither parameter;
    // the latter gives the message "Group [null] is not found."
    if (getTemplateParameters().get("ug") == null) {
      throw new PageNotFoundException("Group [" + ((String) getTemplateParameters().get("name")) + "] is not found.");
    }
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Builds each child, which writes its markup into the shared builder context in list order.
    for (TemplateComponent child : children(builderContext)) {
      TemplateComponent.buildTemplateComponent(child, builderContext);
    }
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    for (TemplateComponent child : children(builderContext)) {
      TemplateComponent.buildComponentTree(child, builderContext);
    }
  }
}
