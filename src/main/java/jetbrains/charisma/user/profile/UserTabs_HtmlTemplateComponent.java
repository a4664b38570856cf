/*
 * Renders a user's profile as a tab panel and handles its two client events. The first two tabs
 * are fixed general-settings and notifications children; after them come the plugin tabs from the
 * "userTabs" bean, kept only when showTab() returns true. initTemplateProperties fills visibleTabs
 * once, and the tab-activation handler, renderTemplate and doBuildComponentTree all index that
 * same list, so tab i is always child "ut" with call parameter i. The right-hand toolbar can show
 * Ban/Unban and Delete links, depending on UPDATE and DELETE access to the user. The ban handler
 * toggles the banned flag, commits, and re-renders the whole panel.
 */
package jetbrains.charisma.user.profile;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserTab;
import jetbrains.charisma.plugins.UserTabs;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserTabs_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Plugin tabs whose showTab() was true when initTemplateProperties ran. Panel index 2 + i maps
   * to element i, so this list must keep one order between render and event handling.
   */
  private List<UserTab> visibleTabs;
  /**
   * Used both as the tab's tabid and as its visible title. The activation handler also writes this
   * value into the "tab" parameter, so activeTab always names a rendered tabid.
   */
  private String generalSettingsName;
  private String filtersAndNotificationsName;

  public UserTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public UserTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public UserTabs_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public UserTabs_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no explicit name, the component is registered under the template name "UserTabs".
   */
  public UserTabs_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserTabs", templateParameters);
  }
  public UserTabs_HtmlTemplateComponent() {
    super(null, null, "UserTabs");
  }
  @Override
  protected void initEventHandlers() {
    // The handler runs only when the second function returns true, so a client that cannot see the
    // link also cannot trigger the toggle.
    addEventHandler(new TemplateEventHandler(getWidget("ban").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("user"), "User")).setBanned(!((UserImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("user"), "User")).isBanned((Entity)getTemplateParameters().get("user")), (Entity)getTemplateParameters().get("user"));
        // Commits the flag inside the current transient session before the refresh response is
        // built.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Re-renders this whole component, so the toolbar label switches between Ban and Unban.
        Widget.addCommandResponseSafe(UserTabs_HtmlTemplateComponent.this, HtmlTemplate.refresh(UserTabs_HtmlTemplateComponent.this));
      }
    }
    , new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Requires both that notResident finds the user unequal to
        // CurrentUserResidence.getResident() and that the user entity grants UPDATE access. These
        // are the same tests that decide whether the link is rendered.
        return notResident((Entity)getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("user"), "User")).isAccessible(OperationImpl.UPDATE.get(), (Entity)getTemplateParameters().get("user"));
      }
    }
    ));
    // Records which tab the client activated in the "tab" template parameter, which renderTemplate
    // emits as activeTab. Plugin tabs are also loaded lazily here.
    addEventHandler(new TemplateEventHandler(getWidget("profileTabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // indexes 0 and 1 are the built-in tabs, plugin tabs follow them
        if (ControllerOperations.<Integer>getEventParameter("index", Integer.class) > 1) {
          // Shifts past the two built-in tabs. For example, index 3 gives idx 1, the second
          // element of visibleTabs.
          int idx = ControllerOperations.<Integer>getEventParameter("index", Integer.class) - 2;
          // A plugin tab's title doubles as its tabid in the markup, so storing the title keeps
          // activeTab consistent with the rendered cells.
          getTemplateParameters().put("tab", ListSequence.fromList(UserTabs_HtmlTemplateComponent.this.visibleTabs).getElement(idx).getTitle());
          // Finds the child by the same ref name ("ut" with idx) that render and
          // doBuildComponentTree register it under, and queues a load of that child in the
          // response.
          Widget.addCommandResponseSafe(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(UserTabs_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ut", idx))), HtmlTemplate.load((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(UserTabs_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ut", idx))));
        } else if (ControllerOperations.<Integer>getEventParameter("index", Integer.class) == 0) {
          // Index 0 is the general settings tab.
          getTemplateParameters().put("tab", UserTabs_HtmlTemplateComponent.this.generalSettingsName);
        } else {
          // Every other index of at most 1, which in normal use means index 1, selects the
          // notifications tab.
          getTemplateParameters().put("tab", UserTabs_HtmlTemplateComponent.this.filtersAndNotificationsName);
        }
      }
    }
    ));
  }
  @Override
  protected void createExecutor() {
    // Sets InheritTransactionExecutor as the executor for this component.
    executor = new InheritTransactionExecutor();
  }
  @Override
  protected void initTemplateProperties() {
    // showTab() is asked once per initialisation. A tab that changes visibility later does not
    // shift the indexes until the properties are initialised again.
    visibleTabs = ListSequence.fromList(((UserTabs) ServiceLocator.getBean("userTabs")).getTabs()).where(new IWhereFilter<UserTab>() {
      public boolean accept(UserTab it) {
        return it.showTab();
      }
    }
    ).toListSequence();
    // These literal strings are both labels and tab identifiers, so changing one changes the ids
    // the client sends back and the value kept in "tab".
    generalSettingsName = "General Settings";
    filtersAndNotificationsName = "Filters and Notifications";
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id is taken from the "id" parameter, defaulting to the labeled input name of
    // "profileTabs". It is also registered as the element a refresh replaces.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("profileTabs"));
    setRefreshElementId(id);
    // When the framework renders the component hidden, none of the panel markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("profileTabs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId resolves the same "id"/labeled-name pair as above, so the element id matches the
    // refresh id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("profileTabs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" activeTab=\"");
    // Restores the tab last recorded by the activation handler. When "tab" is unset, the cast
    // string is null and the attribute relies on HtmlStringUtil.html's handling of null.
    builderContext.append(HtmlStringUtil.html(((String)((UserTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab"))));
    builderContext.append("\" watchState=\"");
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<tbody>");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<tr>");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<tbody>");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<tr>");
    builderContext.appendNewLine();builderContext.increaseIndent();
    // Each tab is a navigation cell followed by a body captured in a content block. Cells and
    // bodies are emitted in the same order, so the n-th cell pairs with the n-th body.
    builderContext.appendIndent();builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html((((UserTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).generalSettingsName)));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html((((UserTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).generalSettingsName)));
    builderContext.append("\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append(HtmlStringUtil.html((((UserTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).generalSettingsName)));
    builderContext.append("</div>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    // Output from here to endContentBlock is collected under the panel's body key instead of being
    // written inline among the navigation cells.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_profileTabs");
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters;
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent;
    String childTemplateName;
    // Each child gets a fresh map holding only the "user" entity taken from this component's
    // parameters.
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("user", (Entity)(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    childTemplateComponent = null;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = "gst";
      // An existing child named "gst" from the previous build is reused with the new parameters,
      // so its state survives a re-render. A new one is created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new GeneralSettingsTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to, so the child is built
      // standalone.
      childTemplateComponent = new GeneralSettingsTab_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set on both paths, including the standalone one.
    childTemplateComponent.setRefName("gst");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the child's markup into the open content block, inside the inactive wrapper div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // A separator cell follows every tab, including the last plugin tab.
    builderContext.appendIndent();builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html((((UserTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).filtersAndNotificationsName)));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html((((UserTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).filtersAndNotificationsName)));
    builderContext.append("\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append(HtmlStringUtil.html((((UserTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).filtersAndNotificationsName)));
    builderContext.append("</div>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_profileTabs");
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    
    // The notifications child follows the same reuse-or-create steps under the name "nt", and its
    // body is indented inside its wrapper div.
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("user", (Entity)(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    TemplateComponent childTemplateComponent1 = null;
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      childTemplateName = "nt";
    
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new NotificationsTab_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new NotificationsTab_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("nt");
    
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    // One cell and one body per visible plugin tab, in list order. An empty list leaves only the
    // two built-in tabs.
    for (final UserTab tab : visibleTabs) {
      builderContext.appendIndent();builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      builderContext.append(HtmlStringUtil.html(tab.getTitle()));
      builderContext.append("\" title=\"");
      builderContext.append(HtmlStringUtil.html(tab.getTitle()));
      builderContext.append("\">");
      builderContext.appendNewLine();builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-title\">");
      builderContext.append(HtmlStringUtil.html(tab.getTitle()));
      builderContext.append("</div>");
      builderContext.appendNewLine();builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_profileTabs");
      builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-inactive\">");
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("user", (Entity)(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      TemplateComponent childTemplateComponent2 = null;
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      String childTemplateName1 = tab.getTemplateName();
      if (currentTemplateComponent4 != null) {
        // The per-tab ref name is built from "ut" and the tab's position, which is the same key
        // the activation handler computes from index - 2. indexOf returns the first match, so a
        // tab object listed twice would resolve to the first one's position.
        String childTemplateRefName = ParameterUtil.getParameterString("ut", ListSequence.fromList(visibleTabs).indexOf(tab));
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent2 == null) {
          // The child's class is chosen at run time from the tab's template name, rather than by a
          // fixed constructor as for the built-in tabs.
          childTemplateComponent2 = TemplateComponent.create(childTemplateName1, currentTemplateComponent4, childTemplateRefName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = TemplateComponent.create(childTemplateName1);
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      // Because the template is only known by name at run time, its script dependencies are
      // registered on the builder context here.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName1);
      childTemplateComponent2.setRefName("ut");
      // The ref name stays "ut" while the call parameter carries the index, so each plugin child
      // is told apart by the pair.
      childTemplateComponent2.setCallParam(ListSequence.fromList(visibleTabs).indexOf(tab));
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      AbstractWrapper iterWrapper;
      iterWrapper = new AbstractWrapper(childTemplateComponent2) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      }
      ;
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendIndent();builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</tr>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</tbody>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</table>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    // The right-aligned toolbar cell holds the ban and delete controls.
    builderContext.appendIndent();builderContext.append("<td align=\"right\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    // The ban area is shown only when notResidentToolbar finds the user unequal to the resident
    // and the user grants UPDATE access.
    if (notResidentToolbar((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isAccessible(OperationImpl.UPDATE.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
      builderContext.appendIndent();builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();builderContext.increaseIndent();
      // Same test as the event handler's enable check. When it holds, a Ban/Unban link wired to
      // the "ban" event is rendered.
      if (notResidentToolbarItem((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isAccessible(OperationImpl.UPDATE.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
        builderContext.appendIndent();builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ban"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ban"))));
        builderContext.append("\"");
        builderContext.append(" class=\"deleteButton\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();builderContext.increaseIndent();
        // The label reflects the stored state: a banned user shows Unban, any other user shows
        // Ban.
        if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isBanned((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
          builderContext.appendIndent();builderContext.append("Unban");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();builderContext.append("Ban");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</a>");
        builderContext.appendNewLine();
      } else if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isBanned((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
        builderContext.appendIndent();builderContext.append("<b class=\"error-message\">User is banned</b>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();builderContext.append("");
      builderContext.appendNewLine();builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");
      builderContext.appendNewLine();
      // DELETE access is checked separately from UPDATE, so the delete link is not bound to the
      // resident test used for banning.
      if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isAccessible(OperationImpl.DELETE.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
        builderContext.appendIndent();builderContext.append("<div class=\"jt-toolbar-item-d\">");
        builderContext.appendNewLine();builderContext.increaseIndent();
        if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isAccessible(OperationImpl.DELETE.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
          builderContext.appendIndent();builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 carries the user entity converted to a string by the typeConvertManager bean, which
          // is how the entity travels with the "deleteUser" link.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          // p1 carries the user's visible name, converted the same way.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((UserImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The user and visible name are passed to checkId as well, so this link's id depends on
          // those values as well as the labeled input name.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteUser"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), ((UserImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
          builderContext.append("\"");
          builderContext.append(" class=\"deleteButton\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();builderContext.increaseIndent();
          builderContext.appendIndent();builderContext.append("Delete");
          builderContext.appendNewLine();builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();builderContext.append("");
        builderContext.appendNewLine();builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</tr>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</tbody>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</table>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();builderContext.increaseIndent();
    // Every tab body captured under this key is placed inside the content div, after the
    // navigation table has been closed.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_profileTabs");
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same child tree as renderTemplate, with the same names, reuse rules, ref names and
   * call parameters, but writes no markup. The per-index keys must match the ones the activation
   * handler looks up.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent;
    String childTemplateName;
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("user", (Entity)(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    childTemplateComponent = null;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Unlike renderTemplate, this path registers the child right after getting or creating it,
    // rather than after setting the ref name.
    if (currentTemplateComponent != null) {
      childTemplateName = "gst";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new GeneralSettingsTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a parent, the parameters are passed through the constructor instead of being set
      // afterwards.
      childTemplateComponent = new GeneralSettingsTab_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("user", (Entity)(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    TemplateComponent childTemplateComponent1 = null;
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      childTemplateName = "nt";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new NotificationsTab_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new NotificationsTab_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    
    // Iterates visibleTabs in the same order as renderTemplate, so child i here is the one render
    // reuses for position i.
    for (UserTab tab : visibleTabs) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("user", (Entity)(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      TemplateComponent childTemplateComponent2 = null;
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      String childTemplateName1 = tab.getTemplateName();
      if (currentTemplateComponent2 != null) {
        // Same key as in renderTemplate. For example, the first visible plugin tab is always
        // registered under "ut" with 0.
        String childTemplateRefName = ParameterUtil.getParameterString("ut", ListSequence.fromList(visibleTabs).indexOf(tab));
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = TemplateComponent.create(childTemplateName1, currentTemplateComponent2, childTemplateRefName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = TemplateComponent.create(childTemplateName1);
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("ut");
      childTemplateComponent2.setCallParam(ListSequence.fromList(visibleTabs).indexOf(tab));
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      
    }
  }
  /**
   * Null-safe inequality: a non-null left uses equals, and a null left counts as different only
   * from a non-null right. Two nulls give false, and null against a user gives true.
   */
  private static boolean notResident(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
  /**
   * Same inequality rule, used by the toolbar's outer condition.
   */
  private static boolean notResidentToolbar(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
  /**
   * Same inequality rule, used by the Ban/Unban link condition.
   */
  private static boolean notResidentToolbarItem(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
}
