/*
 * Records a request's parameter names in a sorted map so that both exact names and name prefixes
 * can be looked up.
 */
package webr.framework.textBuilder;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.core.util.StringInterner;

public class PopulateParameters {
  private final SortedMap<String, String> myRequestParameters = new TreeMap<String, String>();

  public PopulateParameters(HttpServletRequest request) {
    for (Object parameter : request.getParameterMap().keySet()) {
      // Interned, so equal names share a single string instance.
      final String key = StringInterner.intern((String) parameter);
      myRequestParameters.put(key, key);
    }
  }

  public boolean hasParameter(String exactParameterName) {
    return myRequestParameters.containsKey(exactParameterName);
  }

  public boolean hasParameters(String parameterNamePrefix) {
    // The range runs from the prefix up to prefix + Character.MAX_VALUE, so "event_" finds any key
    // starting with it whose next character is below that bound.
    final String toKey = parameterNamePrefix + Character.MAX_VALUE;
    return !myRequestParameters.subMap(parameterNamePrefix, toKey).isEmpty();
  }
}
