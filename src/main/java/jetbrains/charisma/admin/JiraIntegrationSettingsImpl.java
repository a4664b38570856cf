/*
 * Persistent class behind the JiraIntegrationSettings entity. New settings start disabled,
 * errorMessage checks them by logging in to the server, and getInstanceDontCreate reads the stored
 * record without making one. constructor makes new entities through the instance that run
 * registers.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Persistent class for JiraIntegrationSettings: the enabled flag and the JIRA server URL, login
 * and password.
 */
public class JiraIntegrationSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "JiraIntegrationSettings";

  public JiraIntegrationSettingsImpl() {
  }

  public void run() {
    // Registers this object under the entity type; constructor fetches it back through DnqUtils.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity result = super._constructor(entityType);
    // New settings start disabled, so errorMessage reports the disabled state until the flag is
    // turned on.
    PrimitiveAssociationSemantics.set(result, "enabled", false, Boolean.class);
    return result;
  }

  /**
   * Null when the integration is enabled, fully set up and the server accepts the login; otherwise
   * the reason, e.g. "Can't connect to JIRA: Connection refused".
   */
  public String errorMessage(Entity settings) {
    Boolean enabled = (Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null);
    // An unset flag counts as disabled.
    if (enabled == null || !(enabled)) {
      return "JIRA integration is disabled.";
    }
    String url = (String) PrimitiveAssociationSemantics.get(settings, "jiraUrl", String.class, null);
    String login = (String) PrimitiveAssociationSemantics.get(settings, "jiraLogin", String.class, null);
    String password = (String) PrimitiveAssociationSemantics.get(settings, "jiraPassword", String.class, null);
    // The URL must hold more than spaces, while login and password need only be non-empty; a login
    // of one space passes.
    if (StringUtils.isBlank(url) || StringUtils.isEmpty(login) || StringUtils.isEmpty(password)) {
      return "JIRA URL, login and password should be defined.";
    }
    try {
      // A client is built with the stored values and logged out at once; a RuntimeException from
      // either step becomes the message.
      new JiraSoapClient(url, login, password).logout();
      return null;
    } catch (RuntimeException e) {
      return "Can't connect to JIRA: " + e.getMessage();
    }
  }

  public static Entity getInstanceDontCreate() {
    // The first stored record, or null when there is none.
    return QueryOperations.getFirst(QueryOperations.queryGetAll(__ENTITY_TYPE__));
  }

  /**
   * Makes the JiraUserData record that ties an imported user to its JIRA login.
   */
  public static _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> getUserDataCreator(Entity settings) {
    return new _FunctionTypes._return_P2_E0<Entity, String, Entity>() {
      // Each call makes a new JiraUserData for the given login and user.
      public Entity invoke(String login, Entity user) {
        return JiraUserDataImpl.constructor(login, user);
      }
    };
  }

  public static Entity constructor() {
    return ((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
