/*
 * Renders an administration table of users from two template parameters: "users", an iterable of
 * user entities, and "found", the count shown in the header. Each row holds a UserOnline child
 * component, the login, a banned marker, login decorators, full name, email and Jabber, groups,
 * the reporter flag and the last access time. The row ends with Delete, Merge and Ban/Unban
 * actions, each gated by access checks. onEnter fills the decorator list that the row loop reads,
 * beforeRender resets the striping flag, and isOdd toggles that flag once per row. The Merge click
 * handler opens the SelectUserDialog child, which is built after the table, and merges the picked
 * user with the row's user. doBuildComponentTree creates the same child components as rendering
 * but emits no markup.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.charisma.plugins.UserLoginDecorators;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.charisma.user.UserOnline_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Holds per-render state for one users table: the row-striping flag, and the decorators chosen
 * when the component is entered.
 */
public class UsersList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping flag. beforeRender resets it to true and every isOdd call flips it, so the first
   * row is plain and the second gets class "odd". Example for four rows: isOdd returns false,
   * true, false, true.
   */
  private boolean odd;
  /**
   * Login decorators whose show() returned true. It is private and assigned only in onEnter, so
   * the decorator loop in renderTemplate depends on onEnter having run before a non-empty list is
   * rendered.
   */
  private Iterable<UserLoginDecorator> decorators;

  /**
   * Child-component constructor: no action controller, with the given parent, template name and
   * parameters.
   */
  public UsersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor bound to an action controller, with no parent component.
   */
  public UsersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the default template name "UsersList" with no controller or parent. The no-argument
   * constructor below does the same without parameters.
   */
  public UsersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersList", templateParameters);
  }

  public UsersList_HtmlTemplateComponent() {
    super(null, null, "UsersList");
  }

  /**
   * Registers the before-render reset and the click handler of the mergeUser widget. The handler
   * reads its user from parameter 0, which renderTemplate writes into the p0 attribute of each
   * Merge link.
   */
  protected void initEventHandlers() {
    // Runs before every render, refreshes included, so striping always restarts with a plain first
    // row.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        UsersList_HtmlTemplateComponent.this.odd = true;
      }
    };
    // The availability check passed as the third argument uses the same UPDATE access test that
    // decides whether renderTemplate emits the Merge link for that user.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("mergeUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The clicked row's user, decoded from the link's p0 attribute.
        final Entity _u = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        // Used inside the filter for the guest and root checks.
        final UserService us = (UserService) ServiceLocator.getBean("userService");
        final Entity[] exceptions = new Entity[]{_u, UserService.findUser("guest"), UserService.findUser("root")};
        // This is the single rule for invalid merge targets: the row's own user, the guest and
        // root. It is passed to the dialog as its last argument and is also re-checked when a user
        // is picked. The row's user is taken from _u, captured when Merge was clicked.
        final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> filter = new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity usr) {
            return EntityOperations.equals(usr, _u) || us.isGuest(usr) || us.isRoot(usr);
          }
        };
        ((SelectUserDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UsersList_HtmlTemplateComponent.this).get("SelectUserDialog")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
          // Called with the user picked in the dialog.
          public void invoke(jetbrains.exodus.database.Entity selectedUser) {
            // A rejected pick only adds an error message to the command response. Nothing is
            // merged and the list is not refreshed.
            if ((Boolean) filter.invoke(selectedUser)) {
              Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(UsersList_HtmlTemplateComponent.this, "Can't merge user with himself, root or guest."));
            } else {
              // The picked user's display name is read before the merge, because the success
              // message reports that user as removed.
              String _s = ((UserImpl) DnqUtils.getPersistentClassInstance(selectedUser, "User")).getVisibleNameWithLogin(selectedUser);
              // The rule engine's ignore mark for this thread is set before the merge and the
              // commit. The finally block removes it even when either step throws, so the thread
              // is not left marked.
              try {
                ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
                ((UserImpl) DnqUtils.getPersistentClassInstance(_u, "User")).merge(selectedUser, _u);
                // Commits the merge within the current session before the messages and the refresh
                // below are queued.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
              } finally {
                ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
              }
              // The row user's name is read after the merge, while the picked user's name comes
              // from _s. Example: picking user B for row A yields "'B' merged with 'A' and
              // removed."
              Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(UsersList_HtmlTemplateComponent.this, '\'' + _s + "' merged with '" + ((UserImpl) DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleNameWithLogin(_u) + "' and removed.", 10000));
              // Re-renders this component through the refresh element id that renderTemplate
              // registers.
              Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(UsersList_HtmlTemplateComponent.this));
            }
          }
        }, null, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("Selected user will be merged with &#39;");
            // The name is HTML-escaped because it is inserted into markup, between &#39;
            // apostrophe entities.
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleNameWithLogin(_u)));
            builderContext.append("&#39; and removed.");
            builderContext.appendNewLine();
          }
        }, false), new _FunctionTypes._return_P1_E0<String, Entity>() {
          // Confirmation text for a pick: it names the picked user first and the row's user
          // second, matching the order of the success message.
          public String invoke(jetbrains.exodus.database.Entity selectedUser) {
            return '\'' + ((UserImpl) DnqUtils.getPersistentClassInstance(selectedUser, "User")).getVisibleNameWithLogin(selectedUser) + "' will be merged with '" + ((UserImpl) DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleNameWithLogin(_u) + "' and removed. Are you sure?";
          }
        }, filter);
      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Shows the handler only when the viewer may update the user in parameter 0.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE.get(), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }));
  }

  /**
   * isOdd tests this executor's session against the thread's session to decide whether to open its
   * own prolog and epilog.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Runs on entering the component, before rendering. Only decorators whose show() is true are
   * kept, and shouldDecorate is asked separately for each user during rendering.
   */
  protected void onEnter() {
    decorators = ListSequence.fromList(((UserLoginDecorators) ServiceLocator.getBean("userLoginDecorators")).getDecorators()).where(new IWhereFilter<UserLoginDecorator>() {
      public boolean accept(UserLoginDecorator it) {
        return it.show();
      }
    });
  }

  /**
   * Emits a wrapper div. Inside it goes either the table followed by the SelectUserDialog child,
   * or a "No users found." paragraph when users is empty.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" template parameter, falling back to the full labeled
    // input name of "usersList".
    final String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList"));
    // The refresh id is recorded before tryRenderHidden, so it is set even when rendering stops at
    // the hidden check.
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same "id" key and the same default as the lookup above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This empty check chooses between the table and the message. doBuildComponentTree makes the
    // same check, so the child components it creates match what is rendered.
    if (!(QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table users-table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Seven column widths that sum to 100% (20+20+22+12+9+10+7), one for each header cell:
      // login, full name, email/Jabber, groups, reporter, last access and actions.
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"22%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"12%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"9%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"7%\"/>");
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
      builderContext.append("Login ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"light\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("(");
      // found is a count separate from the rows rendered here. It is cast to Integer, so a value
      // of 42 renders "(42 total)".
      builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("found")));
      builderContext.append(" total)");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Full name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Email/Jabber</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Groups</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Reporter</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Last access</th>");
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
      // One row per user, in the iteration order of the users parameter.
      for (Entity u : (Iterable<Entity>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd flips the flag on every call and is called exactly once per row, so the class
        // alternates and starts with a plain first row.
        if (((UsersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each row passes its user to a UserOnline child under the same name. A child left over
        // from an earlier build under that name is reused with the new parameters; otherwise a new
        // one is created.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", u);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "UserOnline";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new UserOnline_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("UserOnline");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The UserOnline output goes into the login cell, ahead of the login itself.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        // Users the viewer may update get a link to the EditUser page keyed by login. Other users
        // get a plain span.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUser"));
          builderContext.append("\"");
          // p0 carries the user as text from typeConvertManager. Click handlers read it back as
          // parameter 0, as the mergeUser handler does.
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The id includes the user, so each row's link gets its own id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUser"), u)));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // login is read with "<no user>" as the fallback argument, here and wherever the login
          // is shown.
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", (String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")));
          builderContext.append("\"");
          builderContext.append(" class=\"");
          // A banned login is coloured red only in this branch, for users the viewer cannot
          // update. The banned marker below is added in both branches.
          if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
            builderContext.append("red-color");
          }
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        // Adds a small "banned" label after the login, whichever way the login was rendered.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"smallRed\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("banned");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        // Each kept decorator is asked about this user; a decorator whose shouldDecorate returns
        // false adds nothing to the cell.
        for (UserLoginDecorator decorator : decorators) {
          if (decorator.shouldDecorate(u)) {
            builderContext.appendIndent();
            builderContext.append("<ul class=\"userList\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<li>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(decorator.getName());
            builderContext.append(": ");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<li>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // With a popup, the entry becomes a "dd" link plus a "dp" panel. Both carry the
            // decorator name as p0 and the user as p1. Their ids are built from the name and the
            // user, so every row and decorator pair gets distinct ids.
            if (decorator.showPopup(u)) {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dd"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(decorator.getName())));
              builderContext.append("\"");
              builderContext.append(" p1=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dd"), decorator.getName(), u)));
              builderContext.append("\"");
              builderContext.append(" title=\"");
              builderContext.append(HtmlStringUtil.html(decorator.decorate(u)));
              builderContext.append("\"");
              builderContext.append(" href=\"");
              // href javascript:void(0) keeps the browser from navigating when the link is
              // clicked.
              builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
              builderContext.append("\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append(decorator.decorate(u));
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</a>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dp"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(decorator.getName())));
              builderContext.append("\"");
              builderContext.append(" p1=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dp"), decorator.getName(), u)));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-panel popupComponent\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<div class=\"jt-panel-content\">");
              builderContext.append(decorator.getPopupText(u));
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<span");
              builderContext.append(" title=\"");
              builderContext.append(HtmlStringUtil.html(decorator.decorate(u)));
              builderContext.append("\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append(decorator.decorate(u));
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</ul>");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" title=\"");
        // fullName and email are read with null as the fallback. The same value fills both the
        // title tooltip and the visible text.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "email", String.class, null)));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "email", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The Jabber line is added only when the account name is non-empty, so a null or "" name
        // leaves just the email.
        if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null))) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null)));
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Groups come from getUserGroupsExcludingAllUsersGroup and are sorted by name. A group the
        // viewer may update becomes a link to EditGroup keyed by name; any other group is plain
        // text.
        for (Entity g : QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getUserGroupsExcludingAllUsersGroup(u), "UserGroup", new SortByProperty(null, "name", true))) {
          if (((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), g)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // Group names are read with "All Users" as the fallback argument.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        // The reporter flag is unboxed and shown as Yes or No.
        builderContext.append(HtmlStringUtil.html(((Boolean) PrimitiveAssociationSemantics.get(u, "reporter", Boolean.class, null)).booleanValue() ? "Yes" : "No"));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        // lastLoggenIn is converted into the time zone of the current viewer (the resident), not
        // of the listed user, and is then printed with the humanDateTime formatter.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(u, "lastLoggenIn", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Delete needs a row user other than the viewer and DELETE access, and the guest user
        // never gets the link.
        if (isDifferentFromResident(u, CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.DELETE.get(), u)) {
          if (!(((UserService) ServiceLocator.getBean("userService")).isGuest(u))) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteUser"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            // p1 carries the user's visible name, and the id below includes that name as well as
            // the user.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteUser"), u, ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u))));
            builderContext.append("\"");
            builderContext.append(" class=\"block\"");
            builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
            builderContext.appendNewLine();
          }
        }
        // Merge appears whenever the viewer may update the user, the viewer's own row included.
        // Forbidden targets are rejected later by the handler's filter.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mergeUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mergeUser"), u)));
          builderContext.append("\"");
          builderContext.append(" class=\"block\"");
          builderContext.append(" href=\"javascript:void(0)\">Merge</a>");
          builderContext.appendNewLine();
        }
        // Ban needs a row user other than the viewer and UPDATE access. The label reads Unban for
        // a banned user and Ban otherwise.
        if (isDifferentFromResidentForBan(u, CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("banUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("banUser"), u)));
          builderContext.append("\"");
          builderContext.append(" class=\"block\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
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
      // The SelectUserDialog child is built once per render, after the table, with empty
      // parameters. The mergeUser handler looks it up under this name.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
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
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Its shouldRenderUnWrapped answers false for any context.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      // Reached when users is empty. No table, no action links and no dialog child are produced.
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">No users found.</p>");
      builderContext.appendNewLine();
    }
    // Closes the wrapper div in both branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate without producing markup: one UserOnline per user,
   * then the SelectUserDialog, and only when users is non-empty. When there is no current
   * component, children are created with the constructors that take only a map and are not
   * registered with a parent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")))) {
      for (Entity u : (Iterable<Entity>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")) {
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", u);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "UserOnline";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new UserOnline_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectUserDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Flips and returns the striping flag inside this component's executor. It opens its own
   * transaction only when the thread has no session or a different session from the executor's;
   * otherwise it runs in the caller's session. After beforeRender, the first call turns true into
   * false and the second turns false into true.
   */
  public boolean isOdd() {
    ITransactionExecutor exec = this.executor;
    boolean useExec;
    TransientStoreSession tran;
    // Chooses whether to wrap the flip in prolog, start and epilog.
    if ((tran = exec.getThreadSession()) == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      this.odd = !(this.odd);
      return this.odd;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only when prolog ran in this call, and it receives the session prolog
      // returned.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-safe inequality based on equals. A user and a different resident give true, equal
   * entities give false, null and null give false, and null and a non-null value give true.
   */
  private static boolean isDifferentFromResident(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

  /**
   * Same test as isDifferentFromResident, used to gate the Ban link.
   */
  private static boolean isDifferentFromResidentForBan(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
