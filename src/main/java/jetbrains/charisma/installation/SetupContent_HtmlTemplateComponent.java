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

/**
 * Template component for the setup page. It keeps the notification config and application metadata
 * entities in fields, along with values read from them, so the page can show them across requests.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {

  private String baseUrl;
  private String newPassword;
  private Entity nc;
  private boolean isRestrictedMode;
  private String newPasswordConfirmed;
  private Entity amd;
  private boolean guestEnabled;
  private boolean newUserRegistrationEnabled;
  private _FunctionTypes._void_P1_E0<? super Entity> submitLogo;
  private TestMessageMonitor monitor;




  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SetupContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SetupContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the template is "SetupContent".
   */
  public SetupContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SetupContent", templateParameters);
  }

  public SetupContent_HtmlTemplateComponent() {
    super(null, null, "SetupContent");
  }

  protected void initEventHandlers() {
    // The refresh response is queued before the mail defaults are filled in, and both happen in
    // the same handler call.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableSmtp").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
        ((NotificationsConfigImpl) DnqUtils.getPersistentClassInstance(nc, "NotificationsConfig")).checkMailDeafults(nc);
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableJabber").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
        ((NotificationsConfigImpl) DnqUtils.getPersistentClassInstance(nc, "NotificationsConfig")).checkJabberDefaults(nc);
      }
    }));
    // The second function gates this handler: save runs only when isPermitted() returns true.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
        // After saving, centralArea is captured again in FormChangesTracker, so the saved values
        // become the state that later edits are compared with.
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
      public Boolean invoke() {
        return isPermitted();
      }
    }));
    // Cancel first drops the uncommitted changes in the transient session. It then re-reads every
    // value this component cached from the entities, because those fields and the license child
    // would otherwise still show the discarded edits.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        guestEnabled = checkGuest();
        // The unboxing cast requires disableNewUsersRegistration to be set; a null value throws
        // NullPointerException here.
        newUserRegistrationEnabled = !(Boolean) PrimitiveAssociationSemantics.get(amd, "disableNewUsersRegistration", Boolean.class, null);
        ((LicenseContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("license")).setLicense(PrimitiveAssociationSemantics.getBlobAsString(amd, "username"), PrimitiveAssociationSemantics.getBlobAsString(amd, "license"));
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
    this.addEventHandler(new TemplateEventHandler(this.getWidget("testEmailLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // If the SMTP check fails, the handler returns without opening the recipient dialog.
        if (!(checkSmtp())) {
          return;
        }
        // This opens the test e-mail dialog and then puts focus on its account field.
        Widget.addCommandResponseSafe(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("recepientAddressDlg")), HtmlDialog.setVisible(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("recepientAddressDlg")).getWidgetId(), true));
        Widget.addCommandResponseSafe(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("testAccount")), HtmlTextComponent.focus(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("testAccount")).getWidgetId()));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("testJabberLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // If the Jabber check fails, the handler returns without opening the recipient dialog.
        if (!(checkJabber())) {
          return;
        }
        Widget.addCommandResponseSafe(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("recepientAddressDlg")), HtmlDialog.setVisible(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("recepientAddressDlg")).getWidgetId(), true));
        Widget.addCommandResponseSafe(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("testAccount")), HtmlTextComponent.focus(((RecepientDialog_HtmlTemplateComponent) getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("testAccount")).getWidgetId()));
      }
    }));
    // Lazy-load request from the selector. The prefix and skip event parameters select the chunk,
    // and the generated data is sent back as script to evaluate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("timeZoneSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = gettimeZoneSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("mailProtocol").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getmailProtocolData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Method-call events pass their arguments as "__param__" plus the parameter name.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_sendTestEmail")) {
      public void handle() {
        sendTestEmail(ControllerOperations.getEventParameter("__param__email", String.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_sendTestJabber")) {
      public void handle() {
        sendTestJabber(ControllerOperations.getEventParameter("__param__jabberAccountName", String.class));
      }
    });
  }

  /**
   * Edits on this page run in a long transaction. That is why cancel and onDestroy drop pending
   * changes with intermediateAbort on the current transient session.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  /**
   * Prepares the page state each time it is entered. Defaults are checked, then the config
   * entities and the values derived from them are read into fields.
   */
  protected void onEnter() {
    // "inline" is set to false only when it is absent; a value passed by the caller is kept.
    if (getTemplateParameters().get("inline") == null) {
      getTemplateParameters().put("inline", false);
    }
    ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("databaseBackupConfig"), "DatabaseBackupConfig")).checkDefaults((Entity) ServiceLocator.getBean("databaseBackupConfig"));
    nc = ((Entity) ServiceLocator.getBean("notificationsConfig"));
    amd = ((Entity) ServiceLocator.getBean("applicationMetaData"));
    // baseUrl is read once here. Later changes to the entity are not picked up until the page is
    // entered again or a handler re-reads it.
    baseUrl = (String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null);
    guestEnabled = checkGuest();
    newUserRegistrationEnabled = !(Boolean) PrimitiveAssociationSemantics.get(amd, "disableNewUsersRegistration", Boolean.class, null);
    ApplicationMetaDataAux metadata = ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux"));
    isRestrictedMode = metadata.isRestrictedMode();
    // replaces the current logo, removing the previous one if any
    submitLogo = new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity file) {
        // The previous logo entity is deleted, not just unlinked, so the replaced logo is not left
        // behind.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(amd, "logo"), null))) {
          EntityOperations.remove(AssociationSemantics.getToOne(amd, "logo"));
        }
        DirectedAssociationSemantics.setToOne(amd, "logo", file);
      }
    };
    monitor = ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor"));
  }

  /**
   * Leaving the page discards any unsaved edits and reloads the configuration. The finally block
   * makes sure super.onDestroy() runs even if the abort or the reload throws.
   */
  protected void onDestroy() {
    try {
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      ConfigurationUtil.initConfiguration();
    } finally {
      super.onDestroy();
    }
  }

}
