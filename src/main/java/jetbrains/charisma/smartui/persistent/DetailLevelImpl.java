/*
 * Defines the persistent enum DetailLevel as three constants and registers them with the
 * persistence layer. Each constant, when asked to update its entity, writes an ordinal, a title
 * and a style class through updateConstructor. getSorted reads the stored entities back, ordered
 * by that ordinal. The ordinal is the only thing that fixes the display order, so reordering or
 * adding levels means changing those numbers.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent enum "DetailLevel": how much of each issue a list shows, from least to most: only the
 * summary, the summary with properties, or with the description too. Each has a title and the CSS
 * class of its toolbar button.
 */
public class DetailLevelImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DetailLevel";
  /**
   * The container lists the constants in ordinal order and refers to no other enum containers; it
   * has no static variables to set up.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{SUMMARY, PROPERTIES, DESCRIPTION};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };
  public static final EnumConst SUMMARY = new EnumConst("SUMMARY", "DetailLevel", __CONTAINER__) {
    public final void update(Entity e) {
      // Ordinal 0 is the first entry getSorted returns; PROPERTIES (1) and DESCRIPTION (2) follow,
      // so two levels with the same ordinal would have no fixed order between them.
      updateConstructor(0, "Summary", "summary", e);
    }
  };
  public static final EnumConst PROPERTIES = new EnumConst("PROPERTIES", "DetailLevel", __CONTAINER__) {
    public final void update(Entity e) {
      updateConstructor(1, "Summary and properties", "properties", e);
    }
  };
  public static final EnumConst DESCRIPTION = new EnumConst("DESCRIPTION", "DetailLevel", __CONTAINER__) {
    public final void update(Entity e) {
      updateConstructor(2, "Summary, properties and description", "description", e);
    }
  };

  public void run() {
    // Registers this instance and the container under the "DetailLevel" type name, the same key
    // that the getPersistentClassInstance lookups use.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  private static void updateConstructor(int ordinal, String title, String styleClass, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "ordinal", ordinal, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
    PrimitiveAssociationSemantics.set(entity, "styleClass", styleClass, String.class);
  }

  /**
   * The levels from least to most detail.
   */
  public static Iterable<Entity> getSorted() {
    // Sorts ascending on "ordinal", giving SUMMARY (0), PROPERTIES (1), DESCRIPTION (2).
    return QueryOperations.query(QueryOperations.queryGetAll(__ENTITY_TYPE__), __ENTITY_TYPE__, new SortByProperty(null, "ordinal", true));
  }
}
