package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for "IssueLinkType" entities: a name, an outward name read from the source
 * ("duplicates") and, for a directed type, an inward name read from the target ("is duplicated by").
 * An undirected type reads the same both ways.
 */
public class IssueLinkTypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueLinkType";
  public static final String DUPLICATE = "Duplicate";

  public IssueLinkTypeImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String outwardName, String inwardName, boolean directed, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "outwardName", outwardName, String.class);
    PrimitiveAssociationSemantics.set(entity, "inwardName", directed ? inwardName : outwardName, String.class);
    PrimitiveAssociationSemantics.set(entity, "directed", directed, Boolean.class);
    return entity;
  }

  public String getOutwardName(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "outwardName", String.class, null);
  }

  /**
   * The inward name of a directed type; an undirected type answers its outward name.
   */
  public String getInwardName(Entity entity) {
    if (isDirected(entity)) {
      return (String) PrimitiveAssociationSemantics.get(entity, "inwardName", String.class, null);
    }
    return getOutwardName(entity);
  }

  public String getLinkName(boolean outward, Entity entity) {
    return outward ? getOutwardName(entity) : getInwardName(entity);
  }

  public boolean isDirected(Entity entity) {
    Boolean directed = (Boolean) PrimitiveAssociationSemantics.get(entity, "directed", Boolean.class, null);
    return directed != null && directed;
  }

  /**
   * Links of this type that are not kept only for history.
   */
  public int getLinksCount(Entity entity) {
    return QueryOperations.getSize(QueryOperations.query(null, "IssueLink", new And(new LinkEqual("linkType", entity), new UnaryNot(new PropertyEqual("historical", true)))));
  }

  public static Entity constructor() {
    return constructor("New Link Type", "relates to", "relates to", false);
  }

  public static Entity constructor(String name, String outwardName, String inwardName, boolean directed) {
    return ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, outwardName, inwardName, directed, __ENTITY_TYPE__);
  }

  /**
   * The type with this name, or null.
   */
  public static Entity getLinkType(String name) {
    if (name == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkType", new PropertyEqual("name", name)));
  }

  public static Entity getDuplicateLink() {
    return getLinkType(DUPLICATE);
  }

  /**
   * Maps a link type of the imported tracker, given by its id or name, to the type of the same
   * name here, ignoring case; null when there is none.
   */
  public static Entity getJIRALinkType(String jiraLinkType) {
    if (jiraLinkType == null) {
      return null;
    }
    for (Entity type : QueryOperations.queryGetAll("IssueLinkType")) {
      String name = (String) PrimitiveAssociationSemantics.get(type, "name", String.class, null);
      if (jiraLinkType.trim().equalsIgnoreCase(name)) {
        return type;
      }
    }
    return null;
  }

  /**
   * Every name a link can be given in a command: the outward name of each type and, for a directed
   * type, its inward name too.
   */
  public static Iterable<String> getLinkTypes() {
    List<String> result = new ArrayList<String>();
    for (Entity type : QueryOperations.queryGetAll("IssueLinkType")) {
      IssueLinkTypeImpl impl = (IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(type, __ENTITY_TYPE__);
      String outward = impl.getOutwardName(type);
      if (outward != null && !result.contains(outward)) {
        result.add(outward);
      }
      String inward = impl.getInwardName(type);
      if (inward != null && !result.contains(inward)) {
        result.add(inward);
      }
    }
    return result;
  }

  /**
   * Creates each default link type whose name is not taken yet.
   */
  public static void createIssueLinkTypeIfNotExists() {
    createIfNotExists("Relates", "relates to", "relates to", false);
    createIfNotExists("Depend", "depends on", "is required for", true);
    createIfNotExists(DUPLICATE, "duplicates", "is duplicated by", true);
    createIfNotExists("Subtask", "parent for", "subtask of", true);
  }

  private static void createIfNotExists(String name, String outwardName, String inwardName, boolean directed) {
    if (EntityOperations.equals(getLinkType(name), null)) {
      constructor(name, outwardName, inwardName, directed);
    }
  }
}
