/*
 * Renders one watcher of an issue as a star marker, the watcher's name and a hidden popup panel
 * that holds a WatcherDetails child registered as "wd". A before-render handler fills the fields
 * name, nameIsLong, showStar and blurStar, and renderTemplate then reads them to decide what
 * markup to write. Mouse-over on the name or star calls showPopup, which re-renders the "wd" child
 * and sends script that opens the panel. Clicking the star sends script that opens a command
 * dialog with an unstar command. Each helper method runs its body inside the component's
 * transaction executor, joining an open session or opening its own.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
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
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Instance fields carry state from the before-render handler into rendering and the helper
 * methods, so one instance describes exactly one watcher at a time.
 */
public class Watcher_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True only when the issue carries the watcher's "Star" tag; it controls whether the star div is
   * written at all.
   */
  private boolean showStar;
  /**
   * When true, the star is drawn without the "active" class, meaning no matching notification rule
   * was found for the watcher.
   */
  private boolean blurStar;
  private boolean showPopUp;
  /**
   * Display name of the watcher, recomputed before every render.
   */
  private String name;
  /**
   * True when name is longer than maxNameLenght; it selects both the truncated text and the
   * tooltip.
   */
  private boolean nameIsLong;
  /**
   * Character limit for the visible name, set to 27 in onEnter.
   */
  private int maxNameLenght;

  public Watcher_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Watcher_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Watcher_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Watcher_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Builds a root component with the fixed template name "Watcher" and no parent or action
   * controller.
   */
  public Watcher_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Watcher", templateParameters);
  }

  public Watcher_HtmlTemplateComponent() {
    super(null, null, "Watcher");
  }

  /**
   * Registers one before-render hook and three client event handlers, keyed on the "user" and
   * "star" widgets.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // Recomputed on each render, so a renamed watcher shows the new name on the next refresh.
        Watcher_HtmlTemplateComponent.this.name = UserPresentation.name((Entity) Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher"));
        // Reads maxNameLenght, so onEnter must have set it first; otherwise it is 0 and every
        // non-empty name counts as long. With the limit at 27, a 30-character name gives true and
        // a 27-character name gives false.
        Watcher_HtmlTemplateComponent.this.nameIsLong = (Watcher_HtmlTemplateComponent.this.name.length() > Watcher_HtmlTemplateComponent.this.maxNameLenght);
        // Resets the star before the tag checks so a star removed since the last render is not
        // drawn again.
        Watcher_HtmlTemplateComponent.this.showStar = false;
        Watcher_HtmlTemplateComponent.this.showPopUp = true;
        // Looks up the watcher's own tag named "Star"; a null result means there is nothing to
        // compare against, so the star stays hidden.
        Entity userStarTag = IssueTagImpl.getTag((Entity) Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher"), "Star", false);
        if (!(EntityOperations.equals(userStarTag, null))) {
          // The star is shown only when this issue's tag set contains that watcher's Star tag.
          if (QueryOperations.contains(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany((Entity) Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "tags")), userStarTag)) {
            Watcher_HtmlTemplateComponent.this.showStar = true;
            // The star starts out blurred and becomes active only if a matching rule is found
            // below.
            Watcher_HtmlTemplateComponent.this.blurStar = true;
            // Without an enabled email or Jabber channel no rule is checked, so the star stays
            // blurred.
            if (Watcher_HtmlTemplateComponent.this.watcherNotificationsEnabled()) {
              // Any one of these five rule types is enough to make the star active.
              RuleType[] ruleTypes = new RuleType[]{RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE};
              // Fetches the watcher's watch rule attached to the Star tag folder; the loop below
              // passes it back to the rule's own check.
              Entity rule = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(userStarTag, "WatchFolder")).getWatchRule((Entity) Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher"), userStarTag);
              for (RuleType ruleType : ruleTypes) {
                if (((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(ruleType, rule)) {
                  Watcher_HtmlTemplateComponent.this.blurStar = false;
                  // Returns from the whole handler at the first matching type; this is safe only
                  // because nothing else follows the loop.
                  return;
                }
              }
            }
          }
        }
      }
    };
    // Hovering over the name link opens the popup; the link is rendered only for readable
    // profiles, so no access check is repeated here.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("user").getEventName("mouseover"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Watcher_HtmlTemplateComponent.this.showPopup();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("star").getEventName("mouseover"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The star is shown regardless of profile access, so hovering over it opens the popup only
        // when the current user may read the watcher's profile.
        if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher"), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne((Entity) Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher"), "profile"))) {
          Watcher_HtmlTemplateComponent.this.showPopup();
        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("star").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Allowed when the watcher is the current user, or when the current user holds
        // UPDATE_WATCHERS on the project of the entity passed as request parameter 0. Otherwise
        // the click does nothing.
        if (EntityOperations.equals((Entity) Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher"), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_WATCHERS.get(), AssociationSemantics.getToOne(HtmlComponentUtil.getParameter(0, Entity.class), "project"), CurrentUserResidence.getResident())) {
          Watcher_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              // Together with the next two appends this produces a call such as
              // CommandDialog.instance.show("unstar " + "login"), with the login escaped as a
              // script string literal.
              builderContext.append("charisma.smartui.CommandDialog.instance.show(\"unstar \" + \"");
              // A watcher with no login falls back to the text "<no user>".
              builderContext.append(BaseHtmlStringUtil.stringLiteral((String) PrimitiveAssociationSemantics.get((Entity) Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher"), "login", String.class, "<no user>")));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Watcher_HtmlTemplateComponent.this)));
        }
      }
    }));
  }

  /**
   * Uses an executor that inherits the caller's transaction, which the helper methods below test
   * for before opening their own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Defaults the flag to false so the "wd" child always receives a Boolean rather than a missing
    // entry.
    if (this.getTemplateParameters().get("showInitiallIssue") == null) {
      this.getTemplateParameters().put("showInitiallIssue", false);
    }
    // Fixes the visible name limit before the before-render handler compares lengths against it.
    this.maxNameLenght = 27;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The popup div's id doubles as the refresh target, so partial refreshes replace the whole
    // watcher fragment.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersListPopup"));
    setRefreshElementId(id);
    // When the framework renders the component hidden, it returns early and none of the markup
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    if (this.showStar) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("star"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // Passes the issue, converted to a string by the shared type converter, as parameter p0 of
      // the star widget so the client can tell which issue was clicked.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The issue entity is included in the id check, which keeps star ids distinct when the same
      // watcher appears under several issues.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("star"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\"");
      builderContext.append(" class=\"floatRight star ");
      // Adds "active" only when a matching notification rule cleared blurStar.
      if (!(this.blurStar)) {
        builderContext.append("active");
      }
      builderContext.append("\"");
      builderContext.append(">&nbsp;</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" title=\"");
    // The tooltip holds the full name only when the visible text is truncated; otherwise the title
    // is empty.
    builderContext.append(HtmlStringUtil.html(((Watcher_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNameTitle()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Readers of the watcher's profile get a link to the user page; everyone else gets the name as
    // plain escaped text.
    if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher"), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher"), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Links to the "User" template, passing the login as the userLogin query parameter, or "<no
      // user>" if it is missing.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Watcher_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNamePresentation()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Watcher_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNamePresentation()));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchersListPopup"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersListPopup"))));
    builderContext.append("\"");
    // The panel is rendered hidden as a tooltip-style popup; showPopup makes it visible on the
    // client.
    builderContext.append(" class=\"jt-panel popupComponent tooltip\"");
    builderContext.append(" lyt=\"");
    builderContext.append(1);
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    {
      // subtemplate
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher"));
      childTemplateParameters.put("showInitiallIssue", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "wd";
        // Reuses the child from the previous render when one exists, replacing its parameters so
        // client state bound to "wd" survives refreshes.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new WatcherDetails_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new WatcherDetails_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("wd");
      final TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Registers the child under its template name so showPopup can later find it as "wd".
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Writes the child's markup inline into the popup body.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "wd" child with the same parameters as renderTemplate, but without writing
   * markup. Both paths must agree, or showPopup would load a child with different data.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // subtemplate
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher"));
    childTemplateParameters.put("showInitiallIssue", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "wd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WatcherDetails_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is created as a root, using the parameter map
      // constructor.
      childTemplateComponent = new WatcherDetails_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Needs the "wd" child to have been built already. It queues a response that reloads the child's
   * HTML, then script that shows the popup anchored to the "user" widget.
   */
  public void showPopup() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    // An open session on this thread that matches the executor's session is reused, and no commit
    // or cleanup happens here. In every other case this method opens, starts and later closes its
    // own transaction.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }

    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }

      // Re-renders the details child on demand so the popup shows current data rather than what
      // was rendered with the page.
      Widget.addCommandResponseSafe((WatcherDetails_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wd"), HtmlTemplate.load((WatcherDetails_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wd")));
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // Looks up the client widget by the popup's id and calls show(true, anchor), with the
          // anchor being the user link widget.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchersListPopup"))));
          builderContext.append("\", []).show(true, cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "user"))));
          builderContext.append("\", []));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable t) {
      // Failures inside a transaction this method owns go to the executor and are replaced by
      // DoNothingException. Failures in an inherited transaction are rethrown, with checked
      // exceptions wrapped in RuntimeException.
      if (ownsTransaction) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      // Closes the session only if this call opened it with prolog.
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Reports whether the watcher can receive notifications on at least one channel. It decides
   * whether the before-render handler checks watch rules.
   */
  public boolean watcherNotificationsEnabled() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }

    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }

      // Email counts only when SMTP is enabled globally, the watcher's profile has not turned
      // email off, and the watcher has an email address.
      boolean emailNotificationsEnabled = (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null) && (!(Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("watcher"), "profile"), "disableEmailNotifications", Boolean.class, null)) && (PrimitiveAssociationSemantics.get((Entity) this.getTemplateParameters().get("watcher"), "email", String.class, null) != null);
      // Jabber uses the same three conditions: the global Jabber switch, the profile opt-out flag
      // and a non-null account name.
      boolean jabberNotificationsEnabled = (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabber", Boolean.class, null) && (!(Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("watcher"), "profile"), "disableJabberNotifications", Boolean.class, null)) && (PrimitiveAssociationSemantics.get((Entity) this.getTemplateParameters().get("watcher"), "jabberAccountName", String.class, null) != null);
      return emailNotificationsEnabled || jabberNotificationsEnabled;
    } catch (Throwable t) {
      if (ownsTransaction) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Returns the name shown on the page, using name and nameIsLong from the last before-render
   * pass.
   */
  private String getNamePresentation() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }

    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }

      // For a 30-character name and a limit of 27, this keeps the first 27 characters and appends
      // "...", giving 30 characters in all. Short names are returned unchanged.
      return (this.nameIsLong ? StringUtils.substring(this.name, 0, this.maxNameLenght) + "..." : this.name);
    } catch (Throwable t) {
      if (ownsTransaction) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Supplies the span title, which only carries the full name when the visible text was cut.
   */
  private String getNameTitle() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }

    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }

      // An empty string keeps the title attribute present but blank for names that fit.
      return (this.nameIsLong ? this.name : "");
    } catch (Throwable t) {
      if (ownsTransaction) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
