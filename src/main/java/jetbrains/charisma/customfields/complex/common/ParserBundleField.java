/*
 * Categorized filter keyword for a bundle custom field prototype. Its key and tree keys come from
 * the BundleCustomFieldType it wraps. A bundle filter value is accepted against the projects that
 * use it for this prototype. getIssueRange serves ranges such as "from X to Y": when both ends are
 * values of one bundle, getRange orders their ordinals, and the issue query keeps issues whose
 * value for this prototype is in that bundle with an ordinal in that span. In every other case
 * getIssueRange returns null.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class ParserBundleField extends CategorizedCustomField {
  private final BundleCustomFieldType customFieldType;

  public ParserBundleField(Entity customFieldPrototype, BundleCustomFieldType customFieldType) {
    super(customFieldPrototype);
    this.customFieldType = customFieldType;
  }

  public String getKey() {
    return customFieldType.getKey();
  }

  protected BundleCustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return customFieldType.getTreeKeys();
  }

  @Override
  protected boolean supportVisualFiltering() {
    return true;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    if (value instanceof BundleFieldFilterCreator) {
      // Bundle values are checked against the projects that use them for this prototype, not
      // against the superclass's rule.
      return acceptsFieldValue(projects, ((BundleFieldFilterCreator) value).getProjectsUsingValue(getCustomFieldPrototype()));
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  public Iterable<Entity> getIssueRange(IFilterField leftBound, IFilterField rightBound, Context context, Entity me) {
    // A null range means the bounds are not two values of one bundle, and the result is then null
    // rather than an empty query.
    Tuples._3<Entity, Integer, Integer> range = getRange(leftBound, rightBound);
    if (range != null) {
      // Both conditions are wrapped with this prototype's id and "Field", so they test the issue's
      // value for this custom field. One condition requires the same bundle and the other the
      // ordinal span.
      return (Iterable<Entity>) QueryOperations.query("Issue", new And(new LinksEqualDecorator(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype()), new LinkEqual("bundle", range._0()), "Field"), new LinksEqualDecorator(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype()), new PropertyRange("ordinal", range._1(), range._2()), "Field")));
    }
    return null;
  }

  protected Tuples._3<Entity, Integer, Integer> getRange(IFilterField leftBound, IFilterField rightBound) {
    if (leftBound instanceof BundleFieldFilterCreator && rightBound instanceof BundleFieldFilterCreator) {
      BundleFieldFilterCreator leftCreator = (BundleFieldFilterCreator) leftBound;
      BundleFieldFilterCreator rightCreator = (BundleFieldFilterCreator) rightBound;

      // Each bound's filter value is treated as a "Field" entity so that its bundle and ordinal
      // can be read.
      Entity leftField = DnqUtils.cast(leftCreator.getFilterValue(), "Field");
      Entity rightField = DnqUtils.cast(rightCreator.getFilterValue(), "Field");

      // Bounds from different bundles produce no range, because ordinals only order values within
      // one bundle.
      if (EntityOperations.equals(AssociationSemantics.getToOne(leftField, "bundle"), AssociationSemantics.getToOne(rightField, "bundle"))) {
        // Both values must carry an ordinal, since each result is unboxed into an int.
        int l = (Integer) PrimitiveAssociationSemantics.get(leftField, "ordinal", Integer.class, null);
        int r = (Integer) PrimitiveAssociationSemantics.get(rightField, "ordinal", Integer.class, null);
        // Bounds given in reverse are swapped. For ordinals 5 and 2, l becomes 2 and r becomes 5,
        // so the tuple is (bundle, 2, 5).
        if (r < l) {
          int c = l;
          l = r;
          r = c;
        }
        return MultiTuple.from(AssociationSemantics.getToOne(leftField, "bundle"), l, r);
      }
    }
    return null;
  }
}
