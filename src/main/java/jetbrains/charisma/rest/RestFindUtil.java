package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;

import org.apache.commons.lang.StringUtils;

/**
 * Looks up what an optional query parameter names: an empty value means none (null), an unknown
 * one ends the call with 404 naming the parameter.
 */
public class RestFindUtil {
  private RestFindUtil() {
  }

  public static Entity getProject(String parameterName, String shortName) {
    if (StringUtils.isEmpty(shortName)) {
      return null;
    }
    return assertFound(parameterName, shortName, ProjectImpl.findProject(shortName));
  }

  public static Entity getGroup(String parameterName, String groupName) {
    if (StringUtils.isEmpty(groupName)) {
      return null;
    }
    return assertFound(parameterName, groupName, UserGroupImpl.findUserGroup(groupName));
  }

  private static Entity assertFound(String parameterName, String value, Entity found) {
    if (EntityOperations.equals(found, null)) {
      throw new RESTNotFoundException("Can't find [" + value + "] given as [" + parameterName + "].");
    }
    return found;
  }
}
