package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Persistent class for "TeamcityServer" entities: a CI server's url and log-in, and time-outs in
 * seconds; and links to its web pages.
 */
public class TeamcityServerImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "TeamcityServer";
  public static final int DEFAULT_TIMEOUT = 30;

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "socketTimeOut", DEFAULT_TIMEOUT, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "readTimeOut", DEFAULT_TIMEOUT, Integer.class);
    return entity;
  }

  private static String base(Entity server) {
    return StringUtils.removeEnd(StringUtils.trimToEmpty((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null)), "/");
  }

  /**
   * Link to a build's log; the build id is a number or its text form.
   */
  public String getBuildHref(Object buildId, Entity server) {
    return base(server) + "/viewLog.html?buildId=" + buildId;
  }

  public String getBuildTypeHref(String buildTypeId, Entity server) {
    return base(server) + "/viewType.html?buildTypeId=" + buildTypeId;
  }

  public String getChangeHref(long changeId, Entity server) {
    return base(server) + "/viewModification.html?modId=" + changeId;
  }

  public String getProjectHref(String projectId, Entity server) {
    return base(server) + "/project.html?projectId=" + projectId;
  }

  public static Entity constructor() {
    return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * The first server configured, or null.
   */
  public static Entity getDefault() {
    return QueryOperations.getFirst(QueryOperations.queryGetAll(__ENTITY_TYPE__));
  }
}
