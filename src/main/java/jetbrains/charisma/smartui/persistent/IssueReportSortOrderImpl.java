/*
 * Defines the four fixed sort orders for report axes as persistent enum constants, each of which
 * writes its display name into the entity's "name" property when updated. run registers both the
 * class instance and the enum container under "IssueReportSortOrder", and the container lists all
 * four constants through getAll. IssueReportImpl uses COUNT_INDEX_ASC as the default for both
 * axes.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueReportSortOrderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueReportSortOrder";

  /**
   * The container is built before the constants exist, but getAll builds its array only when
   * called, so it sees them as long as it is not called during class initialization; no other
   * enums are referenced and no static setup is needed.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{COUNT_INDEX_ASC, COUNT_INDEX_DESC, DISPLAY_NAME_ASC, DISPLAY_NAME_DESC};
    }
    public void initStaticVariables() {
    }
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
  };
  /**
   * Each constant pairs its key, such as COUNT_INDEX_ASC, with a display name, such as "By count,
   * asc", that update stores on the matching entity.
   */
  public static final EnumConst COUNT_INDEX_ASC = new EnumConst("COUNT_INDEX_ASC", "IssueReportSortOrder", __CONTAINER__) {
    public final void update(Entity instance) {
      IssueReportSortOrderImpl.updateConstructor("By count, asc", instance);
    }
  };
  public static final EnumConst COUNT_INDEX_DESC = new EnumConst("COUNT_INDEX_DESC", "IssueReportSortOrder", __CONTAINER__) {
    public final void update(Entity instance) {
      IssueReportSortOrderImpl.updateConstructor("By count, desc", instance);
    }
  };
  public static final EnumConst DISPLAY_NAME_ASC = new EnumConst("DISPLAY_NAME_ASC", "IssueReportSortOrder", __CONTAINER__) {
    public final void update(Entity instance) {
      IssueReportSortOrderImpl.updateConstructor("Natural, asc", instance);
    }
  };
  public static final EnumConst DISPLAY_NAME_DESC = new EnumConst("DISPLAY_NAME_DESC", "IssueReportSortOrder", __CONTAINER__) {
    public final void update(Entity instance) {
      IssueReportSortOrderImpl.updateConstructor("Natural, desc", instance);
    }
  };
  private static final String __CLASS_SIMPLE_NAME__momcap_ = "IssueReportSortOrder";

  public IssueReportSortOrderImpl() {
    super();
  }
  /**
   * Both registrations are needed: one for the persistent class and one for the enum container
   * that lists the constants.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }
  /**
   * Sets only the "name" property; the constant's key is passed separately to EnumConst.
   */
  private static void updateConstructor(String name, Entity instance) {
    PrimitiveAssociationSemantics.set(instance, "name", name, String.class);
  }
}
