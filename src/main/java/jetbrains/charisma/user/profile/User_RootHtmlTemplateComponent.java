/*
 * Renders a user's profile page and handles its actions. getUser works out which user the page
 * shows, from the "user" entity or the "userLogin" parameter, falling back to the current user.
 * onEnter calls it first so that rendering, titles and access checks can read "user" from the
 * template parameters. renderTemplate and doBuildComponentTree attach the same five children in
 * the same order: header "ph", sidebar "us", tabs "tabs", "Footer" and "ChangePasswordDialog".
 * Event handlers and callbacks later find these children by those names. Most methods share one
 * executor wrapper, which opens and closes a session through the long transaction executor only
 * when the thread is not already in that executor's session.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.userWatchFolder.IssuesItemAndUserWatchFolders_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Footer_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Header_HtmlTemplateComponent;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root component for the "User" template. Its template parameters "user", "userLogin" and "tab"
 * are the state that every method below reads or updates.
 */
public class User_RootHtmlTemplateComponent extends TemplateComponent {

  public User_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public User_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public User_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public User_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a standalone root with no parent and no action controller, under the template name
   * "User" and with the given parameters.
   */
  public User_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "User", templateParameters);
  }

  /**
   * Creates a standalone root named "User" with no parameters. initTemplateParameters then
   * supplies them, or the superclass default when there is no action controller.
   */
  public User_RootHtmlTemplateComponent() {
    super(null, null, "User");
  }

  /**
   * Wires the five client events (Reset, Save, change password, the load-time credential check,
   * delete) to methods of this component; the Save and change-password events also carry a
   * canEdit() check.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Discards the session's uncommitted edits first, so that the refreshed tabs child renders
        // the stored values rather than the abandoned input.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        Widget.addCommandResponseSafe((UserTabs_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(User_RootHtmlTemplateComponent.this).get("tabs"), HtmlTemplate.refresh((UserTabs_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(User_RootHtmlTemplateComponent.this).get("tabs")));
        // After the tabs are refreshed, client script re-activates tab index 0 of the
        // "profileTabs" widget, returning the user to the first tab.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tabs"), "profileTabs"))));
            builderContext.append("\", []).activateTab(0);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, User_RootHtmlTemplateComponent.this)));
      }
    }));
    // The second function passes canEdit(), the same check renderTemplate uses to decide whether
    // the Save and Reset buttons are drawn at all.
    addEventHandler(new TemplateEventHandler(getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        saveUnconditional();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return canEdit();
      }
    }));
    // The change-password widget belongs to the "gst" child of "tabs", so its event name is taken
    // from that nested child while this handler itself lives on the root.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tabs"), "gst").getWidget("changePassword").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ChangePasswordDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(User_RootHtmlTemplateComponent.this).get("ChangePasswordDialog")).showDlg();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return canEdit();
      }
    }));
    // This event path is the one renderTemplate writes into the page script, so the page calls
    // back here once it has loaded.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkForLoginCredentialsChanges")) {
      @Override
      public void handle() {
        checkForLoginCredentialsChanges();
      }
    });
    // The entity to delete arrives as the client event parameter "__param__u", converted to an
    // Entity.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      @Override
      public void handle() {
        delete((Entity)ControllerOperations.getEventParameter("__param__u", Entity.class));
      }
    });
  }

  /**
   * Every method wrapped in the prolog/start/epilog pattern below runs through this executor.
   */
  @Override
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  /**
   * Sets the page title from the user's login plus " profile". For example, login "jdoe" gives
   * "jdoe profile", and a missing login gives "<no user> profile". getUser may resolve and store
   * the user as a side effect.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", (String)PrimitiveAssociationSemantics.get(((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUser(), "login", String.class, "<no user>") + " profile");
  }

  /**
   * Grants the page only when READ is accessible on the profile entity that hangs off the resolved
   * user.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUser(), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUser(), "profile"));
  }

  @Override
  protected void onEnter() {
    // Called for its side effect: it resolves and stores "user", or throws PageNotFoundException,
    // before any rendering reads the parameter.
    getUser();
    // Normalises "tab" to one of the two known names. null or an unknown value such as "Foo"
    // becomes "General Settings", while "Filters and Notifications" is kept as is.
    if ((String)getTemplateParameters().get("tab") == null || (!(((String)getTemplateParameters().get("tab")).equals("General Settings")) && !(((String)getTemplateParameters().get("tab")).equals("Filters and Notifications")))) {
      getTemplateParameters().put("tab", "General Settings");
    }
  }

  /**
   * Writes the page markup. Child components are reused or created, registered and built inline
   * where each belongs in the layout.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer element id comes from an "id" parameter, defaulting to this component's full
    // labeled name for "userProfileContainer". It is registered as the refresh target, so a
    // refresh replaces this whole container.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userProfileContainer"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userProfileContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userProfileContainer"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel default-layout user-profile\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    // Header region. The header child receives hideNewIssue = true.
    builderContext.append("<div class=\"jt-bl-north north\">");
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("hideNewIssue", true);
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "ph";
      // A child kept from an earlier render is reused and only gets the fresh parameters, so its
      // existing state carries over between refreshes.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new Header_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // Registering the child under its name is what lets
    // getChildrenTemplateComponents(...).get("ph") and similar lookups in handlers and callbacks
    // find it later.
    childTemplateComponent.setRefName("ph");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    // West column. The searches child gets the shown user and a callback that refreshes the
    // header's watch folders whenever one is saved or deleted.
    builderContext.append("<div class=\"jt-bl-west west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters1.put("onWatchFolderSaveOrDelete", ((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onWatchFolderSaveOrDelete());
    TemplateComponent childTemplateComponent1;
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "us";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new UserSearches_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new UserSearches_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("us");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-bl-center center\">");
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
    // getUserProfileTitle already returns markup with the name inside a span, so it is appended
    // without further HTML handling.
    builderContext.append(((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserProfileTitle());
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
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

    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The tabs child receives the user and the "tab" value that onEnter normalised, so it always
    // opens on one of the two known tabs.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters2.put("tab", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
    TemplateComponent childTemplateComponent2;
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "tabs";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new UserTabs_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new UserTabs_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("tabs");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Queued as page script: once the page loads, it calls back into
    // checkForLoginCredentialsChanges through the event path registered in initEventHandlers.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_checkForLoginCredentialsChanges")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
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
    // The Save and Reset buttons are written only when canEdit() holds. A read-only viewer sees
    // the tabs with no way to submit them.
    if (((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.appendIndent();

      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button submit-btn\"");
      builderContext.append(">Save</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();

      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button btn\"");
      builderContext.append(">Reset</button>");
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
    builderContext.appendIndent();

    // South region: the footer, then the change-password dialog. The dialog receives the user and
    // an onSuccessfulSave callback that runs the login-change check after a password save.
    builderContext.append("<div class=\"jt-bl-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    TemplateComponent childTemplateComponent3;
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "Footer";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new Footer_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new Footer_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("Footer");
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    Map<String, Object> childTemplateParameters4 = new StringHashMap();
    childTemplateParameters4.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters4.put("onSuccessfulSave", ((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAfterPasswordSaveAction());
    TemplateComponent childTemplateComponent4;
    TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent8 != null) {
      String childTemplateName = "ChangePasswordDialog";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 == null) {
        childTemplateComponent4 = new ChangePasswordDialog_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
      } else {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      }
    } else {
      childTemplateComponent4 = new ChangePasswordDialog_HtmlTemplateComponent();
      childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
    }
    childTemplateComponent4.setRefName("ChangePasswordDialog");
    TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent9 != null) {
      currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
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
   * Builds the same five children as renderTemplate, in the same order and with the same
   * parameters, but writes no markup. Any child added to or removed from one method must be
   * matched in the other. When there is no current component, each child is created standalone
   * from its parameters and is not registered.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("hideNewIssue", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "ph";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Header_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    TemplateComponent childTemplateComponent1;
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters1.put("onWatchFolderSaveOrDelete", ((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onWatchFolderSaveOrDelete());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "us";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new UserSearches_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new UserSearches_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    TemplateComponent childTemplateComponent2;
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters2.put("tab", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "tabs";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new UserTabs_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new UserTabs_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    TemplateComponent childTemplateComponent3;
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "Footer";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new Footer_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new Footer_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    TemplateComponent childTemplateComponent4;
    Map<String, Object> childTemplateParameters4 = new StringHashMap();
    childTemplateParameters4.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters4.put("onSuccessfulSave", ((User_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAfterPasswordSaveAction());
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "ChangePasswordDialog";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 != null) {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      } else {
        childTemplateComponent4 = new ChangePasswordDialog_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
      }
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new ChangePasswordDialog_HtmlTemplateComponent(childTemplateParameters4);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
  }

  /**
   * Returns the callback handed to the searches child. Only building the closure runs inside the
   * executor wrapper, not the later call to it.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onWatchFolderSaveOrDelete() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    // Shared wrapper rule: if the thread has no session, or one that differs from the executor's,
    // this call opens its own through prolog/start and closes it in epilog. Otherwise it joins the
    // current session and leaves its lifecycle to the caller.
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // The closure reaches the header through this reference, because "this" inside the anonymous
      // class would mean the closure itself.
      final User_RootHtmlTemplateComponent root = this;
      return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
        // Both arguments are ignored. Any save or delete refreshes the header's "uwf" child, and
        // nothing happens when the header has no such child.
        public void invoke(Entity watchFolder, Boolean isTag) {
          if ((IssuesItemAndUserWatchFolders_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((Header_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(root).get("ph")).get("uwf") != null) {
            Widget.addCommandResponseSafe((IssuesItemAndUserWatchFolders_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((Header_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(root).get("ph")).get("uwf"), HtmlTemplate.refresh((IssuesItemAndUserWatchFolders_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((Header_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(root).get("ph")).get("uwf")));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        // With its own session, the failure goes to the executor and is replaced by
        // DoNothingException. With a joined session, runtime exceptions pass through unchanged and
        // checked ones are wrapped.
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Applies the profile edits from the General Settings tab, commits them within the long
   * transaction and reports success. Both the Save click and its canEdit() check lead here.
   */
  private void saveUnconditional() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Checked before intermediateCommit so that it reflects this request's pending change to
      // fullName.
      final boolean nameChanged = EntityOperations.hasChanges((TransientEntity)(Entity)getTemplateParameters().get("user"), "fullName");
      Entity profile = AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "profile");
      // The stored flag is the negation of the "trackOnlineStatus" checkbox: checked stores
      // disableTrackingOnlineStatus = false, unchecked stores true.
      PrimitiveAssociationSemantics.set(profile, "disableTrackingOnlineStatus", Boolean.valueOf(!ControllerOperations.getLabeledInputValue(((GeneralSettingsTab_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((UserTabs_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tabs")).get("gst")).getWidget(ParameterUtil.getParameterString("trackOnlineStatus")).getWidgetId(), Boolean.class).booleanValue()), Boolean.class);
      // Also stored negated: a checked "exceptionsCollapsed" box stores exceptionsCollapsed =
      // false.
      PrimitiveAssociationSemantics.set(profile, "exceptionsCollapsed", Boolean.valueOf(!ControllerOperations.getLabeledInputValue(((GeneralSettingsTab_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((UserTabs_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tabs")).get("gst")).getWidget(ParameterUtil.getParameterString("exceptionsCollapsed")).getWidgetId(), Boolean.class).booleanValue()), Boolean.class);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "User profile updated."));
      // Only a name change triggers a full re-render of this component. Other saves just show the
      // info message.
      if (nameChanged) {
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * True only when two conditions hold. The current user must be the shown user or hold
   * UPDATE_USER. The SHA-256 of the given password must also equal the stored "password" of the
   * current user, not of the shown user. A stored password of null makes isEqual return false.
   */
  public boolean canSave(final String password) {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity)getTemplateParameters().get("user")) || ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_USER.get(), CurrentUserResidence.getResident())) && isEqual(MessageDigestUtil.sha256(password), (String)PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "password", String.class, null));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Reads the profile's shouldChangeLogin flag and, when it is true, clears it and returns true;
   * otherwise it returns false. The read and the clear run in a separate session named
   * "getAndClearChangeLogin_0", which is committed in its own finally block. The outer session is
   * suspended first and resumed in every case, so a second call after a true result returns false.
   */
  public boolean getAndClearChangeLogin() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // the flag is read and cleared in a separate session while the current one is suspended
      TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
      if (superSession != null) {
        TransientStoreUtil.suspend(superSession);
      }
      boolean changeLogin;
      try {
        TransientStoreSession innerSession = DnqUtils.beginTransientSession("getAndClearChangeLogin_0", false);
        try {
          if ((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "profile"), "shouldChangeLogin", Boolean.class, null)) {
            PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "profile"), "shouldChangeLogin", Boolean.valueOf(false), Boolean.class);
            return true;
          }
          changeLogin = false;
        } catch (Throwable innerEx) {
          TransientStoreUtil.abort(innerEx, innerSession);
          throw new RuntimeException("Actual throws is inside about.");
        } finally {
          TransientStoreUtil.commit(innerSession);
        }
      } finally {
        if (superSession != null) {
          DnqUtils.resumeTransientSession(superSession);
        }
      }
      return changeLogin;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Runs from the page-load script and acts only when the viewer is looking at their own profile
   * and canEdit() holds.
   */
  public void checkForLoginCredentialsChanges() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      if (!(EntityOperations.equals((Entity)getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && canEdit())) {
        return;
      }

      // A forced password change takes priority: the login check is not run here but later,
      // through the dialog's onSuccessfulSave callback once the password is saved.
      if ((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "profile"), "shouldChangePassword", Boolean.class, null)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Please change your password!"));
        ((ChangePasswordDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ChangePasswordDialog")).showDlg();
      } else {
        checkForLoginChanges();
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Builds the onSuccessfulSave callback for the password dialog. Saving the password therefore
   * continues with the login-change check that checkForLoginCredentialsChanges skipped.
   */
  private _FunctionTypes._void_P0_E0 getAfterPasswordSaveAction() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          checkForLoginChanges();
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Consumes the shouldChangeLogin flag through getAndClearChangeLogin. When the flag was set, it
   * shows a prompt and sends script that selects and focuses the "loginDisplay" widget inside
   * tabs, then gst.
   */
  private void checkForLoginChanges() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      if (getAndClearChangeLogin()) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Please change your autogenerated login name!"));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tabs"), "gst"), "loginDisplay"))));
            builderContext.append("\", []).select();");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tabs"), "gst"), "loginDisplay"))));
            builderContext.append("\", []).focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Editable means UPDATE is accessible on the shown user's profile entity. The buttons, the Save
   * handler, the change-password handler and the load-time check all rely on this result.
   */
  public boolean canEdit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return ((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "profile"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Resolves the user the page shows and stores it back into "user".
   */
  public Entity getUser() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Looks the user up again when "user" is null, or when a non-empty "userLogin" differs from
      // the user's login regardless of case. For example, userLogin "ALICE" with login "alice"
      // keeps the stored user, while "bob" with login "alice" looks up "bob".
      if (EntityOperations.equals((Entity)getTemplateParameters().get("user"), null) || StringUtils.isNotEmpty((String)getTemplateParameters().get("userLogin")) && isNotEqual(((String)getTemplateParameters().get("userLogin")).toUpperCase(), ((String)PrimitiveAssociationSemantics.get((Entity)getTemplateParameters().get("user"), "login", String.class, "<no user>")).toUpperCase())) {
        getTemplateParameters().put("user", UserService.findUser((String)getTemplateParameters().get("userLogin")));
        // Naming a login that matches no user ends in PageNotFoundException. The catch then hands
        // it to the executor, or rethrows it unchanged when the session was joined.
        if (EntityOperations.equals((Entity)getTemplateParameters().get("user"), null) && StringUtils.isNotEmpty((String)getTemplateParameters().get("userLogin"))) {
          throw new PageNotFoundException("User [ " + (String)getTemplateParameters().get("userLogin") + " ] was not found or has been removed");
        }
      }
      // Without any usable "user" or "userLogin", the page falls back to the current user.
      if (EntityOperations.equals((Entity)getTemplateParameters().get("user"), null)) {
        getTemplateParameters().put("user", CurrentUserResidence.getResident());
      }
      return (Entity)getTemplateParameters().get("user");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Deletes the given user in a separate "delete_0" session while the outer session is suspended
   * and later resumed. On success it shows an info message and redirects to the "User" template
   * addressed by userLogin.
   */
  public void delete(final Entity u) {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // the removal runs in a separate session while the current one is suspended
      TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
      if (superSession != null) {
        TransientStoreUtil.suspend(superSession);
      }
      boolean deleted;
      try {
        TransientStoreSession innerSession = DnqUtils.beginTransientSession("delete_0", false);
        try {
          // The DELETE access check runs before removal. The message "You can't delete this user."
          // is passed to checkAccess for the case where access is denied.
          UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
            public Boolean invoke() {
              return ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.DELETE.get(), u);
            }
          }, "You can't delete this user.");
          EntityOperations.remove(u);
          // Commits the removal inside the inner session. The surrounding finally then closes that
          // session with TransientStoreUtil.commit.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          deleted = true;
        } catch (Throwable innerEx) {
          TransientStoreUtil.abort(innerEx, innerSession);
          throw new RuntimeException("Actual throws is inside about.");
        } finally {
          TransientStoreUtil.commit(innerSession);
        }
      } finally {
        if (superSession != null) {
          DnqUtils.resumeTransientSession(superSession);
        }
      }

      // deleted is only ever set to true: an exception in the inner block leaves the method before
      // this point, so the message and redirect appear only after a completed removal.
      if (deleted) {
        // The message uses the visible name of u. The redirect targets the "User" template URI
        // with "userLogin", because the deleted user's page no longer applies.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "User " + ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u) + " deleted", 10000));
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("User", "userLogin")));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * Builds the panel title "User profile: " followed by the shown user's visible name inside a
   * span. The name is passed through BaseHtmlStringUtil.html before it is wrapped.
   */
  public String getUserProfileTitle() {
    ITransactionExecutor exec = executor;
    TransientStoreSession threadSession = exec.getThreadSession();
    boolean useExec;
    if (threadSession == null || threadSession != exec.getSession()) {
      threadSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return "User profile: <span>" + BaseHtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("user"), "User")).getVisibleName((Entity)getTemplateParameters().get("user"))) + "</span>";
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(threadSession);
      }
    }
  }

  /**
   * When an action controller created the component, the action's "user", "userLogin" and "tab"
   * strings are converted to an Entity and Strings by the "typeConvertManager" bean. Without a
   * controller the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;

    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("user", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("user"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("userLogin", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("userLogin"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("tab", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("tab"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Tolerates null: two nulls count as equal, and a single null is never equal to a non-null
   * value.
   */
  private static boolean isEqual(Object one, Object other) {
    return (one != null ? one.equals(other) : one == other);
  }

  /**
   * Exact negation of isEqual. For example, (null, null) gives false and ("A", "a") gives true.
   */
  private static boolean isNotEqual(Object one, Object other) {
    return (one != null ? !one.equals(other) : one != other);
  }
}
