package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.core.Response;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

/**
 * The answers and checks the REST resources share. Convention: PUT creates (201 with the new
 * resource's address), POST updates (200), DELETE deletes (200).
 */
public class ResponseUtil {
  private ResponseUtil() {
  }

  public static Response created(UrlUtil.Url url) {
    return Response.created(url.toURI()).build();
  }

  /**
   * A renamed resource moves, so the answer then gives its new address as Location.
   */
  public static Response updated(UrlUtil.Url url, String oldName, String newName) {
    Response.ResponseBuilder builder = Response.ok();
    if (StringUtils.isNotEmpty(newName) && !(newName.equals(oldName))) {
      builder.location(url.toURI());
    }
    return builder.build();
  }

  /**
   * Removes the entity (and what it aggregates); nothing to remove is fine too.
   */
  public static Response deleted(Entity entity) {
    if (!(EntityOperations.equals(entity, null))) {
      EntityOperations.remove(entity);
    }
    return Response.ok().build();
  }

  /**
   * With shouldExist, a missing value answers 404; without it, an existing one answers 409.
   */
  public static void assertExist(String what, Object value, String name, boolean shouldExist) {
    boolean exists = (value instanceof Entity ? !(EntityOperations.equals((Entity) value, null)) : value != null);
    if (shouldExist && !(exists)) {
      throw new RESTNotFoundException(what + " [" + name + "] not found.");
    }
    if (!(shouldExist) && exists) {
      throw new RESTAlreadyExistsException(what, name);
    }
  }

  /**
   * A parameter is missing when null, empty text or false.
   */
  public static void isRequired(String parameterName, Object value) {
    isRequired(parameterName, value, "Parameter [" + parameterName + "] is required.");
  }

  public static void isRequired(String parameterName, Object value, String message) {
    if (value == null || (value instanceof String && StringUtils.isEmpty((String) value)) || Boolean.FALSE.equals(value)) {
      throw new BadRequestException(message);
    }
  }

  public static void ensure(String parameterName, boolean condition, String message) {
    if (!(condition)) {
      throw new BadRequestException(message);
    }
  }
}
