/*
 * Combines one category filter per field into a single issue filter. Category filters are created
 * lazily by the ensureFilterExists methods and kept in a map in first-insertion order.
 * getUnsecured starts from the context project's issues, or all issues when there is no project,
 * and intersects in the result of each non-empty category filter. containsUnsecured applies the
 * same checks to a single issue, so the two methods must agree on which filters count.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.LegacyFilterField;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class IssuePropertiesFilter extends AbstractFilter<Entity> {
  /**
   * A LinkedHashMap with the access-order flag false keeps first-insertion order, so append output
   * and intersection order follow the order in which fields were first added.
   */
  private Map<BaseField, BaseIssueCategoryFilter> filters = MapSequence.fromMap(new LinkedHashMap<BaseField, BaseIssueCategoryFilter>(16, (float) 0.75, false));
  private TextNode nextOrNode;

  public void setNextOrNode(TextNode nextOrNode) {
    this.nextOrNode = nextOrNode;
  }

  /**
   * With create false, an unknown group returns null. With create true, a new filter is stored,
   * and any constructor failure is rethrown as a RuntimeException.
   */
  private BaseIssueCategoryFilter getFilter(BaseField filterGroup, boolean create) {
    BaseIssueCategoryFilter filter = this.filters.get(filterGroup);
    if (filter == null && create) {
      try {
        filter = new BaseIssueCategoryFilter(filterGroup);
        this.filters.put(filterGroup, filter);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return filter;
  }

  @Override
  public Iterable<Entity> getUnsecured(Context context, Entity me) {
    Iterable<Entity> res;
    if (!EntityOperations.equals(context.getProject(), null)) {
      res = QueryOperations.query(null, "Issue", new LinkEqual("project", context.getProject()));
    } else {
      res = QueryOperations.queryGetAll("Issue");
    }
    for (BaseField filterGroup : filters.keySet()) {
      BaseIssueCategoryFilter filter = filters.get(filterGroup);
      // Empty category filters are skipped; if every filter is empty, the result is the whole base
      // query.
      if (!filter.isEmpty()) {
        res = intersect(res, filter.getFiltered(context, me));
      }
    }
    return res;
  }

  @Override
  public boolean containsUnsecured(Entity issue, Context context, Entity me) {
    boolean res;
    if (!EntityOperations.equals(context.getProject(), null)) {
      res = EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), context.getProject());
    } else {
      res = true;
    }
    for (BaseField filterGroup : filters.keySet()) {
      BaseIssueCategoryFilter filter = filters.get(filterGroup);
      if (!filter.isEmpty()) {
        // Because of && short-circuiting, once the issue fails one filter, the remaining filters'
        // matches are not called.
        res = res && filter.matches(issue, context, me);
      }
    }
    return res;
  }

  /**
   * Also returns true when no category filters exist at all.
   */
  public boolean isEmpty() {
    for (BaseField filterGroup : filters.keySet()) {
      BaseIssueCategoryFilter filter = filters.get(filterGroup);
      if (!filter.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  public void collectSearchedValues(BaseField filterGroup, Set<IFilterField> searchedFields) {
    for (BaseField fg : filters.keySet()) {
      BaseIssueCategoryFilter filter = filters.get(fg);
      // Every category filter receives the requested group and adds whatever it contributes for it
      // to searchedFields.
      filter.collectSearchedValues(filterGroup, searchedFields);
    }
  }

  /**
   * A null side passes the other through unchanged; only two non-null sequences are intersected by
   * query.
   */
  private Iterable<Entity> intersect(Iterable<Entity> seq1, Iterable<Entity> seq2) {
    if (seq1 == null) {
      return seq2;
    }
    if (seq2 == null) {
      return seq1;
    }
    return QueryOperations.intersect(seq1, seq2);
  }

  @Override
  public void append(StringBuilder builder) {
    if (isEmpty()) {
      builder.append("Filter is Empty");
    } else {
      for (BaseField filterGroup : filters.keySet()) {
        BaseIssueCategoryFilter filter = filters.get(filterGroup);
        if (!filter.isEmpty()) {
          filter.append(builder);
        }
      }
    }
  }


  /**
   * When no group can be found for the node or the creator, ensureFilterExists returns null and
   * the value is dropped without error.
   */
  public <T> void ensureFilterExistsAndAdd(CategoryNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<LegacyFilterField<T>> keyWordProviderNode, IFilterField<T> filterCreator) {
    BaseIssueCategoryFilter filter = ensureFilterExists(categoryNode, filterCreator);
    if (filter != null) {
      filter.add(categoryNode, commaNode, keyWordProviderNode.toFilterFieldNode(filterCreator));
    }
  }

  private BaseIssueCategoryFilter ensureFilterExists(CategoryNode categoryNode, IFilterField value) {
    // The category node's field takes precedence; the creator's standalone group is used only when
    // the node or its category is null.
    BaseField field = categoryNode != null ? categoryNode.getCategory() : null;
    if (field == null) {
      field = value.getAloneFilterGroup();
    }
    return ensureFilterExists(field);
  }

  private BaseIssueCategoryFilter ensureFilterExists(BaseField filterGroup) {
    return filterGroup != null ? getFilter(filterGroup, true) : null;
  }

  /**
   * Returns the live map, so changes made through it change this filter.
   */
  public Map<BaseField, BaseIssueCategoryFilter> getFilters() {
    return this.filters;
  }



}
