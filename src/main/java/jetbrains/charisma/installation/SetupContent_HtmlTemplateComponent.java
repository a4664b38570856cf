/*
 * Renders the application's settings page and handles its actions. The page covers base URL,
 * restricted mode, logo, default time zone, export limit, root password, user registration, guest
 * access, e-mail and Jabber settings. onEnter loads the notifications-config entity (nc) and the
 * application-metadata entity (amd) from the service locator and copies some of their values into
 * fields. renderTemplate then emits the HTML, and each input registers a BoundValue populator that
 * writes submitted values back into a field or straight onto nc or amd. Handlers registered in
 * initEventHandlers react to clicks, combobox loads and client method calls. Save validates in a
 * fixed order, commits in steps and marks setup complete, while Revert aborts uncommitted edits
 * and reloads the fields.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.Map;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.user.profile.TestMessageMonitor;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;
import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.SuitableTimeZones;
import jetbrains.charisma.maintenance.checkUpdate.UpdateStatus_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import org.apache.commons.lang.StringUtils;
import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.youtrack.jba.main.JbaAppLifecycleListenerImpl;
import java.util.HashMap;
import jetbrains.charisma.notificationTemplates.TestMessage_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

/**
 * The component owns five child templates stored under the names "license", "updateStatus", "lp",
 * "testEmailDlg" and "testJabberDlg". Event handlers and save look these children up again by the
 * same names through getChildrenTemplateComponents, so renderTemplate and doBuildComponentTree
 * must keep creating them under exactly these keys. The instance lives across requests and keeps
 * its edit state in the fields below until save, Revert or onDestroy.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Editable copy of nc's "baseUrl" property. It is loaded in onEnter and in the Revert handler,
   * and the Base URL input's populator overwrites it with the submitted text. It reaches the
   * entity only through saveBaseUrl, after the empty and trailing-slash checks pass, so an invalid
   * URL never touches nc.
   */
  private String baseUrl;

  /**
   * Root password typed on first setup. It exists only in memory and is never read back from an
   * entity. checkRootPassword requires it to be non-empty and equal to newPasswordConfirmed, and
   * save hashes it onto the root account when isRootPasswordRequired is true.
   */
  private String newPassword;

  /**
   * Notifications configuration entity, fetched from the "notificationsConfig" bean in onEnter.
   * The SMTP and Jabber inputs bind directly to its properties, so edits land on the entity as
   * soon as values are populated. intermediateAbort in Revert and onDestroy discards them, while
   * the intermediateCommit calls in save keep them.
   */
  private Entity nc;
  /**
   * Restricted-mode flag, initialised from ApplicationMetaDataAux in onEnter. It is bound to a
   * checkbox that renderTemplate shows only after setup is complete. save hands it to
   * ApplicationMetaDataImpl.setRestrictedMode.
   */
  private boolean isRestrictedMode;
  /**
   * Second entry of the root password. checkRootPassword compares it with newPassword through the
   * null-aware inequality helper at the end of the class.
   */
  private String newPasswordConfirmed;
  /**
   * Whether the guest account exists and is not banned, as computed by checkGuest. renderTemplate
   * uses it to check the guest checkbox and to decide whether to show the "Manage guest
   * permissions" link. save does not read this field; it reads the posted enableGuest value
   * itself.
   */
  private boolean guestEnabled;
  /**
   * Holds the inverse of amd's "disableNewUsersRegistration". For example, a stored value of false
   * gives true here and a checked box. save writes the negation back, so this double inversion
   * must stay symmetric.
   */
  private boolean newUserRegistrationEnabled;
  /**
   * TestMessageMonitor bean stored in onEnter. sendTestEmail and sendTestJabber use it to record
   * the last recipient and switch the in-progress flags on. renderTemplate and the send callbacks
   * look the same bean up again by name instead of using this field.
   */
  private TestMessageMonitor monitor;

  /**
   * Template parameters
   */
  private Entity amd;
  /**
   * Logo-replacement callback, created in onEnter and passed to the logo preview child as its
   * "onLogoSubmit" parameter. save invokes it with null when the license forbids changing the
   * logo. That call removes any existing logo and leaves the association empty.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> submitLogo;




  /**
   * Creates the component as a child of another template component, with no action controller of
   * its own.
   */
  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child-component variant without initial template parameters; they can be supplied later
   * through setTemplateParameters.
   */
  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Creates a top-level component driven by an action controller, with no parent component.
   */
  public SetupContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * General form that sets the action controller, parent, template name and parameters at once.
   */
  public SetupContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a standalone instance under the fixed template name "SetupContent" with the given
   * parameters.
   */
  public SetupContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SetupContent", templateParameters);
  }

  /**
   * Creates a standalone instance under the template name "SetupContent" with no parameters yet.
   * renderTemplate uses the same pattern for its children when there is no current component:
   * construct first, then call setTemplateParameters.
   */
  public SetupContent_HtmlTemplateComponent() {
    super(null, null, "SetupContent");
  }

  /**
   * Each handler is keyed by the event name of a widget found through getWidget. The widget names
   * must therefore match the refs emitted in renderTemplate: "enableSmtp", "enableJabber",
   * "saveButton", "cancelButton", "testEmailLink", "testJabberLink", "timeZoneSelector" and
   * "mailProtocol". The last two handlers are keyed by event paths for client-side method calls
   * instead of widgets.
   */
  protected void initEventHandlers() {
    // Clicking the SMTP checkbox queues a full refresh, because renderTemplate shows the SMTP
    // fields only while nc's enableSmtp is true. It then asks NotificationsConfigImpl to fill mail
    // defaults on nc, so freshly shown fields are not blank.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableSmtp").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // addCommandResponseSafe queues the refresh as a command response for this component. The
        // defaults set on the next lines are part of the same handler run.
        Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
        ((NotificationsConfigImpl) DnqUtils.getPersistentClassInstance(nc, "NotificationsConfig")).checkMailDeafults(nc);
      }
    }));
    // Same as the SMTP checkbox, but for Jabber. The refresh shows or hides the Jabber fields, and
    // checkJabberDefaults fills nc's Jabber properties.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableJabber").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
        ((NotificationsConfigImpl) DnqUtils.getPersistentClassInstance(nc, "NotificationsConfig")).checkJabberDefaults(nc);
      }
    }));
    // Save button. The handler runs save() and then emits a script that makes the client-side
    // FormChangesTracker capture the current state of the central area. After a successful save,
    // the saved values become the new baseline for change tracking.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
        // The emitted script has the form
        // FormChangesTracker.getInstance().capture(cr.findGlobal("<id>", [])). The id is the
        // centralArea widget id, escaped with stringLiteral so it is valid inside a JavaScript
        // string literal.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _context) {
            _context.appendIndent();
            _context.appendIndent();
            _context.append("FormChangesTracker.getInstance().capture(cr.findGlobal(\"");
            _context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(_context.getCurrentTemplateComponent(), "centralArea"))));
            _context.append("\", []));");
            _context.appendNewLine();
            _context.appendNewLine();
          }
        }, false, SetupContent_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the save handler. The click is processed only when isPermitted returns true,
      // that is, when the current user holds the ADMIN_APP permission.
      public Boolean invoke() {
        return isPermitted();
      }
    }));
    // Revert button. The steps run in a fixed order: abort uncommitted entity edits, reload the
    // cached fields from the now-restored entities, reset the license child from amd, refresh, and
    // re-capture the change tracker. If the abort came after the reads, the fields would pick up
    // the discarded values.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // intermediateAbort on the current session discards everything the bound populators wrote
        // to nc and amd since the last intermediateCommit. That covers the SMTP, Jabber, time zone
        // and export-limit inputs.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        // Fields that are not bound to entities must be reloaded by hand after the abort, starting
        // with the base URL.
        baseUrl = (String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null);
        guestEnabled = checkGuest();
        // Reloads the registration checkbox from amd using the same inversion as onEnter. The cast
        // unboxes the stored Boolean directly.
        newUserRegistrationEnabled = !(Boolean) PrimitiveAssociationSemantics.get(amd, "disableNewUsersRegistration", Boolean.class, null);
        ((LicenseContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("license")).setLicense(PrimitiveAssociationSemantics.getBlobAsString(amd, "username"), PrimitiveAssociationSemantics.getBlobAsString(amd, "license"));
        // The refresh re-renders the form from the reloaded values. The script below then
        // re-captures the tracker, so the reverted form does not count as changed.
        Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _context) {
            _context.appendIndent();
            _context.appendIndent();
            _context.append("FormChangesTracker.getInstance().capture(cr.findGlobal(\"");
            _context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(_context.getCurrentTemplateComponent(), "centralArea"))));
            _context.append("\", []));");
            _context.appendNewLine();
            _context.appendNewLine();
          }
        }, false, SetupContent_HtmlTemplateComponent.this)));
      }
    }));
    // The "Send test email" link first runs checkSmtp, which highlights the first missing required
    // SMTP field and returns false. In that case the dialog stays closed. Otherwise the
    // "testEmailDlg" child's dialog is made visible and its account input gets focus.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("testEmailLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(checkSmtp())) {
          return;
        }
        // The dialog widget and the input widget are looked up inside the child component by the
        // parameter-string names "recepientAddressDlg" and "testAccount", not inside this
        // component.
        Widget.addCommandResponseSafe(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("recepientAddressDlg")), HtmlDialog.setVisible(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("recepientAddressDlg")).getWidgetId(), true));
        Widget.addCommandResponseSafe(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("testAccount")), HtmlTextComponent.focus(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("testAccount")).getWidgetId()));
      }
    }));
    // Jabber counterpart of the test-email link. checkJabber must pass before the "testJabberDlg"
    // dialog is shown and its account input is focused.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("testJabberLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(checkJabber())) {
          return;
        }
        Widget.addCommandResponseSafe(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("recepientAddressDlg")), HtmlDialog.setVisible(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("recepientAddressDlg")).getWidgetId(), true));
        Widget.addCommandResponseSafe(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("testAccount")), HtmlTextComponent.focus(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("testAccount")).getWidgetId()));
      }
    }));
    // The time zone combobox fires "Load" to ask for its options, sending "prefix" and "skip"
    // event parameters. The handler answers with the script built by gettimeZoneSelectorData,
    // which the client evaluates to fill the list.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("timeZoneSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = gettimeZoneSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Same load protocol for the mail protocol combobox. Its options come from
    // getmailProtocolData.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("mailProtocol").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getmailProtocolData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Client-invoked method call. The recipient arrives in the "__param__email" event parameter
    // and is passed unchanged to sendTestEmail.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_sendTestEmail")) {
      public void handle() {
        sendTestEmail(ControllerOperations.getEventParameter("__param__email", String.class));
      }
    });
    // Client-invoked method call carrying "__param__jabberAccountName" for sendTestJabber.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_sendTestJabber")) {
      public void handle() {
        sendTestJabber(ControllerOperations.getEventParameter("__param__jabberAccountName", String.class));
      }
    });
  }

  /**
   * Installs a LongTransactionExecutor as this.executor. Each transaction-wrapped method below
   * compares the thread's session with executor.getSession() to decide whether to join that
   * session or open its own through prolog and start.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  /**
   * Runs when the page is entered and sets up everything the renderer and handlers read. The order
   * is: default the "inline" parameter, ensure backup defaults, load nc and amd, derive the cached
   * fields, create submitLogo and fetch the monitor. checkGuest is called here, so it relies on
   * the executor already being set.
   */
  protected void onEnter() {
    // save unboxes getTemplateParameters().get("inline") as a Boolean. Without this default, a
    // missing parameter would throw a NullPointerException at the end of a successful save.
    if (getTemplateParameters().get("inline") == null) {
      getTemplateParameters().put("inline", false);
    }
    ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("databaseBackupConfig"), "DatabaseBackupConfig")).checkDefaults((Entity) ServiceLocator.getBean("databaseBackupConfig"));
    // Both entities are re-fetched from the service locator on every entry. Populators and
    // handlers reach them through the nc and amd fields rather than by new lookups.
    nc = ((Entity) ServiceLocator.getBean("notificationsConfig"));
    amd = ((Entity) ServiceLocator.getBean("applicationMetaData"));
    // Initial base URL for the input. It may be null or empty on a fresh install, which triggers
    // the client-side URL guess in renderTemplate.
    baseUrl = (String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null);
    // checkGuest runs inside an executor transaction and reports whether a guest user exists and
    // is not banned.
    guestEnabled = checkGuest();
    // The value is inverted here and inverted again in save. Unboxing assumes amd always has a
    // value for "disableNewUsersRegistration".
    newUserRegistrationEnabled = !(Boolean) PrimitiveAssociationSemantics.get(amd, "disableNewUsersRegistration", Boolean.class, null);
    // Restricted mode is read from the ApplicationMetaDataAux bean, while save writes it through
    // ApplicationMetaDataImpl on amd.
    ApplicationMetaDataAux metadata = ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux"));
    isRestrictedMode = metadata.isRestrictedMode();
    // replaces the current logo, removing the previous one if any
    submitLogo = new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity file) {
        // When amd already has a logo, the old logo entity is removed with EntityOperations.remove
        // before the association is pointed at the new file. Passing null therefore removes the
        // logo and leaves the association empty.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(amd, "logo"), null))) {
          EntityOperations.remove(AssociationSemantics.getToOne(amd, "logo"));
        }
        DirectedAssociationSemantics.setToOne(amd, "logo", file);
      }
    };
    // The bean is stored here for the send methods. Other code reads the same bean again through
    // ServiceLocator.
    monitor = ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor"));
  }

  /**
   * Discards uncommitted entity edits and rebuilds the runtime configuration from stored values,
   * so leaving the page without saving has no lasting effect. The finally block makes
   * super.onDestroy run even if the abort or initConfiguration throws.
   */
  protected void onDestroy() {
    try {
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      ConfigurationUtil.initConfiguration();
    } finally {
      super.onDestroy();
    }
  }


  /**
   * Writes the whole page into builderContext. The structure is an outer setupPanel div, then a
   * centralArea panel with the license and update-status children and the System, Visual, Root
   * password, Users, E-Mail and Jabber fieldsets. A south panel at the end holds the Save and
   * Revert buttons and the two recipient dialogs. Several sections depend on amd's
   * "setupComplete", on the license flags, or on nc's enable switches. Indentation calls must stay
   * balanced so the nested divs close correctly.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" request parameter, with the full labeled input name of
    // "setupPanel" as the default. The same id is registered as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setupPanel"));
    setRefreshElementId(id);
    // tryRenderHidden may render the component in a hidden form under this id. When it returns
    // true, nothing else is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The "cn" attribute carries this element's ref path, which handlers and refreshes use to find
    // widgets. addTemplateParamAttributes adds the template parameters as attributes.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setupPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setupPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // centralArea is the element whose state the client-side FormChangesTracker captures and
    // rebinds. Save, Revert and the script at the end of this method all refer to it by this name.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("centralArea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("centralArea"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Child pattern repeated for every embedded template. Build a fresh parameter map, reuse the
    // previous child of the same name from builderContext when one exists (only replacing its
    // parameters), otherwise create one. Then set its ref name, register it with the current
    // component and build it. Reusing the child keeps its state across refreshes.
    Map<String, Object> licenseTemplateParameters = new StringHashMap();
    licenseTemplateParameters.put("amd", amd);
    TemplateComponent licenseParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent licenseTemplateComponent;
    if (licenseParent != null) {
      String templateName = "license";
      // getOldChildTemplateComponent returns the "license" child from the previous render, if
      // there was one, so its entered text survives a refresh.
      licenseTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (licenseTemplateComponent == null) {
        licenseTemplateComponent = new LicenseContent_HtmlTemplateComponent(licenseParent, templateName, licenseTemplateParameters);
      } else {
        licenseTemplateComponent.setTemplateParameters(licenseTemplateParameters);
      }
    } else {
      // With no current component the child has no parent. It is created bare and given its
      // parameters afterwards.
      licenseTemplateComponent = new LicenseContent_HtmlTemplateComponent();
      licenseTemplateComponent.setTemplateParameters(licenseTemplateParameters);
    }
    licenseTemplateComponent.setRefName("license");
    TemplateComponent licenseOwner = builderContext.getCurrentTemplateComponent();
    if (licenseOwner != null) {
      // Registering the child under its template name is what lets the Revert handler and save
      // find it later through getChildrenTemplateComponents(this).get("license").
      licenseOwner.addChildTemplateComponent(licenseTemplateComponent.getTemplateName(), licenseTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(licenseTemplateComponent, builderContext);
    // Update-status child. Like the license child it receives amd under the key "amd".
    Map<String, Object> updateStatusTemplateParameters = new StringHashMap();
    updateStatusTemplateParameters.put("amd", amd);
    TemplateComponent updateStatusParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent updateStatusTemplateComponent;
    if (updateStatusParent != null) {
      String templateName = "updateStatus";
      updateStatusTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (updateStatusTemplateComponent == null) {
        updateStatusTemplateComponent = new UpdateStatus_HtmlTemplateComponent(updateStatusParent, templateName, updateStatusTemplateParameters);
      } else {
        updateStatusTemplateComponent.setTemplateParameters(updateStatusTemplateParameters);
      }
    } else {
      updateStatusTemplateComponent = new UpdateStatus_HtmlTemplateComponent();
      updateStatusTemplateComponent.setTemplateParameters(updateStatusTemplateParameters);
    }
    updateStatusTemplateComponent.setRefName("updateStatus");
    TemplateComponent updateStatusOwner = builderContext.getCurrentTemplateComponent();
    if (updateStatusOwner != null) {
      updateStatusOwner.addChildTemplateComponent(updateStatusTemplateComponent.getTemplateName(), updateStatusTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(updateStatusTemplateComponent, builderContext);
    builderContext.appendIndent();
    // System fieldset. Base URL is always shown and is marked required.
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">System</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("baseUrlLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrlLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's "for" targets the input id, taken from the "id" request parameter or the baseUrl
    // input's full labeled name, so the label stays linked to the input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl")));
    builderContext.append("\">Base URL</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the labeled input name passed through getParameterStringWithPost. The
    // populator later reads the submitted value under this same name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("baseUrl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" style=\"width: 500px\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue receives the bound value (the current baseUrl field) together with this
    // input's request parameter. The string it returns is HTML-escaped and shown. When a value is
    // submitted, the populator copies it into the baseUrl field only; nc changes later, in
    // saveBaseUrl.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(baseUrl, new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = _bv;
            SetupContent_HtmlTemplateComponent.this.baseUrl = __bv.getParameterValue(String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Enter application installation URL. It will be used for links in e-mails. <a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetBaseURL"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetBaseURL"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Guess URL</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Restricted mode can be edited only after setup is complete. The unboxing cast assumes amd
    // always has a "setupComplete" value.
    if ((Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestrictedModeLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedModeLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode")));
      builderContext.append("\">Restricted Mode</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestrictedMode"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The checkbox is rendered checked when the registered value converts to true through
      // InputUtil.toBoolean. The populator resolves the component through
      // builderContext.getCurrentTemplateComponent() and writes the flag into that component's
      // isRestrictedMode field.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Boolean.valueOf(((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRestrictedMode), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRestrictedMode = __bv.getParameterValue(boolean.class).booleanValue();
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"), true, new Object[0]), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Check to get less features, but better performance (tracking of viewed issues and new comments is disabled)</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    if (!(Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null) && StringUtils.isEmpty(baseUrl)) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the "__JAVASCRIPT_CONTENT__" block instead of the markup stream,
      // which ends at endContentBlock.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var location = window.location.href;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "baseUrl"))));
      builderContext.append("\", []).value = location.substring(0, location.lastIndexOf(\"/\"));");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    // The Visual fieldset (logo, default time zone, export limit) is rendered only after setup is
    // complete.
    if ((Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h5 class=\"jt-fieldset-title\">Visual</h5>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The logo preview appears only when the license does not forbid changing the logo.
      // doBuildComponentTree uses the same setupComplete and license condition, so the component
      // tree and the rendered page agree on whether "lp" exists.
      if (!CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN)) {
        builderContext.appendIndent();
        Map<String, Object> logoPreviewTemplateParameters = new StringHashMap();
        // The preview receives submitLogo as "onLogoSubmit" and amd as "amd". Replacing the logo
        // therefore goes through the callback created in onEnter.
        logoPreviewTemplateParameters.put("onLogoSubmit", submitLogo);
        logoPreviewTemplateParameters.put("amd", amd);
        TemplateComponent logoPreviewParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent logoPreviewTemplateComponent;
        if (logoPreviewParent != null) {
          String templateName = "lp";
          logoPreviewTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (logoPreviewTemplateComponent == null) {
            logoPreviewTemplateComponent = new LogoPreview_HtmlTemplateComponent(logoPreviewParent, templateName, logoPreviewTemplateParameters);
          } else {
            logoPreviewTemplateComponent.setTemplateParameters(logoPreviewTemplateParameters);
          }
        } else {
          logoPreviewTemplateComponent = new LogoPreview_HtmlTemplateComponent();
          logoPreviewTemplateComponent.setTemplateParameters(logoPreviewTemplateParameters);
        }
        logoPreviewTemplateComponent.setRefName("lp");
        TemplateComponent logoPreviewOwner = builderContext.getCurrentTemplateComponent();
        if (logoPreviewOwner != null) {
          logoPreviewOwner.addChildTemplateComponent(logoPreviewTemplateComponent.getTemplateName(), logoPreviewTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(logoPreviewTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timeZoneSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector")));
      builderContext.append("\">Default timezone</label>");
      builderContext.appendNewLine();
      // Time zone value bound straight to amd's "defaultTimeZoneId". Besides setting the property,
      // the populator adds an EntityFieldHandler for that entity id and field to the bound value.
      // The returned string is the raw time zone id, or null when none is stored.
      String value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(amd, "defaultTimeZoneId", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.amd, "defaultTimeZoneId", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.amd.getId(), "defaultTimeZoneId"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timeZoneSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector"))));
      builderContext.append("\"");
      // The combobox div keeps the raw id in "_valueId", and the inner input shows the readable
      // text. The client-side combobox uses both.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null value marks the input with the "empty" class.
      if (value == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // With no stored id, the default time zone id from SuitableTimeZones is shown. Otherwise the
      // stored id is converted with toHumanReadableString. The raw id still goes into valueId.
      builderContext.append(HtmlStringUtil.html(value == null ? SuitableTimeZones.getDefaultTimeZondeId() : new _FunctionTypes._return_P1_E0<String, String>() {

        @Override
        public String invoke(String s) {
          return SuitableTimeZones.toHumanReadableString(s);
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Default time presentation timezone</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxExportIssuesLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssuesLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues")));
      builderContext.append("\">Max Issues to Export</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxExportIssues"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Export limit bound directly to amd's "maxExportItems". The populator reads the submitted
      // value as an int and registers an EntityFieldHandler for the field, in the same way as the
      // time zone binding.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get(((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).amd, "maxExportItems", Integer.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Integer> __bv = _bv;
              PrimitiveAssociationSemantics.set(((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).amd, "maxExportItems", __bv.getParameterValue(int.class), Integer.class);
              __bv.addFieldBinding(EntityFieldHandler.create(((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).amd.getId(), "maxExportItems"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Max amount of items in reports &quot;Issues in CSV&quot;, &quot;Issues in HTML&quot; and in Print Issues</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</fieldset>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The root password section appears only when isRootPasswordRequired returns true. That method
    // runs its check inside an executor transaction.
    if (((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRootPasswordRequired()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h5 class=\"jt-fieldset-title\">Root password</h5>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("This password will be used for the default user account ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<b>root</b>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword")));
      builderContext.append("\">Set root password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // Both password inputs pass the registered value through ParameterUtil.wrapPasswordValue
      // before HTML escaping. Their populators write only to the in-memory newPassword and
      // newPasswordConfirmed fields.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(newPassword, new ValuePopulator() {

                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  SetupContent_HtmlTemplateComponent.this.newPassword = __bv.getParameterValue(String.class);
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"), true, new Object[0]), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmRootPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword")));
      builderContext.append("\">Confirm root password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmRootPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(newPasswordConfirmed, new ValuePopulator() {

                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  SetupContent_HtmlTemplateComponent.this.newPasswordConfirmed = __bv.getParameterValue(String.class);
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"), true, new Object[0]), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</fieldset>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The Users fieldset holds the registration and guest checkboxes. Both are bound to fields of
    // this component rather than to entities.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Users</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRegistrationLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistrationLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration")));
    builderContext.append("\">User Registration</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRegistration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The registration checkbox starts from newUserRegistrationEnabled. A submitted value goes
    // back into that field, and save stores its negation on amd.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Boolean.valueOf(newUserRegistrationEnabled), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            SetupContent_HtmlTemplateComponent.this.newUserRegistrationEnabled = __bv.getParameterValue(boolean.class).booleanValue();
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Enable user registration via registration page</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(">Guest account</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableGuest"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The guest checkbox is bound to guestEnabled for display. save reads the posted "enableGuest"
    // value directly through ControllerOperations.getLabeledInputValue and does not use the field.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Boolean.valueOf(guestEnabled), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            SetupContent_HtmlTemplateComponent.this.guestEnabled = __bv.getParameterValue(boolean.class).booleanValue();
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Check to allow anonymous access. By default, guest user has read-only permissions.");
    builderContext.appendNewLine();
    // The link to manage guest permissions appears only after setup is complete and while
    // guestEnabled is true. It points to the EditUser template with the query parameter
    // login=guest, converted through the typeConvertManager bean.
    if ((Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null) && guestEnabled) {
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", "guest", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Manage guest permissions.</a>");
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
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("E-Mail");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableSmtp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The SMTP on/off checkbox sits inside the section title and is bound directly to nc's
    // "enableSmtp". Its click handler refreshes the page so the section below switches between the
    // fields and the info note.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "enableSmtp", __bv.getParameterValue(boolean.class), Boolean.class);
            __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "enableSmtp"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The SMTP fields are rendered only while nc's enableSmtp is true. Otherwise a note about the
    // disabled mail features appears. Host, port and sender are marked required, which matches the
    // checks in checkSmtp.
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpHostLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHostLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost")));
      builderContext.append("\">SMTP host</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpHost"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Every SMTP input follows the same binding: display the entity property and let the
      // populator set it on nc and register an EntityFieldHandler for it.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpHost", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpHost"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPortLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPortLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort")));
      builderContext.append("\">SMTP port</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPort"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Integer> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpPort", __bv.getParameterValue(int.class), Integer.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpPort"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailProtocolLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocolLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol")));
      builderContext.append("\">Mail protocol</label>");
      builderContext.appendNewLine();
      // The mail protocol combobox is bound to the nc "mailProtocol" to-one link, so the bound
      // value is an Entity rather than a string. Its options come from getmailProtocolData.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(nc, "mailProtocol"), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> __bv = _bv;
            DirectedAssociationSemantics.setToOne(SetupContent_HtmlTemplateComponent.this.nc, "mailProtocol", __bv.getParameterValue(Entity.class));
            __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "mailProtocol"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailProtocol"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // A null protocol shows an empty string. Otherwise the entity's "name" is shown, with "smtp"
      // as the fallback the property getter is given; getmailProtocolData uses the same renderer.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {

        @Override
        public String invoke(Entity p) {
          return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "smtp");
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpLoginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLoginLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin")));
      builderContext.append("\">SMTP login</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpLogin"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpLogin", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpLogin"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword")));
      builderContext.append("\">SMTP password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "smtpPassword", String.class, null), new ValuePopulator() {

                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpPassword", __bv.getParameterValue(String.class), String.class);
                  __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpPassword"));
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"), true, new Object[0]), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFromLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFromLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom")));
      builderContext.append("\">Server &#39;from&#39; email</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFrom"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpFrom", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpFrom"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Email address users will see in notifications &quot;from&quot; field</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testEmail"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testEmail"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-fieldset-descr\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // While the monitor reports a mail test in progress, plain text and a 12×12 loader image
      // replace the "Send test email" link. The flag is set in sendTestEmail and cleared in its
      // send callbacks, each of which triggers another refresh.
      if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isMailTestInProgress()) {
        builderContext.appendIndent();
        builderContext.append("Send test email");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
        builderContext.append("\"");
        builderContext.append(" width=\"");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Sending"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Test email is sending"));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testEmailLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testEmailLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Send test email</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Users won&#39;t be able to receive password restore tokens if e-mail settings are not properly set.");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Other mail-related functionality will be disabled as well.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Jabber Notifications ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabber"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"))));
    builderContext.append("\"");
    // The Jabber checkbox binds to nc's "enableJabber" in the same way as the SMTP switch. It
    // carries the extra "inline" CSS class.
    builderContext.append(" class=\"jt-input inline\"");
    builderContext.append(" type=\"checkbox\"");
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "enableJabber", __bv.getParameterValue(boolean.class), Boolean.class);
            __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "enableJabber"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The Jabber fields are rendered only while enableJabber is true, and all four are marked
    // required, matching the four checks in checkJabber. No note is shown when Jabber is off.
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServerLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServerLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer")));
      builderContext.append("\">Jabber server</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServer"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "jabberServer", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "jabberServer"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPortLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPortLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort")));
      builderContext.append("\">Jabber server port</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPort"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Integer> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "jabberPort", __bv.getParameterValue(int.class), Integer.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "jabberPort"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLoginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLoginLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin")));
      builderContext.append("\">Jabber username</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLogin"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "jabberLogin", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "jabberLogin"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword")));
      builderContext.append("\">Jabber password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null), new ValuePopulator() {

                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "jabberPassword", __bv.getParameterValue(String.class), String.class);
                  __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "jabberPassword"));
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"), true, new Object[0]), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJabber"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJabber"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-fieldset-descr\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The spinner replaces the "Send test jabber message" link while a Jabber test is in
      // progress, using the monitor's Jabber flag.
      if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isJabberTestInProgress()) {
        builderContext.appendIndent();
        builderContext.append("Send test jabber message");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
        builderContext.append("\"");
        builderContext.append(" width=\"");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Sending"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Test jabber message is sending"));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJabberLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJabberLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Send test jabber message</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // After the central area is rendered, a script rebinds the FormChangesTracker to it, so the
    // tracker follows the freshly rendered inputs after every render or refresh.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("FormChangesTracker.getInstance().rebind(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "centralArea"))));
    builderContext.append("\", []));");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // South panel with Save and Revert. Their refs "saveButton" and "cancelButton" match the
    // handlers in initEventHandlers.
    builderContext.append("<div class=\"jt-bl-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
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
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Revert</button>");
    builderContext.appendNewLine();
    // The test-email dialog opens with the monitor's last test address as "initValue". After one
    // test, the previous recipient is offered again.
    Map<String, Object> testEmailTemplateParameters = new StringHashMap();
    testEmailTemplateParameters.put("title", "Test email");
    testEmailTemplateParameters.put("description", "Email address of test message recepient");
    testEmailTemplateParameters.put("initValue", ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).getTestMail());
    TemplateComponent testEmailParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent testEmailTemplateComponent;
    if (testEmailParent != null) {
      String templateName = "testEmailDlg";
      testEmailTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (testEmailTemplateComponent == null) {
        testEmailTemplateComponent = new RecepientDialog_HtmlTemplateComponent(testEmailParent, templateName, testEmailTemplateParameters);
      } else {
        testEmailTemplateComponent.setTemplateParameters(testEmailTemplateParameters);
      }
    } else {
      testEmailTemplateComponent = new RecepientDialog_HtmlTemplateComponent();
      testEmailTemplateComponent.setTemplateParameters(testEmailTemplateParameters);
    }
    testEmailTemplateComponent.setRefName("testEmailDlg");
    TemplateComponent testEmailOwner = builderContext.getCurrentTemplateComponent();
    if (testEmailOwner != null) {
      testEmailOwner.addChildTemplateComponent(testEmailTemplateComponent.getTemplateName(), testEmailTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(testEmailTemplateComponent, builderContext);
    // The Jabber dialog is built in the same way and prefilled with the monitor's last test
    // account.
    Map<String, Object> testJabberTemplateParameters = new StringHashMap();
    testJabberTemplateParameters.put("title", "Test jabber");
    testJabberTemplateParameters.put("description", "Jabber account of test message recepient");
    testJabberTemplateParameters.put("initValue", ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).getTestJabberAccount());
    TemplateComponent testJabberParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent testJabberTemplateComponent;
    if (testJabberParent != null) {
      String templateName = "testJabberDlg";
      testJabberTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (testJabberTemplateComponent == null) {
        testJabberTemplateComponent = new RecepientDialog_HtmlTemplateComponent(testJabberParent, templateName, testJabberTemplateParameters);
      } else {
        testJabberTemplateComponent.setTemplateParameters(testJabberTemplateParameters);
      }
    } else {
      testJabberTemplateComponent = new RecepientDialog_HtmlTemplateComponent();
      testJabberTemplateComponent.setTemplateParameters(testJabberTemplateParameters);
    }
    testJabberTemplateComponent.setRefName("testJabberDlg");
    TemplateComponent testJabberOwner = builderContext.getCurrentTemplateComponent();
    if (testJabberOwner != null) {
      testJabberOwner.addChildTemplateComponent(testJabberTemplateComponent.getTemplateName(), testJabberTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(testJabberTemplateComponent, builderContext);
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
  }

  /**
   * Validates the two root password inputs and reports the result by highlighting fields on the
   * client. The checks run in order: password present, confirmation present, both equal. Each
   * passed check clears that field's highlight, and the first failure stops the method. For
   * example, "abc" with an empty confirmation unhighlights rootPassword, highlights
   * confirmRootPassword with "Required" and returns false.
   */
  private boolean checkRootPassword() {
    // If the thread already holds the executor's own session, the method joins it. Otherwise it
    // opens a session with prolog and start and closes it with epilog in finally. Calls made from
    // save or from other wrapped methods therefore share one session instead of nesting.
    TransientStoreSession session = executor.getThreadSession();
    boolean oldSession = session != null && session == executor.getSession();
    if (!oldSession) {
      session = executor.prolog();
    }
    try {
      if (!oldSession) {
        executor.start();
      }
      if (StringUtils.isEmpty(newPassword)) {
        // Each message is sent as an evaluated script of the form cr.findGlobal("<id>",
        // []).highlight(...) or .unHighlight(). The widget id is escaped with stringLiteral.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "rootPassword"))));
            ctx.append("\", []).highlight(\"Required\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext ctx) {
          ctx.appendIndent();
          ctx.appendIndent();
          ctx.append("cr.findGlobal(\"");
          ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "rootPassword"))));
          ctx.append("\", []).unHighlight();");
          ctx.appendNewLine();
          ctx.appendNewLine();
        }
      }, false, this)));
      if (StringUtils.isEmpty(newPasswordConfirmed)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "confirmRootPassword"))));
            ctx.append("\", []).highlight(\"Required\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext ctx) {
          ctx.appendIndent();
          ctx.appendIndent();
          ctx.append("cr.findGlobal(\"");
          ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "confirmRootPassword"))));
          ctx.append("\", []).unHighlight();");
          ctx.appendNewLine();
          ctx.appendNewLine();
        }
      }, false, this)));
      // Uses the null-aware inequality helper below. Two null values count as equal, although the
      // empty checks above already reject null before this point.
      if (neq_qy8bwa_a0d0e0a0g(newPassword, newPasswordConfirmed)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "confirmRootPassword"))));
            ctx.append("\", []).highlight(\"Please confirm password carefully\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      return true;
    } catch (Throwable t) {
      // When the method opened the session itself, the executor handles the failure and a
      // DoNothingException ends the request. When it joined an outer session, the error is
      // rethrown, wrapped in a RuntimeException if it was checked, so the outer method decides.
      if (!oldSession) {
        executor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      // The epilog runs only for a session this method opened itself, so a joined outer session
      // stays open for its owner.
      if (!oldSession) {
        executor.epilog(session);
      }
    }
  }

  private boolean saveBaseUrl() {
    TransientStoreSession session = executor.getThreadSession();
    boolean oldSession = session != null && session == executor.getSession();
    if (!oldSession) {
      session = executor.prolog();
    }
    try {
      if (!oldSession) {
        executor.start();
      }
      if (StringUtils.isEmpty(baseUrl)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "baseUrl"))));
            ctx.append("\", []).highlight(\"Required\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      if (baseUrl.endsWith("/") || baseUrl.endsWith("\\")) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext ctx) {
            ctx.appendIndent();
            ctx.appendIndent();
            ctx.append("cr.findGlobal(\"");
            ctx.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(ctx.getCurrentTemplateComponent(), "baseUrl"))));
            ctx.append("\", []).highlight(\"Base URL can\'t end with a slash\");");
            ctx.appendNewLine();
            ctx.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      // The store goes through a fresh ServiceLocator lookup of "notificationsConfig" instead of
      // the nc field.
      PrimitiveAssociationSemantics.set((Entity)ServiceLocator.getBean("notificationsConfig"), "baseUrl", baseUrl, String.class);
      return true;
    } catch (Throwable t) {
      if (!oldSession) {
        executor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      if (!oldSession) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Rebuilds the child tree without emitting HTML. It uses the same names, parameters and
   * conditions as renderTemplate, and reuses previous children of the same name, so handlers find
   * the same children whether or not the page was rendered.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("amd", amd);
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "license";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LicenseContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new LicenseContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("amd", amd);
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "updateStatus";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UpdateStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UpdateStatus_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // The logo preview child exists only when setup is complete and the license allows logo
    // changes, the same condition that renderTemplate checks.
    if ((Boolean)PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null) && !(CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN))) {
      childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("onLogoSubmit", submitLogo);
      childTemplateParameters.put("amd", amd);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "lp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new LogoPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new LogoPreview_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // The dialog parameters are copied from renderTemplate, including the monitor's last recipient
    // as "initValue".
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("title", "Test email");
    childTemplateParameters.put("description", "Email address of test message recepient");
    childTemplateParameters.put("initValue", ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).getTestMail());
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "testEmailDlg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new RecepientDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new RecepientDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("title", "Test jabber");
    childTemplateParameters.put("description", "Jabber account of test message recepient");
    childTemplateParameters.put("initValue", ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).getTestJabberAccount());
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "testJabberDlg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new RecepientDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new RecepientDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }


  /**
   * Runs every check before writing anything final and returns at the first failure, which leaves
   * the page open with highlights. The checks are: license acceptance (first setup only), root
   * password (when required), license, SMTP, Jabber and base URL. After they pass, the settings
   * are committed in three steps, users are set up, setup is marked complete and the page is
   * either refreshed or redirected.
   */
  private void save() {
    // run inside the executor's transaction unless the current thread already holds its session
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // On a first setup the license child must report acceptance before anything else runs.
      if (!(Boolean) PrimitiveAssociationSemantics.get(this.amd, "setupComplete", Boolean.class, null)) {
        LicenseContent_HtmlTemplateComponent licensePane = (LicenseContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("license");
        // license acceptance is only checked before setup is complete
        if (!licensePane.checkLicenseAcception()) return;
      }
      // Computed once here. The second call at the root password step returns the same value,
      // because "setupComplete" is set only near the end of this method.
      final boolean newInstall = isRootPasswordRequired();
      if (newInstall)
        if (!checkRootPassword()) return;
      // The license child is fetched again by the name "license". checkLicense(true) can stop the
      // save, and saveChanges later writes its content.
      LicenseContent_HtmlTemplateComponent licensePane = (LicenseContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("license");
      if (!licensePane.checkLicense(true)) return;
      // This order decides which problem the user sees first. Because each check returns early,
      // only the first failing group is highlighted on a given click.
      if (!checkSmtp()) return;
      if (!checkJabber()) return;
      if (!saveBaseUrl()) return;
      licensePane.saveChanges();
      // setup restricted mode
      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(this.amd, "ApplicationMetaData")).setRestrictedMode(this.isRestrictedMode, this.amd);
      // Stored inverted. A checked registration box stores disableNewUsersRegistration = false.
      PrimitiveAssociationSemantics.set(this.amd, "disableNewUsersRegistration", !this.newUserRegistrationEnabled, Boolean.class);
      // The first commit makes the validated settings durable before initConfiguration reads them.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // reinitialize configuration with the saved settings
      ConfigurationUtil.initConfiguration();
      // A second commit keeps whatever initConfiguration changed in the session before users are
      // touched.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The guest choice is taken from the submitted "enableGuest" input of this request, not from
      // the guestEnabled field.
      boolean enableGuest = ControllerOperations.<Boolean>getLabeledInputValue(this.getWidget(ParameterUtil.<String>getParameterString("enableGuest")).getWidgetId(), Boolean.class);
      // On a first setup, the user service is initialised with the guest choice. If the guest
      // would be banned but the license forbids that, the service is initialised with guest
      // enabled and an info message explains why. A root user is then created if it does not exist
      // yet.
      if (!(Boolean) PrimitiveAssociationSemantics.get(this.amd, "setupComplete", Boolean.class, null)) {
        // Example: the box is unchecked (enableGuest false) and the license sets
        // BAN_GUEST_FORBIDDEN, so init(true) runs and the guest stays enabled.
        if (!enableGuest && CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
          ((UserService) ServiceLocator.<Object>getBean("userService")).init(true);
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Guest can't be banned due to license restrictions."));
        } else
          ((UserService) ServiceLocator.<Object>getBean("userService")).init(enableGuest);
        // The root password is the typed one when a password was required. Otherwise
        // PasswordGenerator.generate() provides a value, so root never has an empty password.
        // setHashed stores a hash rather than the text.
        Entity root = ((UserService) ServiceLocator.<Object>getBean("userService")).createRootIfNotExists();
        PrimitiveAssociationSemantics.setHashed(root, "password", isRootPasswordRequired() ? newPassword : PasswordGenerator.generate());
      } else {
        ((UserService) ServiceLocator.<Object>getBean("userService")).createGuestIfNotExists(!enableGuest);
        ((UserService) ServiceLocator.<Object>getBean("userService")).setGuestBanned(!enableGuest);
      }
      // When the license forbids logo changes, the logo is reset through submitLogo with null.
      if (CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN))
        this.submitLogo.invoke(null);
      // Setup is marked complete only after all the steps above succeed, and the third commit
      // makes it durable. Later renders then show the Visual section and hide the root password
      // section.
      PrimitiveAssociationSemantics.set(this.amd, "setupComplete", true, Boolean.class);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Relies on the "inline" default from onEnter. Inline use shows "Settings updated." and
      // refreshes in place. Otherwise the page redirects to the Projects template, and first logs
      // in root again when the current resident is root.
      if ((Boolean) this.getTemplateParameters().get("inline")) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "Settings updated."));
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      } else {
        if (EntityOperations.equals(CurrentUserResidence.getResident(), ((UserService) ServiceLocator.<Object>getBean("userService")).getRoot()))
          ((SecurityNavigator) ServiceLocator.<Object>getBean("securityNavigator")).login(((UserService) ServiceLocator.<Object>getBean("userService")).getRoot(), true);
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Projects", "")));
      }
    } catch (Throwable ex) {
      // Same error routing as in the other wrapped methods. Because nothing here catches a failure
      // between the intermediate commits, steps committed before the failure stay committed.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true only when setup is incomplete and either the instance is not hosted or there is
   * no JBA user name. Hosted with the name "x" gives false; hosted without a name gives true; not
   * hosted gives true. A completed setup always gives false.
   */
  public boolean isRootPasswordRequired() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Unboxes "setupComplete", then checks the hosting flag and the user name from
      // JbaAppLifecycleListenerImpl.
      return !(Boolean) PrimitiveAssociationSemantics.get(this.amd, "setupComplete", Boolean.class, null) &&
          (!ConfigurationUtil.isYoutrackHosted() ||
              !StringUtils.isNotEmpty(JbaAppLifecycleListenerImpl.getJBAUserName()));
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Checks whether the current resident holds the ADMIN_APP permission, using
   * UserImpl.hasPermission inside an executor transaction. It guards the save button handler.
   */
  private boolean isPermitted() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * While SMTP is enabled, requires a non-empty host, a port above zero and a non-empty sender
   * address, in that order. The first missing value is highlighted "Required" and false is
   * returned. Login and password are optional. For example, port 0 highlights smtpPort, and a
   * disabled SMTP section always returns true.
   */
  public boolean checkSmtp() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if ((Boolean) PrimitiveAssociationSemantics.get(this.nc, "enableSmtp", Boolean.class, null)) {
        if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(this.nc, "smtpHost", String.class, null))) {
          Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("smtpHost")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.<String>getParameterString("smtpHost")).getWidgetId(), "Required"));
          return false;
        }
        // The port is unboxed before the comparison, so the check assumes nc has a stored port.
        if (((Integer) PrimitiveAssociationSemantics.get(this.nc, "smtpPort", Integer.class, null)) <= 0) {
          Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("smtpPort")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.<String>getParameterString("smtpPort")).getWidgetId(), "Required"));
          return false;
        }
        if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(this.nc, "smtpFrom", String.class, null))) {
          Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("smtpFrom")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.<String>getParameterString("smtpFrom")).getWidgetId(), "Required"));
          return false;
        }
      }
      return true;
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  /**
   * Same pattern as checkSmtp with four required values: server, port above zero, login and
   * password. When Jabber is disabled, the method returns true without looking at them.
   */
  public boolean checkJabber() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if ((Boolean) PrimitiveAssociationSemantics.get(this.nc, "enableJabber", Boolean.class, null)) {
        if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(this.nc, "jabberServer", String.class, null))) {
          Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("jabberServer")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.<String>getParameterString("jabberServer")).getWidgetId(), "Required"));
          return false;
        }
        if (((Integer) PrimitiveAssociationSemantics.get(this.nc, "jabberPort", Integer.class, null)) <= 0) {
          Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("jabberPort")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.<String>getParameterString("jabberPort")).getWidgetId(), "Required"));
          return false;
        }
        if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(this.nc, "jabberLogin", String.class, null))) {
          Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("jabberLogin")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.<String>getParameterString("jabberLogin")).getWidgetId(), "Required"));
          return false;
        }
        if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(this.nc, "jabberPassword", String.class, null))) {
          Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("jabberPassword")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.<String>getParameterString("jabberPassword")).getWidgetId(), "Required"));
          return false;
        }
      }
      return true;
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true only when the user service finds a guest user and that user is not banned. A
   * missing guest gives false, so a fresh install starts with the guest box unchecked.
   */
  private boolean checkGuest() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Entity checkedGuest = ((UserService) ServiceLocator.<Object>getBean("userService")).checkGuest();
      boolean res = false;
      if (!EntityOperations.equals(checkedGuest, null)) {
        res = !((UserImpl) DnqUtils.getPersistentClassInstance(checkedGuest, "User")).isBanned(checkedGuest);
      }
      return res;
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Re-initialises the configuration, records the recipient, switches the mail test flag on and
   * refreshes so the spinner appears. It then builds and sends a test message whose result arrives
   * through the adapter callbacks. Each callback switches the flag off, shows a success or error
   * message and refreshes again.
   */
  private void sendTestEmail(final String email) {
    final ITransactionExecutor __executor__ = executor;
    final TransientStoreSession __threadSession__ = __executor__.getThreadSession();
    final boolean __needNewSession__ = (__threadSession__ == null || __threadSession__ != __executor__.getSession());
    TransientStoreSession __session__ = __threadSession__;
    if (__needNewSession__) {
      __session__ = __executor__.prolog();
    }
    try {
      if (__needNewSession__) {
        __executor__.start();
      }

      // invoke body
      ConfigurationUtil.initConfiguration();
      monitor.setTestMail(email);
      monitor.mailTestOn();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // The current bean container is captured here because the callbacks may run outside this
      // request's scope. Each callback installs it as the local container before its
      // ServiceLocator lookups and always removes it in finally.
      final BeanContainer beanContainer = WebLocalScope.getContainer();
      final MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
        public void ok(String[] to) {
          super.ok(to);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).mailTestOff();
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(SetupContent_HtmlTemplateComponent.this, "Test email has been sent"));
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }

        }

        public void error(Exception exception) {
          super.error(exception);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).mailTestOff();
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SetupContent_HtmlTemplateComponent.this, "Can't send email to " + email + ". " + exception.getMessage()));
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }

        }
      });
      builder.setService(((MailingService)ServiceLocator.getBean("mailingService")));
      builder.addTo(email, null);
      String body;
      // The body is rendered from the TestMessage template for the current resident. setText
      // receives it with the second argument true.
      body = new TestMessage_HtmlTemplateComponent(new HashMap()).append$User(CurrentUserResidence.getResident()).asString();
      builder.setText(body, true);
      builder.setSubject("Test message from JetBrains YouTrack");
      builder.send();

    } catch (Throwable t) {
      if (__needNewSession__) {
        __executor__.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__needNewSession__) {
        __executor__.epilog(__session__);
      }
    }
  }

  /**
   * Jabber counterpart of sendTestEmail. It uses the Jabber flag and the jabberService bean, and
   * it sets no subject.
   */
  private void sendTestJabber(final String jabberAccountName) {
    final ITransactionExecutor __executor__ = executor;
    final TransientStoreSession __threadSession__ = __executor__.getThreadSession();
    final boolean __needNewSession__ = (__threadSession__ == null || __threadSession__ != __executor__.getSession());
    TransientStoreSession __session__ = __threadSession__;
    if (__needNewSession__) {
      __session__ = __executor__.prolog();
    }
    try {
      if (__needNewSession__) {
        __executor__.start();
      }

      // invoke body
      ConfigurationUtil.initConfiguration();
      monitor.setTestJabberAccount(jabberAccountName);
      monitor.jabberTestOn();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // Captured for the callbacks in the same way as in sendTestEmail, and installed and removed
      // around their bean lookups.
      final BeanContainer beanContainer = WebLocalScope.getContainer();
      final JabberMessageBuilder builder = new JabberMessageBuilder(new JabberSendAdapter() {
        public void ok(String[] to) {
          super.ok(to);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).jabberTestOff();
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(SetupContent_HtmlTemplateComponent.this, "Test jabber message has been sent"));
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }

        }

        public void error(Exception exception) {
          super.error(exception);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).jabberTestOff();
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SetupContent_HtmlTemplateComponent.this, "Can't send jabber message to " + jabberAccountName + ". " + exception.getMessage()));
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }

        }
      });
      builder.setService(((JabberService)ServiceLocator.getBean("jabberService")));
      builder.addTo(jabberAccountName, null);
      String body;
      body = new TestMessage_HtmlTemplateComponent(new HashMap()).append$User(CurrentUserResidence.getResident()).asString();
      builder.setText(body, true);
      builder.send();

    } catch (Throwable t) {
      if (__needNewSession__) {
        __executor__.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__needNewSession__) {
        __executor__.epilog(__session__);
      }
    }
  }

  /**
   * Builds the script that fills the time zone combobox. The options are an optional leading entry
   * for the default zone, with an empty id and empty: true, followed by every zone from
   * SuitableTimeZones. The script ends by calling update(a) on the widget.
   */
  public String gettimeZoneSelectorData(String __id__, Integer __index__) {
    final ITransactionExecutor __executor__ = executor;
    final TransientStoreSession __threadSession__ = __executor__.getThreadSession();
    final boolean __needNewSession__ = (__threadSession__ == null || __threadSession__ != __executor__.getSession());
    TransientStoreSession __session__ = __threadSession__;
    if (__needNewSession__) {
      __session__ = __executor__.prolog();
    }
    try {
      if (__needNewSession__) {
        __executor__.start();
      }

      // invoke body
      Iterable<String> records = SuitableTimeZones.getTimeZones();
      boolean remote = false;
      int step = 20;
      // from is 0 and to is the total count, so the page covers the whole list. With 400 zones,
      // page(0, 400) emits all 400 entries.
      int size = Sequence.fromIterable(records).count();
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.appendIndent();
          _context.append("var a = [");
          boolean first = true;
          // If the default id is non-empty, it becomes the first entry, marked empty with the
          // "empty" style class. The result is of the form {text: "X", id: "", empty: true,
          // styleClass: "empty"}.
          String emptyValue = SuitableTimeZones.getDefaultTimeZondeId();
          if (StringUtils.isNotEmpty(emptyValue)) {
            _context.append("{text: \"");
            _context.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            _context.append("\", id: \"");
            _context.append("\", empty: true, styleClass: \"empty\"");
            _context.append("}");
            first = false;
          }

          _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String s) {
              return SuitableTimeZones.toHumanReadableString(s);
            }
          };
          // The first flag starts false when the default entry was written, so a comma separates
          // it from the first zone and no leading comma appears otherwise.
          for (String item : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!(first)) {
              _context.append(",");
            } else {
              first = false;
            }
            _context.append("{text: \"");
            _context.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(item)));
            _context.append("\", id: \"");
            // The entry text is the human-readable zone string, and the id is the raw id converted
            // by the typeConvertManager bean. Both are escaped with stringLiteral.
            _context.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(item)));
            _context.append("\", empty: false");
            _context.append("}");
          }
          _context.append("]");
          _context.append(";");
          _context.appendNewLine();
          _context.appendIndent();
          _context.append("cr.findGlobal(\"");
          _context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "timeZoneSelector"))));
          _context.append("\", []).update(a)");
          _context.append(";");
          _context.appendNewLine();
          _context.appendNewLine();
        }
      }, false, this);

    } catch (Throwable t) {
      if (__needNewSession__) {
        __executor__.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__needNewSession__) {
        __executor__.epilog(__session__);
      }
    }

  }

  /**
   * Builds the script that fills the mail protocol combobox. It lists every MailSendProtocol
   * entity, showing its "name" with "smtp" as the fallback and using the converted entity as the
   * id. Unlike the time zone list, it has no empty leading entry.
   */
  public String getmailProtocolData(String __id__, Integer __index__) {
    final ITransactionExecutor __executor__ = executor;
    final TransientStoreSession __threadSession__ = __executor__.getThreadSession();
    final boolean __needNewSession__ = (__threadSession__ == null || __threadSession__ != __executor__.getSession());
    TransientStoreSession __session__ = __threadSession__;
    if (__needNewSession__) {
      __session__ = __executor__.prolog();
    }
    try {
      if (__needNewSession__) {
        __executor__.start();
      }

      // invoke body
      Iterable<Entity> records = QueryOperations.queryGetAll("MailSendProtocol");
      boolean remote = false;
      int step = 20;
      // skip(records, 0) followed by take(size) covers the whole query. With 3 protocols, all 3
      // are emitted.
      int size = QueryOperations.getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.appendIndent();
          _context.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity p) {
              return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, "smtp");
            }
          };
          // Entries are joined with commas using the same first-flag scheme. The id comes from
          // typeConvertManager.toString(entity), and the combobox posts it back for the
          // mailProtocol populator.
          for (Entity item : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), (to.value - from.value)))) {
            if (!(first)) {
              _context.append(",");
            } else {
              first = false;
            }
            _context.append("{text: \"");
            _context.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(item)));
            _context.append("\", id: \"");
            _context.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(item)));
            _context.append("\", empty: false");
            _context.append("}");
          }
          _context.append("]");
          _context.append(";");
          _context.appendNewLine();
          _context.appendIndent();
          _context.append("cr.findGlobal(\"");
          _context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "mailProtocol"))));
          _context.append("\", []).update(a)");
          _context.append(";");
          _context.appendNewLine();
          _context.appendNewLine();
        }
      }, false, this);

    } catch (Throwable t) {
      if (__needNewSession__) {
        __executor__.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__needNewSession__) {
        __executor__.epilog(__session__);
      }
    }

  }

  /**
   * Null-aware inequality. ("a", "a") gives false, (null, null) gives false, and (null, "a") or
   * ("a", null) gives true. When a is non-null the test uses a.equals(b).
   */
  private static boolean neq_qy8bwa_a0d0e0a0g(Object a, Object b) {
    return ((a != null) ? !(a.equals(b)) : a != b);
  }
}
