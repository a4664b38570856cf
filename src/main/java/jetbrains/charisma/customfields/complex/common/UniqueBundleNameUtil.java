/*
 * Builds bundle names that no existing Bundle uses. For a project that is not yet saved, the name
 * also differs from the bundles linked through that project's own bundle and user fields. The base
 * name is the project name, a space, and then either the given bundle's name or the first plural
 * form of the prototype name. A counter starting at 1 is appended until the name is unique.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UniqueBundleNameUtil {
  private UniqueBundleNameUtil() {
  }

  public static String generateUniqueBundleName(final Entity projectCustomField, Entity bundle) {
    // Reads the project and the prototype name from the project custom field, then delegates.
    return generateUniqueBundleName(AssociationSemantics.getToOne(projectCustomField, "project"), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectCustomField, "prototype"), "name", String.class, null), bundle);
  }

  public static String generateUniqueBundleName(final Entity project, final String prototypeName, final Entity bundle) {
    // A project without a name contributes "<undefined>".
    final StringBuilder name = new StringBuilder((String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"));
    name.append(" ");
    // With no bundle, the first plural form of the prototype name is used instead of a bundle
    // name.
    if(EntityOperations.equals(bundle, null)) {
      name.append(PluralUtil.getPlurals(prototypeName)[0]);
    } else {
      name.append((String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null));
    }

    // The base length lets each retry cut off the previous counter. If "Demo Priorities" and "Demo
    // Priorities1" are taken, the next try is "Demo Priorities2", not "Demo Priorities12".
    int originalLen = name.length();
    String generatedName = name.toString();
    for(int i = 1;!isUniqueName(project, generatedName);) {
      name.setLength(originalLen);
      name.append(i++);
      generatedName = name.toString();
    }

    return name.toString();
  }

  private static boolean isUniqueName (final Entity project, final String name) {
    // Any Bundle entity already carrying this name makes it non-unique, whatever project it
    // belongs to.
    if(!QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", name)))) {
      return false;
    }
    // For a saved project, the global query above is the whole check.
    if(!EntityOperations.isNew(project)) {
      return true;
    }

    // a new project's fields are not yet visible to queries, so check its bundles directly
    if(!QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")))
      .where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return DnqUtils._instanceOf(it, "BundleProjectCustomField");
        }
      })
      .where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return isEqualBundleName((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(it, "BundleProjectCustomField"), "bundle"), "name", String.class, null), name);
        }
      }))) {
      return false;
    }
    // Bundles of user fields are checked the same way, since they share the name space tested
    // above.
    if(!QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")))
      .where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return DnqUtils._instanceOf(it, "UserProjectCustomField");
        }
      })
      .where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return isEqualUserBundleName((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(it, "UserProjectCustomField"), "bundle"), "name", String.class, null), name);
        }
      }))) {
      return false;
    }

    return true;
  }

  private static boolean isEqualBundleName(final Object a, final Object b) {
    // Null-safe equality in which two nulls count as equal, so a bundle without a name matches
    // only a null candidate.
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean isEqualUserBundleName(final Object a, final Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
