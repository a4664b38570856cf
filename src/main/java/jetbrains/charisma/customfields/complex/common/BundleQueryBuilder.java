/*
 * Builds a search query for one bundle value across every field that uses that value's bundle.
 * appendBundleElement adds one sub-builder for each distinct prototype of a
 * BundleProjectCustomField linked to the value's bundle, naming the value through getFieldName.
 * toQuery joins all accumulated clauses with " or ".
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public abstract class BundleQueryBuilder<T extends Entity> extends QueryBuilder {

  private static String OR = " or ";

  /**
   * Accumulates across calls and is never cleared, so each toQuery includes every element appended
   * before. Since it is a HashSet, the order of the joined clauses is not fixed.
   */
  private Set<QueryBuilder> queryBuilders = SetSequence.fromSet(new HashSet<QueryBuilder>());

  public BundleQueryBuilder() {
  }

  public QueryBuilder appendBundleElement(final T fieldValue) {
    Sequence.fromIterable(QueryOperations.selectDistinct(QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", AssociationSemantics.getToOne(fieldValue, "bundle"))), "prototype")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity prototype) {
        SetSequence.fromSet(BundleQueryBuilder.this.queryBuilders).addElement(new QueryBuilder().append((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), BundleQueryBuilder.this.getFieldName(fieldValue)));
      }
    });
    return this;
  }

  protected abstract String getFieldName(T fieldValue);

  @Override
  public String toQuery() {
    StringBuilder res = new StringBuilder();
    boolean first = true;
    for (QueryBuilder builder : SetSequence.fromSet(queryBuilders)) {
      if (!first) {
        res.append(OR);
      }
      first = false;
      // An empty set yields "". Two prototypes give two clauses with one " or " between them.
      res.append(builder.toQuery());
    }
    return res.toString();
  }

  public String toQuery(final T fieldValue) {
    // Appends to the clauses already held, then renders all of them, not only the ones for this
    // value.
    appendBundleElement(fieldValue);
    return toQuery();
  }

}
