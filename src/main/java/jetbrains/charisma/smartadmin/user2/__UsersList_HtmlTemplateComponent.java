/*
 * Renders an admin table of the users in the "users" template parameter and handles the Merge and
 * Ban actions on its rows. Before each render the row-parity flag is reset. onEnter collects the
 * login decorators whose show() is true, and renderTemplate walks that same sequence three times
 * so the col elements, header cells and data cells stay aligned. Each user gets a UserOnline
 * child, and one SelectUserDialog child after the table serves every Merge link;
 * doBuildComponentTree registers the same children without writing markup. The click handlers read
 * the row's user as parameter 0, change it in the current transient session, commit, and queue a
 * refresh of this component.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.charisma.plugins.UserLoginDecorators;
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
 * State shared between callbacks lives in two fields: the row-parity flag, which is toggled while
 * rows are written, and the decorator sequence, which onEnter fills and renderTemplate reads.
 */
public class __UsersList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row parity: the before-render handler sets it to true and every isOdd call inverts it, so its
   * value depends on how many rows have been written so far in the current render.
   */
  private boolean odd;
  /**
   * Decorators whose show() returned true in onEnter; renderTemplate iterates this sequence for
   * the col elements, for the header cells and once per user row, so it has to be set before
   * rendering.
   */
  private Iterable<UserLoginDecorator> decorators;
  /**
   * Each constructor passes null for whichever of the action controller or parent component it is
   * not given; the forms without a template name use the fixed name "__UsersList".
   */
  public __UsersList_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public __UsersList_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public __UsersList_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public __UsersList_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public __UsersList_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "__UsersList", templateParameters);
  }
  public __UsersList_HtmlTemplateComponent() {
    super(null, null, "__UsersList");
  }
  /**
   * Registers the before-render reset and the click handlers of the mergeUser and banUser widgets.
   * Each handler is paired with a Boolean closure that repeats the access test the renderer
   * applies before emitting the matching link.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Starting at true makes the first isOdd call return false, so row 1 gets an empty class,
        // row 2 gets "odd", row 3 an empty class, and so on. Without this reset a refresh would
        // continue from the previous render's parity.
        __UsersList_HtmlTemplateComponent.this.odd = true;
      }
    };
    addEventHandler(
      new TemplateEventHandler(getWidget("mergeUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        // Finds the single dialog registered under "SelectUserDialog" by renderTemplate or
        // doBuildComponentTree. It exists only when the list is non-empty, which is also the only
        // case in which Merge links are rendered.
        public void invoke() {
          // The user of the clicked row, read from parameter 0, which matches the p0 attribute
          // written on the Merge link; it is held in a final local so the dialog callback and the
          // message builder can use it.
          final Entity _u = HtmlComponentUtil.getParameter(0, Entity.class);
          ((SelectUserDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(__UsersList_HtmlTemplateComponent.this).get("SelectUserDialog")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
            // Callback handed to showDlg; it receives the user chosen there as selectedUser and
            // merges that user into the row user _u.
            public void invoke(final Entity selectedUser) {
              // Choosing the row's own user is rejected with an error message, and nothing is
              // merged, committed or refreshed.
              if (EntityOperations.equals(selectedUser, _u)) {
                Widget.addCommandResponseSafe(__UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(__UsersList_HtmlTemplateComponent.this, "Can't merge user with himself."));
              } else {
                // The selected user's visible name is read before merging, because the success
                // message reports that user as removed and still needs the name after the merge.
                final String _s = ((UserImpl)DnqUtils.getPersistentClassInstance(selectedUser, "User")).getVisibleName(selectedUser);
                // The thread is registered through addIgnoreThread for the merge and the commit,
                // and removed again in finally. The registration therefore never outlives this
                // block, even when merge or intermediateCommit throws.
                try {
                  ((RuleEngine)ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
                  ((UserImpl)DnqUtils.getPersistentClassInstance(_u, "User")).merge(selectedUser, _u);
                  // Commits the merge before the messages and the refresh are queued, so the
                  // refreshed table reads the merged state.
                  DnqUtils.getCurrentTransientSession().intermediateCommit();
                } finally {
                  ((RuleEngine)ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
                }
                // Example: picking user B in the dialog for row A shows "B merged with A and
                // removed.", with 4000 passed as the last argument of showInfoMessage.
                Widget.addCommandResponseSafe(__UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(__UsersList_HtmlTemplateComponent.this, _s + " merged with " + ((UserImpl)DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleName(_u) + " and removed.", 4000));
                // Queues a refresh of this component so the table is rendered again after the
                // merge.
                Widget.addCommandResponseSafe(__UsersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(__UsersList_HtmlTemplateComponent.this));
              }
            }
          }, null, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // Builds the confirmation text passed to showDlg. The row user's visible name is
            // HTML-escaped because it is placed inside markup.
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("Selected user will be merged with ");
              builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleName(_u)));
              builderContext.append(" and removed.");
              builderContext.appendNewLine();
            }
          }, false));
        }
      }, new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          // Guard for the merge action: UPDATE access on the row's user, the same test that
          // decides whether the Merge link is rendered.
          return ((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE.get(), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        }
      })
    );
    addEventHandler(
      new TemplateEventHandler(getWidget("banUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        // Inverts the banned flag of the row user: a banned user becomes unbanned and vice versa.
        // The current value is read from the same parameter 0 entity that is then updated.
        public void invoke() {
          ((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).setBanned(!((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isBanned(HtmlComponentUtil.<Entity>getParameter(0, Entity.class)), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
          // Commits at once so the refreshed row reads the new flag and shows Ban or Unban to
          // match.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(__UsersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(__UsersList_HtmlTemplateComponent.this));
        }
      }, new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          // Ban is refused for the current resident's own row and otherwise requires UPDATE
          // access, the same condition under which the Ban/Unban link is rendered.
          return neq_c495wv_a0a0a0a0c0a0a2a0(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE.get(), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        }
      })
    );
  }
  /**
   * Creates the executor that isOdd consults to decide whether it can use the thread's session or
   * must open one.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * Fills decorators, which renderTemplate iterates; a decorator whose show() is false therefore
   * gets no col element, no header and no cell.
   */
  protected void onEnter() {
    decorators = ListSequence.fromList(((UserLoginDecorators)ServiceLocator.getBean("userLoginDecorators")).getDecorators()).where(new IWhereFilter<UserLoginDecorator>() {
      public boolean accept(UserLoginDecorator it) {
        return it.show();
      }
    });
  }
  /**
   * Writes the whole list: a wrapper div holding either the users table followed by the shared
   * SelectUserDialog, or a "No users found." paragraph when users is empty.
   */
  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" template parameter, with the full labeled input name of
    // "usersList" as the fallback. It is set as the refresh element id and then written on the
    // div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usersList"));
    builderContext.append("\"");
    // Template parameter attributes are added to each element that carries a cn reference: the
    // outer div here, and later the action links and the decorator divs.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // An empty users sequence skips the table and the dialog child entirely, and only the info
    // paragraph is written.
    if (!(QueryOperations.isEmpty((Iterable)(Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table users-table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Column layout: a 20% login column, one 10% column per decorator, then full name, email,
      // groups, last access and actions. With two decorators that gives 8 col elements, matching
      // the 8 header cells and 8 data cells per row.
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      // This loop, the header loop and the per-row loop all walk the same decorators sequence, so
      // their counts agree.
      for(UserLoginDecorator decorator : decorators)  {
        builderContext.appendIndent();
        builderContext.append("<col width=\"10%\"/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<col width=\"30%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"30%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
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
      // The total shown comes from the "found" parameter, not from counting the users sequence.
      builderContext.append(HtmlStringUtil.html((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("found")));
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
      // One centered header per visible decorator, labelled with its getName().
      for(UserLoginDecorator decorator : decorators)  {
        builderContext.appendIndent();
        builderContext.append("<th class=\"align-center\">");
        builderContext.append(decorator.getName());
        builderContext.append("</th>");
        builderContext.appendNewLine();
      }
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
      // Each user yields one tr whose cells follow the column order declared above.
      for(Entity u : (Iterable<Entity>)(Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))  {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd flips the shared flag on every call, so it is called exactly once per row; a
        // second call within a row would shift the parity of every later row.
        if (((__UsersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each row renders a UserOnline child for its user. A child of that name left from the
        // previous build is reused with the new parameters; otherwise a new one is created under
        // this component.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", u);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "UserOnline";
          childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is built with no parent and is not registered
          // anywhere.
          childTemplateComponent = new UserOnline_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("UserOnline");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its own markup into the same builder at the current indent.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        // Users the viewer may UPDATE get a link to EditUser keyed by the login query parameter;
        // others see the login as plain text. A missing login falls back to "<no user>" in both
        // cases.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 carries the user as converted to a string by typeConvertManager, and the user is
          // also passed to checkId with the editUser label.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUser"), u)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The href is the EditUser template URI with the login as a query parameter,
          // HTML-escaped as a whole because it becomes an attribute value.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", (String)PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")));
          builderContext.appendNewLine();
        }
        // Banned users get a red marker after the login, whatever the viewer's access rights.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"smallRed\">banned</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // One cell per visible decorator, in the same order as the headers.
        for(UserLoginDecorator decorator : decorators)  {
          builderContext.appendIndent();
          builderContext.append("<td class=\"align-center\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // With showPopup true, the cell gets a dd container holding decorate(u) and a nested dp
          // panel holding getPopupText(u). Both carry the decorator name as p0 and the user as p1.
          // Otherwise decorate(u) alone is written in a plain div.
          if (decorator.showPopup(u)) {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dd"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(decorator.getName())));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // checkId receives both the decorator name and the user, so the dd element of each
            // decorator in each row is checked with its own pair of keys.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dd"), decorator.getName(), u)));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // decorate(u) is appended as is, so whatever markup it returns appears directly inside
            // the dd container.
            builderContext.append(decorator.decorate(u));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dp"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(decorator.getName())));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dp"), decorator.getName(), u)));
            builderContext.append("\"");
            // The popup panel sits inside the dd container; its content comes from
            // getPopupText(u), which is also appended without escaping.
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
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            builderContext.append(decorator.decorate(u));
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Full name and email are read with null as the default when the property is unset, then
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(u, "email", String.class, null)));
        builderContext.appendNewLine();
        // The Jabber account goes on a second line only when it is neither null nor empty.
        if (StringUtils.isNotEmpty((String)PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null))) {
          builderContext.appendIndent();
          builderContext.append("<br/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null)));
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
        // Groups exclude the all-users group and are sorted by name. Each links to EditGroup by
        // name, with "All Users" as the default when a name is unset.
        for(Entity g : QueryOperations.<Entity>query(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getUserGroupsExcludingAllUsersGroup(u), "UserGroup", new SortByProperty(null, "name", true)))  {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", (String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
          builderContext.append("</a>");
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
        builderContext.append("<td class=\"align-center\">");
        // The lastLoggenIn timestamp is converted into the time zone of the current resident, not
        // of the listed user, and printed with the "humanDateTime" formatter.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(u, "lastLoggenIn", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Delete appears only for users other than the current resident and only with DELETE
        // access. The neq helper treats two nulls as equal.
        if (neq_c495wv_a0a0a0a1a53a1a5a0a0a0a0a1a92a1a3a0a0a0a0a1a5a0a2a3(u, CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.DELETE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteUser"), u)));
          builderContext.append("\"");
          // The link has no navigation target; the action is identified by its cn reference and
          // the p0 user.
          builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Merge needs only UPDATE access, so it also appears on the current resident's own row.
        // Choosing the row user itself in the dialog is rejected by the merge handler.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mergeUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mergeUser"), u)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Merge</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Same condition as the banUser guard: not the current resident, and UPDATE access. The
        // label below shows Unban or Ban according to the current banned flag.
        if (neq_c495wv_a0a0a2a1a53a1a5a0a0a0a0a1a92a1a3a0a0a0a0a1a5a0a2a3(u, CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("banUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("banUser"), u)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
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
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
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
      // After the table one SelectUserDialog child is rendered. Every Merge link shares it, and
      // the merge handler finds it under this name.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "SelectUserDialog";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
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
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The dialog writes its markup after the table, still inside the outer div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">No users found.</p>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the child-component tree without writing markup, mirroring renderTemplate: one
   * UserOnline child per user and one SelectUserDialog, and only when users is non-empty, so the
   * children match those that rendering creates.
   */
  @SuppressWarnings("unchecked")
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty((Iterable)(Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")))) {
      for (Entity u : (Iterable<Entity>)(Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("user", u);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            final String childTemplateName = "UserOnline";
            childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
            // Reuses the previous child of this name with the new user, or creates it; either way
            // it is then registered under its template name.
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // With no current component the child is created with its parameters but is not
            // attached to any parent.
            childTemplateComponent = new UserOnline_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // The shared dialog is registered as in renderTemplate, so the merge handler's lookup by
      // "SelectUserDialog" can find it.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "SelectUserDialog";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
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
   * Returns the flag's new value. After the reset to true, successive calls return false, true,
   * false, ... for rows 1, 2, 3.
   */
  public boolean isOdd() {
    // Flips the row parity inside the component's transaction, opening one if the thread has none
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    final boolean useExecutor;
    // When the thread already runs in the executor's own session, the flag is flipped directly.
    // Otherwise prolog supplies a session, start runs before the flip, and epilog in finally ends
    // it.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      this.odd = !this.odd;
      return this.odd;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only for a session this call obtained through prolog, so a session that was
      // already running is left alone.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
  /**
   * Null-safe inequality used by the ban guard: when a is null the result is true only if b is
   * non-null, otherwise it is the negation of a.equals(b). Examples: (null, null) gives false,
   * (null, x) gives true, (x, x) gives false.
   */
  private static boolean neq_c495wv_a0a0a0a0c0a0a2a0(Object a, Object b) {
    return !((a != null ? a.equals(b) : a == b));
  }
  /**
   * Same null-safe inequality, used by the Delete link condition.
   */
  private static boolean neq_c495wv_a0a0a0a1a53a1a5a0a0a0a0a1a92a1a3a0a0a0a0a1a5a0a2a3(Object a, Object b) {
    return !((a != null ? a.equals(b) : a == b));
  }
  /**
   * Same null-safe inequality, used by the Ban/Unban link condition.
   */
  private static boolean neq_c495wv_a0a0a2a1a53a1a5a0a0a0a0a1a92a1a3a0a0a0a0a1a5a0a2a3(Object a, Object b) {
    return !((a != null ? a.equals(b) : a == b));
  }
}
