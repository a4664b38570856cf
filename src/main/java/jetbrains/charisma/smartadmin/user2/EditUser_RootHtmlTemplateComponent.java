/*
 * Renders an admin page for editing one user, chosen by the "login" or "u" template parameter,
 * with a breadcrumb, three tabs (groups, own roles, permissions) and a toolbar holding Profile and
 * Ban/Unban links. initTemplateParameters reads the action parameters, then onEnter resolves "u"
 * from "login", forces "tab" onto one of the three tab names and rejects a missing user.
 * renderTemplate writes the HTML and creates or reuses the four child components;
 * doBuildComponentTree builds the same children without writing markup. The two event handlers
 * look those children up by name to load a tab lazily, and toggle the user's banned flag. The
 * three tab-name fields are shared by onEnter, the tab markup and the wrappers that pick which tab
 * renders unwrapped.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root template component of the "EditUser" page; every rendering and event path reads the edited
 * user from the "u" template parameter.
 */
public class EditUser_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Tab names, set in initTemplateProperties. Each serves as the tab id, the tab title and one of
   * the only values onEnter lets "tab" keep.
   */
  private String userOwnRolesName;
  private String userGroupName;
  private String permissionsViewName;

  /**
   * The constructors differ only in which of controller, parent and parameters they pass on; the
   * two without a template name use "EditUser".
   */
  public EditUser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditUser_RootHtmlTemplateComponent(TemplateActionController controller, String templateName, final Map<String, Object> templateParameters) {
    super(controller, null, templateName, templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "EditUser", templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent() {
    super(null, null, "EditUser");
  }

  /**
   * Registers two handlers. Each TemplateEventHandler pairs the action to run with an optional
   * Boolean predicate that must accept the event first.
   */
  protected void initEventHandlers() {
    // The widget name "ban" must match the cn reference path written for the Ban/Unban link in
    // renderTemplate, or the click reaches no handler.
    addEventHandler(new TemplateEventHandler(getWidget("ban").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Flips the stored banned flag of "u" to the opposite of its current value, then refreshes
      // this whole component so the link text and the "User Banned" label match the new state. For
      // example, a user with isBanned false becomes banned, and the re-render shows "Unban".
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User")).setBanned(!(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User")).isBanned(((Entity) getTemplateParameters().get("u")))), ((Entity) getTemplateParameters().get("u")));
        Widget.addCommandResponseSafe(EditUser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditUser_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The click is accepted only for a user other than the current one, and only if the
        // current user may UPDATE that user. This must match the condition that decides whether
        // the ban link is rendered; otherwise a visible link gets rejected, or a hidden action
        // stays reachable. Both checks are made on the page's "u", the same user the action
        // toggles.
        return EditUser_RootHtmlTemplateComponent.neq_r2qmae_a0a0a0a0c0a0a0a0(((Entity) getTemplateParameters().get("u")), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) getTemplateParameters().get("u")));
      }
    }));

    // The "index" event parameter is the position of the activated tab, so the cases must follow
    // the order renderTemplate writes the tabs in: 0 groups, 1 own roles, 2 permissions.
    // Reordering the tab markup without changing these cases would load the wrong child.
    addEventHandler(new TemplateEventHandler(getWidget("editUserPanel").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // intValue() unboxes the parameter, so a request without "index" fails here rather than
        // falling to the default case.
        switch (ControllerOperations.getEventParameter("index", Integer.class).intValue()) {
          case 0:
            // Children are found by the same names renderTemplate and doBuildComponentTree
            // register them under, so those names must stay identical in all three places.
            Widget.addCommandResponseSafe((EditUserGroups_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserGroups"), HtmlTemplate.load(((EditUserGroups_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserGroups"))));
            break;
          case 1:
            Widget.addCommandResponseSafe((EditUserOwnRoles_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserOwnRoles"), HtmlTemplate.load(((EditUserOwnRoles_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserOwnRoles"))));
            break;
          case 2:
            // Unlike the other two tabs, the permissions view is refreshed before it is loaded, so
            // the response carries both commands in that order.
            Widget.addCommandResponseSafe((ViewUserPermissions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"), HtmlTemplate.refresh(((ViewUserPermissions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"))));
            Widget.addCommandResponseSafe((ViewUserPermissions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"), HtmlTemplate.load(((ViewUserPermissions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"))));
            break;
          // Any other index adds no command to the response.
          default:
            break;
        }
      }
    }));
  }

  /**
   * Event handling and rendering for this page run through a PerRequestTransactionExecutor.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * These values are compared with "tab" in onEnter and in the wrappers. Changing one changes the
   * accepted value of the "tab" parameter and the emitted tabid.
   */
  protected void initTemplateProperties() {
    this.userOwnRolesName = "User Own Roles";
    this.userGroupName = "User Group";
    this.permissionsViewName = "Permissions View";
  }

  /**
   * The title reads "login" from the component being built, not from "u". With login "admin" the
   * title is "User: admin". With a null or empty login it is just "User", even when "u" was passed
   * directly.
   */
  public void fillLayoutParameters(Map<String, Object> templateComponentLayout, TBuilderContext context) {
    MapSequence.fromMap(templateComponentLayout).put("title", (StringUtils.isNotEmpty((String) context.getCurrentTemplateComponent().getTemplateParameters().get("login")) ? "User: " + (String) context.getCurrentTemplateComponent().getTemplateParameters().get("login") : "User"));
  }

  /**
   * Access depends only on the current user holding the UPDATE_USER permission, not on which user
   * is being edited. Per-user checks are made separately for the Ban link and the Profile link.
   */
  public boolean doHasAccess(TBuilderContext context) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_USER.get(), CurrentUserResidence.getResident());
  }

  /**
   * Runs before rendering and keeps three rules: "u" comes from "login" when a login is given,
   * "tab" always names one of the three tabs, and a page without a user never renders.
   */
  protected void onEnter() {
    // A non-empty login overrides any "u" taken from the action parameters. If no user has that
    // login, getFirst leaves "u" null and the check below rejects the page.
    if (StringUtils.isNotEmpty((String) getTemplateParameters().get("login"))) {
      getTemplateParameters().put("u", QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", ((String) getTemplateParameters().get("login"))))));
    }

    // && binds tighter than ||, so this reads: null, or none of the three names. An unknown value
    // such as "Foo" falls back to the groups tab. The wrappers call equals on "tab" without a null
    // check, so this normalisation has to happen before rendering.
    if ((((String) getTemplateParameters().get("tab")) == null) || (!((String) getTemplateParameters().get("tab")).equals(this.userGroupName)) && (!((String) getTemplateParameters().get("tab")).equals(this.userOwnRolesName)) && (!((String) getTemplateParameters().get("tab")).equals(this.permissionsViewName))) {
      getTemplateParameters().put("tab", this.userGroupName);
    }

    // With no login and no "u", the message becomes "User [null] is not found." because the null
    // login is concatenated as text.
    if (EntityOperations.equals(((Entity) getTemplateParameters().get("u")), null)) {
      throw new PageNotFoundException("User [" + ((String) getTemplateParameters().get("login")) + "] is not found.");
    }
  }

  /**
   * Writes the panel with its breadcrumb, the tab strip, the toolbar and the tab content area. Tab
   * bodies are written into a content block and emitted later at the placeholder inside the
   * content div.
   */
  protected void renderTemplate(Map<String, Object> context, TBuilderContext builderContext) {
    // The refresh element id is set before tryRenderHidden, so it is set whether or not the full
    // markup is written.
    String parId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserPanel"));
    setRefreshElementId(parId);
    if (tryRenderHidden(context, builderContext, parId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    // activeTab carries the normalised "tab" value, which equals one of the tabid attributes
    // written below.
    builderContext.append(" activeTab=\"");
    builderContext.append(HtmlStringUtil.html(((String) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab"))));
    builderContext.append("\"");
    builderContext.append(" watchState=\"");
    builderContext.append(HtmlStringUtil.html("user-tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters0 = new StringHashMap();
    // The breadcrumb gets two entries: "Users" linked to the Users template, and the user's full
    // name as a one-element array with no link. fullName defaults to null when the property is
    // absent.
    MapSequence.fromMap(childTemplateParameters0).put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[]{"Users", UrlUtil.getHtmlTemplateUri("Users", "groupName")}, new String[]{(String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "fullName", String.class, null)}));
    TemplateComponent parent0 = builderContext.getCurrentTemplateComponent();
    TemplateComponent child0 = null;
    if (parent0 != null) {
      String childName0 = "AdminBreadcrumb";
      // A child kept from an earlier build of this component is reused with fresh parameters, so
      // its own state survives re-rendering. Otherwise a new child is created under this parent.
      child0 = builderContext.getOldChildTemplateComponent(childName0);
      if (child0 == null) {
        child0 = new AdminBreadcrumb_HtmlTemplateComponent((TemplateComponent) parent0, childName0, childTemplateParameters0);
      } else {
        child0.setTemplateParameters(childTemplateParameters0);
      }
    } else {
      child0 = new AdminBreadcrumb_HtmlTemplateComponent();
      child0.setTemplateParameters(childTemplateParameters0);
    }
    child0.setRefName("AdminBreadcrumb");
    TemplateComponent parentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent0 != null) {
      // Children are registered under their template name, which is what the tabactivate handler
      // later looks up.
      parentTemplateComponent0.addChildTemplateComponent(child0.getTemplateName(), child0);
    }
    TemplateComponent.buildTemplateComponent(child0, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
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
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    // Each tab cell carries its name as both tabid and title, escaped for an attribute.
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userGroupName));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userGroupName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userGroupName);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Everything written until endContentBlock goes into this named block instead of the table.
    // All three tabs share the block name and the single placeholder in the content div, so their
    // bodies appear there in tab order.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editUserPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // Each tab child receives only "u", the user resolved in onEnter.
    MapSequence.fromMap(childTemplateParameters1).put("u", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")));
    TemplateComponent parent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent child1 = null;
    if (parent1 != null) {
      String childName1 = "EditUserGroups";
      child1 = builderContext.getOldChildTemplateComponent(childName1);
      if (child1 == null) {
        child1 = new EditUserGroups_HtmlTemplateComponent((TemplateComponent) parent1, childName1, childTemplateParameters1);
      } else {
        child1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      child1 = new EditUserGroups_HtmlTemplateComponent();
      child1.setTemplateParameters(childTemplateParameters1);
    }
    child1.setRefName("EditUserGroups");
    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent1 != null) {
      parentTemplateComponent1.addChildTemplateComponent(child1.getTemplateName(), child1);
    }
    // The wrapper decides how the child is emitted. Only the tab whose name equals "tab" renders
    // unwrapped; the other two go through the wrapper and are loaded by the tabactivate handler
    // when selected.
    new AbstractWrapper(child1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        // Comparing on "tab" is safe from a null value only because onEnter has already replaced
        // null with the groups tab name.
        return ((String) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).equals(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userGroupName);
      }
    };
    TemplateComponent.buildTemplateComponent(child1, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userOwnRolesName));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userOwnRolesName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userOwnRolesName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editUserPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    MapSequence.fromMap(childTemplateParameters2).put("u", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")));
    TemplateComponent parent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent child2 = null;
    if (parent2 != null) {
      String childName2 = "EditUserOwnRoles";
      child2 = builderContext.getOldChildTemplateComponent(childName2);
      if (child2 == null) {
        child2 = new EditUserOwnRoles_HtmlTemplateComponent((TemplateComponent) parent2, childName2, childTemplateParameters2);
      } else {
        child2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      child2 = new EditUserOwnRoles_HtmlTemplateComponent();
      child2.setTemplateParameters(childTemplateParameters2);
    }
    child2.setRefName("EditUserOwnRoles");
    TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent2 != null) {
      parentTemplateComponent2.addChildTemplateComponent(child2.getTemplateName(), child2);
    }
    // Same selection rule as the groups tab, keyed on the own-roles name.
    new AbstractWrapper(child2) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((String) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).equals(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userOwnRolesName);
      }
    };
    TemplateComponent.buildTemplateComponent(child2, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).permissionsViewName));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).permissionsViewName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).permissionsViewName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editUserPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    MapSequence.fromMap(childTemplateParameters3).put("u", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")));
    TemplateComponent parent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent child3 = null;
    if (parent3 != null) {
      String childName3 = "ViewUserPermissions";
      child3 = builderContext.getOldChildTemplateComponent(childName3);
      if (child3 == null) {
        child3 = new ViewUserPermissions_HtmlTemplateComponent((TemplateComponent) parent3, childName3, childTemplateParameters3);
      } else {
        child3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      child3 = new ViewUserPermissions_HtmlTemplateComponent();
      child3.setTemplateParameters(childTemplateParameters3);
    }
    child3.setRefName("ViewUserPermissions");
    TemplateComponent parentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent3 != null) {
      parentTemplateComponent3.addChildTemplateComponent(child3.getTemplateName(), child3);
    }
    // Same selection rule, keyed on the permissions tab name.
    new AbstractWrapper(child3) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((String) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).equals(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).permissionsViewName);
      }
    };
    TemplateComponent.buildTemplateComponent(child3, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The Profile link appears only when the current user may READ the edited user's profile
    // entity. The profile is fetched twice, once for the typed instance and once as the entity
    // argument.
    final boolean renderUnWrapped1 = ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "profile"));
    if (renderUnWrapped1) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"deleteButton\"");
      builderContext.append(" href=\"");
      // The link points at the "User" template with userLogin set to the user's login. "<no user>"
      // is used when the login property is missing.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "login", String.class, "<no user>")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">Profile</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Shows Ban/Unban only for a user other than the current one whom the current user may UPDATE.
    // This is the same condition the ban click handler checks, written with a second, identical
    // helper.
    if (neq_r2qmae_a0a0a0a1a01a1a3a1a5a1a01a1a3a1a3a1a3a1a3a1a01a1a9a0a2a6(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ban"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries "u" converted to a string by typeConvertManager. The ban handler's guard checks
      // the page's "u" directly rather than this value.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id is checked together with "u".
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ban"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
      builderContext.append("\"");
      builderContext.append(" class=\"deleteButton\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The label reflects the stored state: a banned user shows "Unban", anyone else shows "Ban".
      if (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isBanned(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
        builderContext.appendIndent();
        builderContext.append("Unban");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("Ban");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else if (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isBanned(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
      builderContext.appendIndent();
      builderContext.append("<b class=\"error-message\">User Banned</b>");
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
    // Emits the bodies collected by the three content blocks, so the tab contents follow the tab
    // strip in the output.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_editUserPanel");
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
   * Builds the same four children as renderTemplate, with the same names and parameters, but
   * writes no markup. Keeping the names in step matters because both methods reuse old children by
   * name.
   */
  protected void doBuildComponentTree(Map<String, Object> context, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters0 = new StringHashMap();
    MapSequence.fromMap(childTemplateParameters0).put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[]{"Users", UrlUtil.getHtmlTemplateUri("Users", "groupName")}, new String[]{(String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "fullName", String.class, null)}));
    TemplateComponent parent0 = builderContext.getCurrentTemplateComponent();
    TemplateComponent child0 = null;
    if (parent0 != null) {
      String childName0 = "AdminBreadcrumb";
      child0 = builderContext.getOldChildTemplateComponent(childName0);
      // Here, unlike renderTemplate, the child is registered with its parent on both the reuse and
      // the create path inside this branch, and the parentless case uses the parameters
      // constructor.
      if (child0 != null) {
        child0.setTemplateParameters(childTemplateParameters0);
      } else {
        child0 = new AdminBreadcrumb_HtmlTemplateComponent((TemplateComponent) parent0, childName0, childTemplateParameters0);
      }
      parent0.addChildTemplateComponent(child0.getTemplateName(), child0);
    } else {
      child0 = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters0);
    }
    TemplateComponent.buildComponentTree(child0, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    MapSequence.fromMap(childTemplateParameters1).put("u", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")));
    TemplateComponent parent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent child1 = null;
    if (parent1 != null) {
      String childName1 = "EditUserGroups";
      child1 = builderContext.getOldChildTemplateComponent(childName1);
      if (child1 != null) {
        child1.setTemplateParameters(childTemplateParameters1);
      } else {
        child1 = new EditUserGroups_HtmlTemplateComponent((TemplateComponent) parent1, childName1, childTemplateParameters1);
      }
      parent1.addChildTemplateComponent(child1.getTemplateName(), child1);
    } else {
      child1 = new EditUserGroups_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(child1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    MapSequence.fromMap(childTemplateParameters2).put("u", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")));
    TemplateComponent parent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent child2 = null;
    if (parent2 != null) {
      String childName2 = "EditUserOwnRoles";
      child2 = builderContext.getOldChildTemplateComponent(childName2);
      if (child2 != null) {
        child2.setTemplateParameters(childTemplateParameters2);
      } else {
        child2 = new EditUserOwnRoles_HtmlTemplateComponent((TemplateComponent) parent2, childName2, childTemplateParameters2);
      }
      parent2.addChildTemplateComponent(child2.getTemplateName(), child2);
    } else {
      child2 = new EditUserOwnRoles_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(child2, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    MapSequence.fromMap(childTemplateParameters3).put("u", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")));
    TemplateComponent parent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent child3 = null;
    if (parent3 != null) {
      String childName3 = "ViewUserPermissions";
      child3 = builderContext.getOldChildTemplateComponent(childName3);
      if (child3 != null) {
        child3.setTemplateParameters(childTemplateParameters3);
      } else {
        child3 = new ViewUserPermissions_HtmlTemplateComponent((TemplateComponent) parent3, childName3, childTemplateParameters3);
      }
      parent3.addChildTemplateComponent(child3.getTemplateName(), child3);
    } else {
      child3 = new ViewUserPermissions_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(child3, builderContext);
  }

  /**
   * With a controller, the three parameters come from the action's string parameters through
   * typeConvertManager: "tab" and "login" as strings, "u" as an Entity. onEnter then normalises
   * "tab" and may replace "u". Without a controller, the inherited defaults are used.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController controller = templateActionController;
    if (controller != null) {
      Map<String, Object> result = new StringHashMap();
      MapSequence.fromMap(result).put("tab", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) controller.getActionParameters().get("tab")), String.class.getName())));
      MapSequence.fromMap(result).put("login", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) controller.getActionParameters().get("login")), String.class.getName())));
      // A "u" given here is used only when "login" is empty; otherwise onEnter overwrites it with
      // the lookup result.
      MapSequence.fromMap(result).put("u", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) controller.getActionParameters().get("u")), Entity.class.getName())));

      return result;
    }
    return super.initTemplateParameters();
  }

  /**
   * Null-safe inequality: a non-null "a" uses equals, and a null "a" is unequal only to a non-null
   * "b". For example, (null, null) gives false and (user, null) gives true. The ban handler uses
   * it to exclude the current user.
   */
  private static boolean neq_r2qmae_a0a0a0a0c0a0a0a0(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  /**
   * Identical logic to the helper above, used by the Ban/Unban rendering condition; the two must
   * stay equivalent for the link and the handler to agree.
   */
  private static boolean neq_r2qmae_a0a0a0a1a01a1a3a1a5a1a01a1a3a1a3a1a3a1a3a1a01a1a9a0a2a6(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
