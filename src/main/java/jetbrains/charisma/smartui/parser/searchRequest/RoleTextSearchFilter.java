/*
 * Filters roles for a search request: with no search text it returns all Role entities sorted by
 * name inside the query, otherwise the full-text index hits for Role sorted in memory by name, and
 * append renders a short label.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.filter.AbstractFilter;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;

import org.apache.commons.lang.StringUtils;

public class RoleTextSearchFilter extends AbstractFilter {
  private String text = null;

  public RoleTextSearchFilter(String text) {
    // Reading length requires a non-null argument; an empty string keeps text null, so the filter
    // falls back to all roles.
    if (text.length() > 0) {
      this.text = text;
    }
  }

  public Iterable<Entity> getUnsecured(Context context, Entity me) {
    if (text == null) {
      return QueryOperations.query(QueryOperations.queryGetAll("Role"), "Role", new SortByProperty(null, "name", true));
    } else {
      return Sequence.fromIterable(TextIndexOperations.search("Role", text)).sort(new ISelector<Entity, Comparable<?>>() {
        public Comparable<?> select(Entity it) {
          // Roles lacking a name are compared as this placeholder string.
          return PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>");
        }
      }, true);
    }
  }

  public boolean isEmpty() {
    return StringUtils.isEmpty(text);
  }

  public void append(StringBuilder sb) {
    // Null text means no search was given, the same case in which getUnsecured lists every role.
    if (text == null) {
      sb.append("all roles");
    } else {
      sb.append("role: " + text);
    }
  }
}
