package jetbrains.charisma.smartui.filter;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.database.Entity;

/**
 * The values last offered to each user in the filter sidebar, so that a value sent back by the
 * page (by its id) can be found again.
 */
public class FilterService {
  private static final Map<Object, Map<String, FilterParam>> PARAMS = new HashMap<Object, Map<String, FilterParam>>();

  private FilterService() {
  }

  private static Object userKey() {
    Entity user = CurrentUserResidence.getResident();
    return (user == null ? "" : user.getId());
  }

  public static synchronized void setFilters(Map<String, FilterParam> filters) {
    Map<String, FilterParam> params = PARAMS.get(userKey());
    if (params == null) {
      params = new HashMap<String, FilterParam>();
      PARAMS.put(userKey(), params);
    }
    params.putAll(filters);
  }

  public static synchronized void reset() {
    PARAMS.remove(userKey());
  }

  public static synchronized FilterParam getFilterParam(String id) {
    Map<String, FilterParam> params = PARAMS.get(userKey());
    return (params == null ? null : params.get(id));
  }
}
