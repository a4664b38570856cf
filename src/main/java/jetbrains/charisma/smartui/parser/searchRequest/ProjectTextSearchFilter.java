/*
 * Filters projects for a search request: with no search text it returns every Project entity,
 * otherwise the full-text index hits for Project sorted by name, and append renders the filter as
 * a short label.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.filter.AbstractFilter;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;

import org.apache.commons.lang.StringUtils;

public class ProjectTextSearchFilter extends AbstractFilter<Entity> {
  private String text = null;

  public ProjectTextSearchFilter(String text) {
    // Reading length requires a non-null argument; an empty string leaves text null, which selects
    // all projects.
    if (text.length() > 0) {
      this.text = text;
    }
  }

  public Iterable<Entity> getUnsecured(Context context, Entity me) {
    if (text == null) {
      return QueryOperations.queryGetAll("Project");
    } else {
      return Sequence.fromIterable(TextIndexOperations.search("Project", text)).sort(new ISelector<Entity, Comparable<?>>() {
        public Comparable<?> select(Entity it) {
          // Projects without a name are compared as this placeholder string.
          return PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
        }
      }, true);
    }
  }

  public boolean isEmpty() {
      // True only when text is null, since the constructor never stores an empty string.
      return StringUtils.isEmpty(text);
    }

  public void append(StringBuilder sb) {
    if (text == null) {
      sb.append("all projects");
    } else {
      sb.append("projects: " + text);
    }
  }


}
