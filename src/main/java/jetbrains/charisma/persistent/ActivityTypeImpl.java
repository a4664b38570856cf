/*
 * Declares "ActivityType" as a persistent enumeration with a single constant. Its update writes a
 * human-readable text into the "description" property. run registers both the class instance and
 * the enum container under "ActivityType".
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ActivityTypeImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ActivityType";

  /**
   * getAll returns the single constant; a new type must be added here as well as declared.
   */
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public EnumConst[] getAll() {
      return new EnumConst[] {ASSIGN_ISSUE_TO_DEVELOPER};
    }

    public EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[] {};
    }

    public void initStaticVariables() {
    }
  };

  /**
   * Its entity's "description" is set to "Assign issue to developer" on update.
   */
  public final static EnumConst ASSIGN_ISSUE_TO_DEVELOPER = new EnumConst("ASSIGN_ISSUE_TO_DEVELOPER", "ActivityType", __CONTAINER__) {
    public final void update(Entity ent) {
      updateConstructor("Assign issue to developer", ent);
    }
  };

  private static final String __CLASS_SIMPLE_NAME__ = "ActivityType";

  public ActivityTypeImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * Writes the "description" property, unlike ActivityState, which uses "name".
   */
  private static void updateConstructor(String description, Entity it) {
    PrimitiveAssociationSemantics.set(it, "description", description, String.class);
  }

}
