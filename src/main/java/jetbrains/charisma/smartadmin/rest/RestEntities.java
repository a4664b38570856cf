package jetbrains.charisma.smartadmin.rest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Helpers for the request parameters the admin resources pass on as settings.
 */
public class RestEntities {
  private RestEntities() {
  }

  /**
   * Each parameter with its first value, e.g. ?a=1&a=2&b=3 gives {a=1, b=3}.
   */
  public static Map<String, String> getSingleValuedMap(MultivaluedMap<String, String> parameters) {
    Map<String, String> result = new HashMap<String, String>();
    for (Map.Entry<String, List<String>> e : parameters.entrySet()) {
      if (e.getValue() != null && !(e.getValue().isEmpty())) {
        result.put(e.getKey(), e.getValue().get(0));
      }
    }
    return result;
  }
}
