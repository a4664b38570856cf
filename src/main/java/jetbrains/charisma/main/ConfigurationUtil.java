/*
 * Pushes the notification settings stored in the persistent config entity into the Spring-managed
 * mail, Jabber, base-URL and backup beans. It also loads and checks those settings from a
 * parameter map. parseConfiguration applies each ConfigurationParameter to the entity inside a
 * transient session, then validates the base URL, SMTP and Jabber in that order. initConfiguration
 * later reads the same entity fields back and configures the beans, ending with the backup path.
 * System properties decide hosted mode, test mode and the secret key check, and the application
 * version from the central manager drives the release-stage checks.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;

import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.JabberServiceImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.controller.CentralManager;
import webr.framework.url.HostToBaseUrlConfiguration;

public class ConfigurationUtil {

  /**
   * System property that holds the test mode flag; isTestMode reads it and setTestMode writes it,
   * so the flag applies to the whole JVM.
   */
  public static final String TEST_MODE = "jetbrains.youtrack.testMode";

  protected static Log log = LogFactory.getLog(ConfigurationUtil.class);

  /**
   * Reads the config entity on each call and overwrites the bean state, so a rerun reapplies every
   * setting. When an enable flag is off, that service is reset to an empty host and port 0 instead
   * of keeping its old values.
   */
  public static void initConfiguration() {
    JavaMailSenderImpl mail = (JavaMailSenderImpl) (JavaMailSender) ServiceLocator.getBean("mailSender");
    SimpleMailMessage templateMessage = (SimpleMailMessage) ServiceLocator.getBean("templateMessage");
    JabberServiceImpl jabber = (JabberServiceImpl) (JabberService) ServiceLocator.getBean("jabberService");

    HostToBaseUrlConfiguration hostToBaseURL = (HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration");

    Entity config = NotificationsConfigImpl.getInstance();

    // init url
    hostToBaseURL.setDefaultBaseUrl((String) PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null));

    // init mail
    Properties props = new Properties();
    // JavaMail connection timeout in milliseconds, so 30000 is 30 seconds. The properties are
    // attached after the SMTP branch, so this entry is set whether or not SMTP is enabled.
    props.put("mail.smtp.connectiontimeout", 30000);
    if ((Boolean) PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null)) {
      mail.setHost((String) PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null));
      int port = (Integer) PrimitiveAssociationSemantics.get(config, "smtpPort", Integer.class, null);
      // A port of 0 or less is not applied, so a stored 0 leaves whatever port the sender already
      // had.
      if (port > 0) {
        mail.setPort(port);
      }
      mail.setUsername((String) PrimitiveAssociationSemantics.get(config, "smtpLogin", String.class, null));
      mail.setPassword((String) PrimitiveAssociationSemantics.get(config, "smtpPassword", String.class, null));
      Entity protocol = AssociationSemantics.getToOne(config, "mailProtocol");
      // Without a linked protocol entity, the sender keeps its previous protocol. With one, its
      // processProps receives the same props object that is attached below, and its value,
      // defaulting to smtp, becomes the protocol.
      if (!EntityOperations.equals(protocol, null)) {
        ((MailSendProtocolImpl) DnqUtils.getPersistentClassInstance(protocol, "MailSendProtocol")).processProps(props, protocol);
        mail.setProtocol((String) PrimitiveAssociationSemantics.get(protocol, "value", String.class, "smtp"));
      }
      // The From address is set on the shared template message only when SMTP is enabled.
      templateMessage.setFrom((String) PrimitiveAssociationSemantics.get(config, "smtpFrom", String.class, null));
    } else {
      mail.setHost("");
      mail.setPort(0);
    }
    mail.setJavaMailProperties(props);

    // init jabber
    if ((Boolean) PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null)) {
      jabber.setHost((String) PrimitiveAssociationSemantics.get(config, "jabberServer", String.class, null));
      int port = (Integer) PrimitiveAssociationSemantics.get(config, "jabberPort", Integer.class, null);
      // Same rule as for SMTP: only a positive Jabber port replaces the current one.
      if (port > 0) {
        jabber.setPort((Integer) PrimitiveAssociationSemantics.get(config, "jabberPort", Integer.class, null));
      }
      jabber.setUser((String) PrimitiveAssociationSemantics.get(config, "jabberLogin", String.class, null));
      jabber.setPassword((String) PrimitiveAssociationSemantics.get(config, "jabberPassword", String.class, null));
    } else {
      jabber.setHost("");
      jabber.setPort(0);
    }

    // Backup setup runs last and touches only the backup config and the entity store, not the mail
    // or Jabber beans.
    initBackup();
  }

  /**
   * In hosted mode the stored backup config is switched off and its location reset before the
   * store reads the directory, so the path given to the store reflects the reset. Otherwise the
   * stored directory is used as it is.
   */
  private static void initBackup() {
    if (isYoutrackHosted()) {
      final Entity dbb = (Entity) ServiceLocator.getBean("databaseBackupConfig");
      // backup is not activated automatically for the hosted service
      PrimitiveAssociationSemantics.set(dbb, "isOn", Boolean.valueOf(false), Boolean.class);
      // reset the backup directory to the default location
      ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbb, "DatabaseBackupConfig")).resetBackupLocationToDefault(dbb);
    }
    ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).setBackupPath(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("databaseBackupConfig"), "DatabaseBackupConfig")).getBackupDirectory((Entity) ServiceLocator.getBean("databaseBackupConfig")).getAbsolutePath());
  }

  /**
   * Commits or aborts the session only when no transient session was active on entry, so a caller
   * that already has one keeps control. A failing validation escapes as its own
   * IllegalArgumentException, while a checked throwable is wrapped in a RuntimeException.
   */
  public static void parseConfiguration(Map<String, String> params) {
    boolean openedLocally = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("parseConfiguration_0");
    try {

      // parse parameters
      Entity config = NotificationsConfigImpl.getInstance();

      // Parameters are applied in enum declaration order. Each has its own try, so one bad value
      // is logged and the remaining parameters are still applied.
      for (ConfigurationParameter parameter : ConfigurationParameter.values()) {
        try {
          if (log.isInfoEnabled()) {
            log.info("Apply config parameter [" + parameter.getKey() + "]");
          }
          parameter.apply(params, config);
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error("Error appling config parameter", e);
          }
        }
      }

      // Validation runs after all parameters are written, so it sees their combined result. The
      // first failing check throws and the later ones are skipped.
      validateBaseUrl(config);
      validateSmtpConfig(config);
      validateJabberConfig(config);

    } catch (Throwable e) {
      if (openedLocally) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (openedLocally) {
        TransientStoreUtil.commit(session);
      }
    }

  }

  /**
   * Checks run only when Jabber is enabled, in the order server, login, password, port. A port of
   * 0 or a negative port counts as missing.
   */
  public static void validateJabberConfig(Entity config) {
    if ((Boolean) PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null)) {
      if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(config, "jabberServer", String.class, null))) {
        throw new IllegalArgumentException("Jabber server is required");
      }
      if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(config, "jabberLogin", String.class, null))) {
        throw new IllegalArgumentException("Jabber from is required");
      }
      if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(config, "jabberPassword", String.class, null))) {
        throw new IllegalArgumentException("Jabber password is required");
      }
      if (((Integer) PrimitiveAssociationSemantics.get(config, "jabberPort", Integer.class, null)).intValue() <= 0) {
        throw new IllegalArgumentException("Jabber port is required");
      }
    }
  }

  /**
   * Like the Jabber check but with no password requirement: a host, a from address and a positive
   * port are required only when SMTP is enabled.
   */
  public static void validateSmtpConfig(Entity config) {
    if ((Boolean) PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null)) {
      if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null))) {
        throw new IllegalArgumentException("SMTP host is required");
      }
      if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(config, "smtpFrom", String.class, null))) {
        throw new IllegalArgumentException("SMTP from is required");
      }
      if (((Integer) PrimitiveAssociationSemantics.get(config, "smtpPort", Integer.class, null)).intValue() <= 0) {
        throw new IllegalArgumentException("SMTP port is required");
      }
    }
  }

  /**
   * Checked regardless of the enable flags. A value ending in a forward slash or a backslash is
   * rejected, while the same value without that last character passes.
   */
  public static void validateBaseUrl(Entity config) {
    if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null))) {
      throw new IllegalArgumentException("Base URL must be not empty.");
    }
    if (((String) PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null)).endsWith("/")
        || ((String) PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null)).endsWith("\\")) {
      throw new IllegalArgumentException("Base URL can't end with a slash");
    }
  }

  /**
   * True only when the system property is set to true, ignoring case; an absent property or any
   * other text gives false.
   */
  public static boolean isYoutrackHosted() {
    return Boolean.getBoolean("jetbrains.youtrack.hosted");
  }

  public static boolean isTestMode() {
    return Boolean.getBoolean(TEST_MODE);
  }

  /**
   * Stores the string true or false, which isTestMode reads back through Boolean.getBoolean.
   */
  public static void setTestMode(boolean testMode) {
    System.setProperty(TEST_MODE, ((testMode) + ""));
  }

  /**
   * Compares the argument with the SECRET_KEY system property, so a null argument never matches.
   * The fallback clears the sign bit so the random long is non-negative, then prints it in base
   * 36; for example, 35 becomes z.
   */
  public static boolean isSecretKeyOk(String secretKey) {
    // without a configured key, fall back to an unguessable random one so that no key matches
    final String toPass = System.getProperty("SECRET_KEY", Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36));
    return toPass.equals(secretKey);
  }

  /**
   * Case-insensitive substring match on the application version. For example, 1.0-RC2 lowercases
   * to 1.0-rc2 and returns true, while a null or empty version returns false.
   */
  public static boolean isEapOrBetaOrRC() {
    final String appVer = ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion();
    return StringUtils.isNotEmpty(appVer) && (appVer.toLowerCase().contains("eap") || appVer.toLowerCase().contains("beta") || appVer.toLowerCase().contains("rc"));
  }

  /**
   * Narrower form of isEapOrBetaOrRC that looks only for eap.
   */
  public static boolean isEap() {
    final String appVer = ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion();
    return StringUtils.isNotEmpty(appVer) && appVer.toLowerCase().contains("eap");
  }
}
