/*
 * Renders an admin page that lists every user group in a table and handles the click actions
 * offered on each row. renderTemplate writes the HTML straight into the TBuilderContext. Each
 * action link carries its group entity in a p0 attribute, and the click handlers set up in
 * initEventHandlers read that entity back as parameter 0. The handlers then open a child dialog
 * (SelectUserDialog, SelectGroupDialog or InfoDlg) with a callback that changes the groups and
 * queues a refresh. Those three children are registered both in renderTemplate and in
 * doBuildComponentTree, and only when at least one group exists. Row shading comes from the odd
 * field: beforeRenderHandler resets it and isOdd flips it once per row.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.admin2.InfoDlg_HtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component with the fixed template name "Groups" when built with no name; its children are
 * reached by the names under which renderTemplate and doBuildComponentTree register them.
 */
public class Groups_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Shading state shared across one render pass: beforeRenderHandler sets it to true, and each
   * isOdd call flips it before returning it. So the first row reads false and gets no "odd" class,
   * the second reads true, and so on.
   */
  private Boolean odd;

  /**
   * Child-style constructor: no action controller, and the caller supplies the parent and template
   * name, as renderTemplate does when it nests components.
   */
  public Groups_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Groups_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor driven by an action controller with no parent; with a non-null
   * controller, initTemplateParameters starts from an empty map.
   */
  public Groups_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Groups_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors use the template name "Groups" with neither controller nor parent.
   */
  public Groups_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Groups", templateParameters);
  }

  public Groups_RootHtmlTemplateComponent() {
    super(null, null, "Groups");
  }

  /**
   * Wires the per-render reset and one click handler per action widget. Each handler is keyed by
   * the event name the named widget reports for "click", so the names used here must match the
   * getRefPath names written into the cn attributes in renderTemplate.
   */
  @Override
  protected void initEventHandlers() {
    // Resetting before every render makes the shading restart from the same state on each refresh
    // rather than carry over from the previous pass.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = true;
      }
    };
    // Parameter 0 is the group entity that renderTemplate wrote into the link's p0 attribute.
    // onUserSelected builds the callback that SelectUserDialog runs once a user is picked, and the
    // child is found under the name "SelectUserDialog" that the component-tree code registers.
    addEventHandler(new TemplateEventHandler(getWidget("addUserToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectUserDialog")).showDlg(onUserSelected(HtmlComponentUtil.<Entity>getParameter(0, Entity.class)));
      }
    }));
    // Copy Users: the clicked group is captured as final _ug so the dialog callback can use it
    // later. The callback gets the chosen group ug2, copies its users into _ug and queues a
    // refresh. The two trailing arguments are the dialog title and a function that builds the
    // confirmation text from the chosen group.
    addEventHandler(new TemplateEventHandler(getWidget("copyUsers").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity _ug = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        ((jetbrains.charisma.smartadmin.group2.SelectGroupDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).showDlg(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity ug2) {
            ((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).copyUsersFrom(ug2, _ug);
            // A full refresh of this component redraws the table, so the row's user count shows
            // the copied users.
            Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
            return true;
          }
        }, "Copy all users from selected group", new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity ug2) {
            // Confirmation text names the source first and the target second; "All Users" is the
            // name value passed as the fallback to the property read.
            return "Copy all users from " + PrimitiveAssociationSemantics.get(ug2, "name", String.class, "All Users") + " to " + PrimitiveAssociationSemantics.get(_ug, "name", String.class, "All Users") + "?";
          }
        });
      }
    }));
    // Subtract: same dialog flow as Copy Users, but the callback removes from _ug the users that
    // also belong to the chosen group ug2.
    addEventHandler(new TemplateEventHandler(getWidget("subtractGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity _ug = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        ((jetbrains.charisma.smartadmin.group2.SelectGroupDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).showDlg(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity ug2) {
            ((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).subtract(ug2, _ug);
            // Refresh so the reduced user count appears in the row.
            Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
            return true;
          }
        }, "Remove users that exists in selected group.", new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity ug2) {
            // Message reads "from <clicked group>", which matches the direction of the subtract
            // call above.
            return "Remove users that exists in " + PrimitiveAssociationSemantics.get(ug2, "name", String.class, "All Users") + " from " + PrimitiveAssociationSemantics.get(_ug, "name", String.class, "All Users") + "?";
          }
        });
      }
    }));
    // Merge: the callback hands both groups to merge with the chosen group ug2 first and the
    // clicked group _ug as the target entity. The dialog title states that the chosen group is
    // removed.
    addEventHandler(new TemplateEventHandler(getWidget("mergeGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity _ug = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        ((jetbrains.charisma.smartadmin.group2.SelectGroupDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).showDlg(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity ug2) {
            ((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).merge(ug2, _ug);
            Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
            return true;
          }
        }, "Merge with selected group. Selected group will be removed.", new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity ug2) {
            // The message names ug2 twice: once as the source of users and once as the group to be
            // removed.
            return "Copy all users from " + PrimitiveAssociationSemantics.get(ug2, "name", String.class, "All Users") + " to " + PrimitiveAssociationSemantics.get(_ug, "name", String.class, "All Users") + " and remove " + PrimitiveAssociationSemantics.get(ug2, "name", String.class, "All Users") + "?";
          }
        });
      }
    }));
    // Diff: compares the members of the clicked group and a chosen group and shows the result in
    // InfoDlg instead of changing data. It passes null for both the title and the message builder,
    // unlike the other three group actions.
    addEventHandler(new TemplateEventHandler(getWidget("diffGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity _ug = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        ((jetbrains.charisma.smartadmin.group2.SelectGroupDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).showDlg(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity ug2) {
            // Choosing the clicked group itself would give two empty lists, so the callback shows
            // an error and returns false, the only false return among these callbacks.
            if (EntityOperations.equals(_ug, ug2)) {
              Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Groups_RootHtmlTemplateComponent.this, "Can't show diff for the same group."));
              return false;
            }
            // Hides the select-group dialog itself before InfoDlg opens. The dialog widget is
            // found by the id taken from the "selectGroupDlg" request parameter, and that widget
            // both receives the command and supplies its id to setVisible(…, false).
            Widget.addCommandResponseSafe(((jetbrains.charisma.smartadmin.group2.SelectGroupDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).getWidget(ParameterUtil.getParameterString("selectGroupDlg")), HtmlDialog.setVisible(((jetbrains.charisma.smartadmin.group2.SelectGroupDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).getWidget(ParameterUtil.getParameterString("selectGroupDlg")).getWidgetId(), false));

            // Users in _ug but not in ug2, one per line, built with QueryOperations.exclude over
            // the two groups' user sets.
            final StringBuilder onlyUg = new StringBuilder("");
            Sequence.fromIterable(QueryOperations.exclude(((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).getUsers(_ug), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug2, "UserGroup")).getUsers(ug2))).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                onlyUg.append(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLoginAndEmail(it)).append("\n");
              }
            });
            // The reverse set: users in ug2 but not in _ug. For example, if _ug = {a, b} and ug2 =
            // {b, c}, this lists c and the list above lists a.
            final StringBuilder onlyUg2 = new StringBuilder("");
            Sequence.fromIterable(QueryOperations.exclude(((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug2, "UserGroup")).getUsers(ug2), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).getUsers(_ug))).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                onlyUg2.append(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLoginAndEmail(it)).append("\n");
              }
            });
            ((jetbrains.charisma.smartadmin.admin2.InfoDlg_HtmlTemplateComponent) getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("InfoDlg")).show(new StringBuilder().append("Users exists only in ").append(PrimitiveAssociationSemantics.get(_ug, "name", String.class, "All Users")).append(":\n").append(onlyUg.toString()).append("\n\n").append("Users exists only in ").append(PrimitiveAssociationSemantics.get(ug2, "name", String.class, "All Users")).append(":\n").append(onlyUg2.toString()).toString());
            // The text shown in InfoDlg is two blocks, "Users exists only in <_ug>:" and then the
            // same for ug2, separated by a blank line; an empty difference leaves its block with
            // only the heading.
            return true;
          }
        }, null, null);
      }
    }));
    // The Auto Join widget's click only queues the info message; the handler itself makes no
    // change to any group.
    addEventHandler(new TemplateEventHandler(getWidget("autoJoin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Groups_RootHtmlTemplateComponent.this, "Changes have been saved."));
      }
    }));
  }

  /**
   * Gives this component a per-request transaction executor; onUserSelected and isOdd use it to
   * open or join a store session.
   */
  @Override
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Page title is "Groups | " followed by the application name from the centralManager bean.
    MapSequence.fromMap(templateParameters).put("title", "Groups | " + ((CentralManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // The page is reachable only if the current user holds READ_USERGROUP; the resident user is
    // passed both for the class lookup and as the entity being checked.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer panel id comes from the "id" request parameter and falls back to the full labeled
    // input name of "groupsPanel". Registering it as the refresh element is what lets
    // HtmlTemplate.refresh replace this panel.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the request, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      // The cn attribute carries this widget's ref path, the same name the click handlers look up.
      // The id passes through checkId and is HTML-escaped.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupsPanel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsPanel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">User Groups</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no UserGroup entities at all, only a notice and possibly a create link are written. The
    // table and the three child dialogs are skipped, matching the empty check in
    // doBuildComponentTree.
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll("UserGroup"))) {
      builderContext.appendIndent();
      builderContext.append("No groups. ");
      builderContext.appendNewLine();
      // Only users holding CREATE_USERGROUP get the link to the CreateGroup template; everyone
      // else gets a note instead.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USERGROUP.get(), CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        {
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewGroup1"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewGroup1"))));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CreateGroup", "")));
          builderContext.append("\"");
        }
        builderContext.append(">create new group</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("And you have no rights to create new one.");
        builderContext.appendNewLine();
      }
    } else {
      // When groups exist, the create link is shown only with CREATE_USERGROUP, and without it
      // nothing is printed in its place.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USERGROUP.get(), CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        {
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewGroup2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewGroup2"))));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CreateGroup", "")));
          builderContext.append("\"");
        }
        builderContext.append(">Create new group</a>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // Five col elements, one for each of the five header cells below: name, auto join,
      // description, users and actions.
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"11%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"300px\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Name <span class=\"light\">(");
      // The total counts every UserGroup entity, the all-users group included.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(QueryOperations.queryGetAll("UserGroup")))));
      builderContext.append(" total)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The header's Auto Join div shares the widget name "autoJoin" with the row checkboxes. The
      // row checkboxes tell themselves apart by adding the group name to the input name and id.
      builderContext.append("<div");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoin"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"))));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Auto Join<sup class=\"light ");
      // The superscript's class is taken from InlineClassIdMap under a fixed key, not written
      // literally.
      builderContext.append(InlineClassIdMap.getInstance().getId("Groups_59dicp_b0b0a0a0b0a0f0b0a0a1a0a"));
      builderContext.append("\">?</sup>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoinToolTip"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoinToolTip"))));
        builderContext.append("\"");
        // The tooltip is hidden at first, and its bid attribute points at the html component id of
        // the Auto Join header, which ties the tooltip to that element.
        builderContext.append(" class=\"tooltip\" bid=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"))));
        builderContext.append("\" style=\"display: none\">");
      }
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"tooltip-text\">Newly registered users will be automatically added to the group</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"gr-description\">Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Users</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Row order: the all-users group first, from getAllUsersGroup wrapped as a singleton, then
      // every other group (allUsersGroup not true) sorted by name. The all-users group therefore
      // heads the table whatever its name is.
      for (Entity ug : QueryOperations.concat(QueryOperations.singleton(UserGroupImpl.getAllUsersGroup()), QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true))), "UserGroup", new SortByProperty(null, "name", true)))) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        // Calling isOdd changes the odd field, so it must run exactly once per row. An extra call
        // anywhere in the loop would shift the shading of every later row.
        if (((Groups_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The icon is optional; when the icon link is set it is drawn at a fixed 16 by 16 size
        // from its persistent file URL.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(ug, "icon"), null)) {
          builderContext.appendIndent();
          builderContext.append("<img src=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(ug, "icon"), null, null, true)));
          builderContext.append("\"");
          builderContext.append(" width=\"");
          builderContext.append(HtmlStringUtil.html(Integer.valueOf(16)));
          builderContext.append("\"");
          builderContext.append(" height=\"");
          builderContext.append(HtmlStringUtil.html(Integer.valueOf(16)));
          builderContext.append("\"");
          builderContext.append(" class=\"group-icon\"");
          builderContext.append("/>");
          builderContext.appendNewLine();
        }
        // With UPDATE access the group name links to the EditGroup template by name; without it
        // the name is plain escaped text.
        if (((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), ug)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          {
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editGroup"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // p0 holds the group entity converted to a string by the typeConvertManager bean;
            // handlers read it back with getParameter(0, Entity.class).
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(ug)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // Passing ug to checkId in addition to the widget name keeps each row's link id
            // distinct.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroup"), ug)));
            builderContext.append("\"");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"), (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The all-users group shows a disabled checkbox named "all" whose registered value is the
        // constant true, so it renders checked.
        if (PrimitiveAssociationSemantics.<Boolean>get(ug, "allUsersGroup", Boolean.class, null)) {
          builderContext.appendIndent();
          builderContext.append("<input");
          {
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("all"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"))));
            builderContext.append("\"");
            builderContext.append(" disabled=\"true\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"checkbox\"");
            // The checked attribute follows the value registered for the input; for this row it is
            // the constant true.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(Boolean.valueOf(true)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), true), false))) {
              builderContext.append(" checked=\"checked\"");
            }
          }
          builderContext.append("/>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<input");
          {
            builderContext.append(" name=\"");
            // Other groups get a disabled "autoJoin" checkbox whose input name and id are extended
            // with the group name, for example the suffix "dev" for a group named dev, so each
            // row's input is distinct.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoin"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"))));
            builderContext.append("\"");
            builderContext.append(" disabled=\"true\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"checkbox\"");
            // This checkbox reflects the group's addNewUser property, which the header tooltip
            // describes as adding new users to the group automatically.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(PrimitiveAssociationSemantics.<Boolean>get(ug, "addNewUser", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), true, PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")), false))) {
              builderContext.append(" checked=\"checked\"");
            }
          }
          builderContext.append("/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"gr-description\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div>");
        // The description is read with a null fallback and escaped into its own div.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "description", String.class, null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        {
          builderContext.append(" href=\"");
          // The count links to the Users template filtered by groupName. For the all-users group
          // the parameter value is null, while every other group passes its own name.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter("groupName", (PrimitiveAssociationSemantics.<Boolean>get(ug, "allUsersGroup", Boolean.class, null) ? null : PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")), (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\"");
        }
        builderContext.append(">");
        // getUsersCount returns a long, boxed here so it can be escaped like any other value.
        builderContext.append(HtmlStringUtil.html(Long.valueOf(((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).getUsersCount(ug))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Actions need UPDATE access on the group. The all-users group gets only Diff, other
        // groups get Add User, Copy Users, Merge, Subtract and Diff, and without access the cell
        // holds a non-breaking space.
        if (((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), ug)) {
          {
            if (!(PrimitiveAssociationSemantics.<Boolean>get(ug, "allUsersGroup", Boolean.class, null))) {
              builderContext.appendIndent();
              builderContext.append("<a");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(ug)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup"), ug)));
                builderContext.append("\"");
                // The href does nothing in the browser; the click reaches the matching event
                // handler through the cn name and the p0 group.
                builderContext.append(" href=\"javascript:void(0)\"");
              }
              builderContext.append(">Add User</a>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(" | ");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<a");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyUsers"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(ug)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyUsers"), ug)));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\"");
              }
              builderContext.append(">Copy Users</a>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(" | ");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<a");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mergeGroup"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(ug)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mergeGroup"), ug)));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\"");
              }
              builderContext.append(">Merge</a>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(" | ");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<a");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subtractGroup"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(ug)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subtractGroup"), ug)));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\"");
              }
              builderContext.append(">Subtract</a>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(" | ");
              builderContext.appendNewLine();
            }
          }
          builderContext.appendIndent();
          builderContext.append("<a");
          {
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("diffGroup"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(ug)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("diffGroup"), ug)));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\"");
          }
          builderContext.append(">Diff</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("&nbsp;");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      {
        // Builds the SelectUserDialog child inline. It reuses the child from the previous build
        // when the context still holds one, otherwise it creates a new one, and in both cases it
        // gets a fresh empty parameter map. The name set by setRefName is the key the click
        // handlers pass to get().
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectUserDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("SelectUserDialog");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering under the template name, which equals childTemplateName here, is what lets
          // getChildrenTemplateComponents find the dialog when a click arrives.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        // Same reuse-or-create and register sequence for SelectGroupDialog, which the Copy Users,
        // Subtract, Merge and Diff handlers use.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectGroupDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectGroupDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new SelectGroupDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("SelectGroupDialog");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        // Same sequence for InfoDlg, which only the Diff handler opens.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "InfoDlg";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new InfoDlg_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new InfoDlg_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("InfoDlg");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes the panel-content div, then the outer panel div; both branches of the empty check end
    // here.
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
   * Builds the component tree without writing markup. It runs under the same non-empty condition
   * as renderTemplate and registers the same three named children, so the click handlers can
   * resolve their dialogs.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("UserGroup")))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectUserDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // If the previous build left a child with this name it is kept with new parameters;
          // otherwise a child is created with this component as its parent.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, the child is added directly to the current component, which is
          // known to be non-null in this branch.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component the child is built standalone from the parameter map and
          // is not attached to any parent.
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectGroupDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new SelectGroupDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new SelectGroupDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "InfoDlg";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new InfoDlg_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new InfoDlg_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Returns the callback that SelectUserDialog runs with the picked user. Only building the
   * callback happens inside the transaction wrapper; the callback body runs later, when the dialog
   * calls it.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> onUserSelected(final Entity ug) {
    ITransactionExecutor $exec$_a0g_2 = executor;
    TransientStoreSession $tran$_a0g_2 = $exec$_a0g_2.getThreadSession();
    boolean $useExec$_a0g_2;
    // Opens its own session with prolog and start only when the thread has none or has one that
    // differs from the executor's session. Otherwise it joins the current one, and the flag
    // records which case applies so that epilog and exception handling follow it.
    if ($tran$_a0g_2 == null || $tran$_a0g_2 != $exec$_a0g_2.getSession()) {
      $tran$_a0g_2 = $exec$_a0g_2.prolog();
      $useExec$_a0g_2 = true;
    } else {
      $useExec$_a0g_2 = false;
    }
    try {
      if ($useExec$_a0g_2) {
        $exec$_a0g_2.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity u) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).addGroup(ug, u);
          // Queues an info message naming the user and the group, then a refresh so the row's
          // count updates.
          Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Groups_RootHtmlTemplateComponent.this, "User " + ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u) + " has been added to group " + PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")));
          Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      // In a session it opened itself, the executor handles the failure and a DoNothingException
      // is thrown in its place. In a joined session, runtime exceptions pass through unchanged and
      // checked ones are wrapped.
      if ($useExec$_a0g_2) {
        $exec$_a0g_2.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // Only a session opened by this call is closed here; a joined session is left to its owner.
      if ($useExec$_a0g_2) {
        $exec$_a0g_2.epilog($tran$_a0g_2);
      }
    }
  }

  /**
   * Returns the next shading flag for the table rows, using the same open-or-join session wrapper
   * as onUserSelected.
   */
  public Boolean isOdd() {
    ITransactionExecutor $exec$_a0h_1 = executor;
    TransientStoreSession $tran$_a0h_1 = $exec$_a0h_1.getThreadSession();
    boolean $useExec$_a0h_1;
    if ($tran$_a0h_1 == null || $tran$_a0h_1 != $exec$_a0h_1.getSession()) {
      $tran$_a0h_1 = $exec$_a0h_1.prolog();
      $useExec$_a0h_1 = true;
    } else {
      $useExec$_a0h_1 = false;
    }
    try {
      if ($useExec$_a0h_1) {
        $exec$_a0h_1.start();
      }
      // The flip happens before the return: starting from true, successive calls yield false,
      // true, false, and so on.
      odd = !odd;
      return odd;
    } catch (Throwable ex) {
      if ($useExec$_a0h_1) {
        $exec$_a0h_1.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if ($useExec$_a0h_1) {
        $exec$_a0h_1.epilog($tran$_a0h_1);
      }
    }
  }

  /**
   * A component driven by an action controller starts from a new empty StringHashMap; one without
   * a controller takes the superclass's parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    Map<String, Object> rootMap;
    if (action != null) {
      rootMap = new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
