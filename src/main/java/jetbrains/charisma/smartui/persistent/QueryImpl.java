/*
 * Backs "Query" entities, which hold a search string and a date. The static constructor fetches
 * the instance that run registers under the type name and creates an entity with its query text.
 * touch stamps the date with the current time in milliseconds. getQueryPresentation shows the
 * text, or "<empty>" when the text is null or empty.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class QueryImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "Query";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String query, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    return entity;
  }

  public void destructor(Entity _this_) {
    super.destructor(_this_);
  }

  public String getQueryPresentation(Entity _this_) {
    // StringUtils.isEmpty treats null and "" alike, so an entity whose query property was never
    // set also shows "<empty>".
    return (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(_this_, "query", String.class, null)) ? "<empty>" : (String) PrimitiveAssociationSemantics.get(_this_, "query", String.class, null));
  }

  public void touch(Entity _this_) {
    // RecentQueryCache sorts stored Query entities on this date, so touching one changes its place
    // in the recent history.
    PrimitiveAssociationSemantics.set(_this_, "date", System.currentTimeMillis());
  }

  public static Entity constructor(String query) {
    return ((QueryImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(query, __ENTITY_TYPE__);
  }
}
