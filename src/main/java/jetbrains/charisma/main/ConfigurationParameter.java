package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import jetbrains.exodus.database.Entity;

import webr.framework.controller.BaseApplication;

/**
 * Settings that may be given at start-up, as servlet init parameters or as system properties, and
 * the notification settings property each one sets. A parameter that is absent leaves the stored
 * setting as it is.
 */
public enum ConfigurationParameter {
  BASE_URL("base-url", "baseUrl", String.class),
  ENABLE_SMTP("enable-smtp", "enableSmtp", Boolean.class),
  SMTP_HOST("smtp-host", "smtpHost", String.class),
  SMTP_PORT("smtp-port", "smtpPort", Integer.class),
  SMTP_LOGIN("smtp-login", "smtpLogin", String.class),
  SMTP_PASSWORD("smtp-password", "smtpPassword", String.class),
  SMTP_FROM("smtp-from", "smtpFrom", String.class),
  ENABLE_JABBER("enable-jabber", "enableJabber", Boolean.class),
  JABBER_SERVER("jabber-server", "jabberServer", String.class),
  JABBER_PORT("jabber-port", "jabberPort", Integer.class),
  JABBER_LOGIN("jabber-login", "jabberLogin", String.class),
  JABBER_PASSWORD("jabber-password", "jabberPassword", String.class);

  private final String key;
  private final String property;
  private final Class<?> type;

  ConfigurationParameter(String key, String property, Class<?> type) {
    this.key = key;
    this.property = property;
    this.type = type;
  }

  public String getKey() {
    return key;
  }

  /**
   * Sets the config entity's property from params when the parameter is given.
   */
  public void apply(Map<String, String> params, Entity config) {
    String value = params.get(key);
    if (value == null) {
      return;
    }
    value = value.trim();
    if (type == Boolean.class) {
      PrimitiveAssociationSemantics.set(config, property, Boolean.valueOf(value), Boolean.class);
    } else if (type == Integer.class) {
      PrimitiveAssociationSemantics.set(config, property, Integer.valueOf(value), Integer.class);
    } else {
      PrimitiveAssociationSemantics.set(config, property, value, String.class);
    }
  }

  /**
   * The init parameters of the running servlet, with system properties of the same names over
   * them.
   */
  public static Map<String, String> getServletInitParams() {
    Map<String, String> result = new HashMap<String, String>();
    Servlet servlet = BaseApplication.getServlet();
    if (servlet != null && servlet.getServletConfig() != null) {
      Enumeration<?> names = servlet.getServletConfig().getInitParameterNames();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        result.put(name, servlet.getServletConfig().getInitParameter(name));
      }
    }
    for (ConfigurationParameter parameter : values()) {
      String property = System.getProperty(parameter.key);
      if (property != null) {
        result.put(parameter.key, property);
      }
    }
    return result;
  }

  /**
   * A start-up setting by name (e.g. "root.email"): the system property, else the servlet init
   * parameter; null when neither is given.
   */
  public static String getParameter(String key) {
    String value = System.getProperty(key);
    if (value != null) {
      return value;
    }
    Servlet servlet = BaseApplication.getServlet();
    if (servlet != null && servlet.getServletConfig() != null) {
      return servlet.getServletConfig().getInitParameter(key);
    }
    return null;
  }
}
