/*
 * Declares "ActivityState" as a persistent enumeration with three constants: NORMAL, OVERDUE and
 * RESOLVED. The container lists all of them and references no other enums. When a constant's
 * entity is updated, it writes its display name into the "name" property through
 * updateConstructor. run registers both the class instance and the container under the entity
 * type.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ActivityStateImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ActivityState";

  /**
   * getAll must list every constant declared below, or that constant is missing from the enum set;
   * initStaticVariables has nothing to set up.
   */
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public EnumConst[] getAll() {
      return new EnumConst[] {NORMAL, OVERDUE, RESOLVED};
    }

    public EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[] {};
    }

    public void initStaticVariables() {
    }
  };

  /**
   * Each constant's update maps to one display name: "Normal", "Overdue" or "Resolved".
   */
  public final static EnumConst NORMAL = new EnumConst("NORMAL", "ActivityState", __CONTAINER__) {
    public final void update(Entity ent) {
      updateConstructor("Normal", ent);
    }
  };

  public final static EnumConst OVERDUE = new EnumConst("OVERDUE", "ActivityState", __CONTAINER__) {
    public final void update(Entity ent) {
      updateConstructor("Overdue", ent);
    }
  };

  public final static EnumConst RESOLVED = new EnumConst("RESOLVED", "ActivityState", __CONTAINER__) {
    public final void update(Entity ent) {
      updateConstructor("Resolved", ent);
    }
  };

  private static final String __CLASS_SIMPLE_NAME__ = "ActivityState";

  public ActivityStateImpl() {
    super();
  }

  /**
   * Both registrations share the key "ActivityState", so class lookups and enum lookups resolve to
   * this type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * Writes only the "name" string; the constant's identifier ("NORMAL" etc.) is passed to
   * EnumConst separately.
   */
  private static void updateConstructor(String name, Entity it) {
    PrimitiveAssociationSemantics.set(it, "name", name, String.class);
  }

}
