package jetbrains.charisma.installation;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jba.main.JbaAppLifecycleListenerImpl;

import org.apache.commons.lang.StringUtils;
import webr.framework.controller.ControllerOperations;
import webr.framework.url.UrlUtil;

/**
 * Setup page component. Every method below runs inside the executor's transaction, joining the
 * thread's session when it already holds the executor's session and opening its own otherwise.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {

  private Entity nc;
  private Entity amd;

  private String newPassword;
  private boolean newUserRegistrationEnabled;
  private boolean isRestrictedMode;
  private _FunctionTypes._void_P1_E0<? super Entity> submitLogo;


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
      // On a first install the license must be accepted before anything else is checked.
      if (!(Boolean) PrimitiveAssociationSemantics.get(this.amd, "setupComplete", Boolean.class, null)) {
        LicenseContent_HtmlTemplateComponent licensePane = (LicenseContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("license");
        // license acceptance is only checked before setup is complete
        if (!licensePane.checkLicenseAcception()) return;
      }
      final boolean newInstall = isRootPasswordRequired();
      if (newInstall)
        if (!checkRootPassword()) return;
      // The license itself, SMTP, Jabber and the base URL are checked on every save. Any failure
      // returns before licensePane.saveChanges, so nothing from this page is saved.
      LicenseContent_HtmlTemplateComponent licensePane = (LicenseContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("license");
      if (!licensePane.checkLicense(true)) return;
      if (!checkSmtp()) return;
      if (!checkJabber()) return;
      if (!saveBaseUrl()) return;
      licensePane.saveChanges();
      // setup restricted mode
      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(this.amd, "ApplicationMetaData")).setRestrictedMode(this.isRestrictedMode, this.amd);
      PrimitiveAssociationSemantics.set(this.amd, "disableNewUsersRegistration", !this.newUserRegistrationEnabled, Boolean.class);
      // Commits the restricted mode and registration flags before initConfiguration runs.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // reinitialize configuration with the saved settings
      ConfigurationUtil.initConfiguration();
      // Commits whatever initConfiguration changed before users are set up.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      boolean enableGuest = ControllerOperations.<Boolean>getLabeledInputValue(this.getWidget(ParameterUtil.<String>getParameterString("enableGuest")).getWidgetId(), Boolean.class);
      // On a first install this still reads false, because setupComplete is set only further down.
      // That is why this branch creates the root user.
      if (!(Boolean) PrimitiveAssociationSemantics.get(this.amd, "setupComplete", Boolean.class, null)) {
        // When the license forbids banning the guest, the guest is kept enabled whatever the
        // checkbox says, and the user is told why.
        if (!enableGuest && CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
          ((UserService) ServiceLocator.<Object>getBean("userService")).init(true);
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Guest can't be banned due to license restrictions."));
        } else
          ((UserService) ServiceLocator.<Object>getBean("userService")).init(enableGuest);
        Entity root = ((UserService) ServiceLocator.<Object>getBean("userService")).createRootIfNotExists();
        // isRootPasswordRequired() is evaluated again here. If it is false, for example on a
        // hosted install with a JBA user name, root gets a generated password instead of the one
        // entered.
        PrimitiveAssociationSemantics.setHashed(root, "password", isRootPasswordRequired() ? newPassword : PasswordGenerator.generate());
      } else {
        ((UserService) ServiceLocator.<Object>getBean("userService")).createGuestIfNotExists(!enableGuest);
        ((UserService) ServiceLocator.<Object>getBean("userService")).setGuestBanned(!enableGuest);
      }
      // This runs only when the license forbids changing the logo. submitLogo must be set then, or
      // the call throws NullPointerException.
      if (CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN))
        this.submitLogo.invoke(null);
      // setupComplete is set only after every check and step above has passed. An early return
      // leaves it false, so the next save runs the first-install branch again.
      PrimitiveAssociationSemantics.set(this.amd, "setupComplete", true, Boolean.class);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The "inline" template parameter must be present, since unboxing a null Boolean throws
      // NullPointerException. Inline saves refresh in place; otherwise the browser is sent to
      // Projects.
      if ((Boolean) this.getTemplateParameters().get("inline")) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "Settings updated."));
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      } else {
        // The session is logged in again as root only when the current resident is root.
        if (EntityOperations.equals(CurrentUserResidence.getResident(), ((UserService) ServiceLocator.<Object>getBean("userService")).getRoot()))
          ((SecurityNavigator) ServiceLocator.<Object>getBean("securityNavigator")).login(((UserService) ServiceLocator.<Object>getBean("userService")).getRoot(), true);
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Projects", "")));
      }
    } catch (Throwable ex) {
      // When this method opened the transaction, the executor handles the failure, and the
      // original exception is replaced by DoNothingException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // When joining an outer transaction, the failure is rethrown unchecked so that the
      // transaction's owner sees it. Checked throwables are wrapped.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // The epilog runs only for a transaction this method opened, never for a joined one.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * True only while setup is incomplete and the install is either not hosted or has no JBA user
   * name. A hosted install with a JBA user name returns false.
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
   * True only when the current resident holds the ADMIN_APP permission.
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
   * With SMTP enabled, the host and sender must be non-empty and the port above zero. enableSmtp
   * and smtpPort must be non-null, or unboxing throws. Only the first missing field is
   * highlighted, and the rest are not checked.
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
   * Same rule as checkSmtp, and the login and password must also be non-empty. The check stops at
   * the first missing field.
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
   * Returns false when no guest exists, and true only for an existing guest that is not banned.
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
}
