/*
 * Accumulates field/value pairs and "has" field aliases, then renders them as search query text.
 * Values are grouped per field alias in the order they were first appended. toQuery builds a
 * SEARCH_REQUEST AST with a single TERM, adds one categorized item per field and one has-fields
 * item, and prints it through RenderingUtil. Every append method returns the builder so calls
 * chain. State is not cleared by toQuery, so a second call renders everything appended so far.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserFieldService;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class QueryBuilder {
  /**
   * Maps a field alias to its values, insertion-ordered (the access-order flag is false), so the
   * rendered query lists fields in first-append order.
   */
  private Map<String, List<String>> currentState = MapSequence.fromMap(new LinkedHashMap<String, List<String>>(16, (float) 0.75, false));
  /**
   * An insertion-ordered set, so appending the same has alias twice records it once.
   */
  private Set<String> hasFields = SetSequence.fromSet(new LinkedHashSet<String>());

  public QueryBuilder() {
  }

  public QueryBuilder appendBy(Entity user) {
    return appendUser(PredefinedField.BY, user);
  }

  public QueryBuilder appendVoter(Entity user) {
    return appendUser(PredefinedField.VOTED_BY, user);
  }

  public QueryBuilder appendProject(Entity project) {
    // A project without a name is rendered under the literal "<undefined>" instead of being
    // skipped.
    return append(PredefinedField.PROJECT, (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"));
  }

  public QueryBuilder appendTag(Entity issueTag) {
    // A tag with no name yields null, which append then drops without error.
    return append(PredefinedField.TAG, (String) PrimitiveAssociationSemantics.get(issueTag, "name", String.class, null));
  }

  public QueryBuilder appendHas(BaseField field) {
    // Only the first alias marked as a "has" alias is used; a field with none makes this throw
    // IllegalArgumentException.
    FieldAlias hasFieldAlias = (FieldAlias) Sequence.fromIterable(field.getAliases()).where(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isHas();
      }
    }).first();
    if (hasFieldAlias == null) {
      throw new IllegalArgumentException();
    }
    SetSequence.fromSet(hasFields).addElement(hasFieldAlias.getAlias());
    return this;
  }

  public QueryBuilder appendLinks(Entity issue) {
    return append(PredefinedField.LINKS, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
  }

  private QueryBuilder appendUser(PredefinedField userField, Entity user) {
    return append(userField, UserFieldService.getFilterFieldName(user));
  }

  public String toQuery() {
    ASTNode searchRequest = new ASTNode(SearchRequestParser.SEARCH_REQUEST);
    ASTNode term = ASTNode.addChild(searchRequest, "head", new ASTNode(SearchRequestParser.TERM));
    // Each field becomes one categorized item in the same term, so appending project A, project B
    // and tag T gives two items: project with A and B, and tag with T.
    for (IMapping<String, List<String>> pair : SetSequence.fromSet(MapSequence.fromMap(currentState).mappingsSet())) {
      ASTUtil.addCategorized(term, pair.key(), pair.value());
    }
    // The has-fields item is added only when at least one alias was appended.
    if (SetSequence.fromSet(hasFields).isNotEmpty()) {
      ASTUtil.addHasFields(term, hasFields);
    }
    return RenderingUtil.print(searchRequest);
  }

  public QueryBuilder append(BaseField field, String value) {
    // The field's first alias is the key under which its values are grouped.
    append(((FieldAlias) Sequence.fromIterable(field.getAliases()).first()).getAlias(), value);
    return this;
  }

  public QueryBuilder append(String field, String value) {
    // A null or empty field or value is ignored, so callers can pass missing data without checking
    // it first.
    if (StringUtils.isNotEmpty(field) && StringUtils.isNotEmpty(value)) {
      List<String> current = MapSequence.fromMap(currentState).get(field);
      // The first value for a field creates its list; later values are appended to it, and
      // duplicates are kept.
      if (current == null) {
        current = ListSequence.fromList(new ArrayList<String>());
        MapSequence.fromMap(currentState).put(field, current);
      }
      ListSequence.fromList(current).addElement(value);
    }
    return this;
  }
}
