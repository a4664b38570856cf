/*
 * Persistent class for ProjectVersion entities. run registers this instance under that type, and
 * the static constructor looks it up and delegates to _constructor, so run must have run before
 * any version is created. New versions start neither released nor archived. createCopy builds a
 * version in another bundle from a source's ordinal, name, description, release date and flags.
 * The two static queries return versions from every bundle, ordered only by the released flag.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectVersionImpl extends FieldImpl {

  private static String __ENTITY_TYPE__ = "ProjectVersion";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(int ord, String name, Entity bundle, String entityType) {
    // The argument order differs from this method's: the base takes bundle, name, ordinal, a null
    // value and the type.
    Entity __instance__ = super._constructor(bundle, name, ord, null, entityType);
    PrimitiveAssociationSemantics.set(__instance__, "released", false, Boolean.class);
    PrimitiveAssociationSemantics.set(__instance__, "archived", false, Boolean.class);
    return __instance__;
  }

  public Entity createCopy(Entity bundle, Entity source) {
    // Keeps the source's ordinal, so the copy holds the same position in its new bundle.
    Entity value = ProjectVersionImpl.constructor(PrimitiveAssociationSemantics.<Integer>get(source, "ordinal", Integer.class, null), PrimitiveAssociationSemantics.<String>get(source, "name", String.class, null), DnqUtils.<Entity>cast(bundle, "ProjectVersionsBundle"));
    // A source without a description gives a copy without one.
    PrimitiveAssociationSemantics.set(value, "description", PrimitiveAssociationSemantics.<String>get(source, "description", String.class, null), String.class);
    // The release date is copied as a Long. The flags below replace the false defaults set by
    // _constructor with the source's values.
    PrimitiveAssociationSemantics.set(value, "releaseDate", PrimitiveAssociationSemantics.<Long>get(source, "releaseDate", null));
    PrimitiveAssociationSemantics.set(value, "released", PrimitiveAssociationSemantics.<Boolean>get(source, "released", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(value, "archived", PrimitiveAssociationSemantics.<Boolean>get(source, "archived", Boolean.class, null), Boolean.class);
    return value;
  }

  public static Entity constructor(int ord, String name, Entity bundle) {
    // Uses the instance registered by run and passes the ProjectVersion type name.
    return ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ord, name, bundle, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> getUnreleasedThenReleased() {
    // Versions whose released flag is not true, including those where it is unset, come first,
    // followed by released ones. Archived versions are included in both parts.
    return QueryOperations.concat(QueryOperations.<Entity>query(null, "ProjectVersion", new UnaryNot(new PropertyEqual("released", true))), QueryOperations.<Entity>query(null, "ProjectVersion", new PropertyEqual("released", true)));
  }

  public static Iterable<Entity> getReleasedThenUnreleased() {
    return QueryOperations.concat(QueryOperations.<Entity>query(null, "ProjectVersion", new PropertyEqual("released", true)), QueryOperations.<Entity>query(null, "ProjectVersion", new UnaryNot(new PropertyEqual("released", true))));
  }
}
