/*
 * Wraps a build entity to read and write TeamCity data on it: a link to a server entity, plus the
 * build type id, build type name and build id stored as string properties. The wrapper holds no
 * state beyond the entity reference, so every value lives on the entity itself.
 * registerAssociation declares the zero-or-one directed link from Build to TeamcityServer under
 * the same name that getServer and setServer use.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class TeamcityBuild {
  public static final String TEAMCITY_BUILD_NUMBER = "${build}";
  /**
   * Reserved names, wrapped in double underscores, under which the link and properties are kept on
   * the build entity.
   */
  private static final String TEAMCITY_SERVER = "__teamcity_server__";
  private static final String TEAMCITY_BUILD_ID = "__teamcity_buildid__";
  private static final String TEAMCITY_BUILD_TYPE_ID = "__teamcity_buildtype_id__";
  private static final String TEAMCITY_BUILD_TYPE_NAME = "__teamcity_buildtype_name__";
  private Entity build;

  private TeamcityBuild(Entity build) {
    this.build = build;
  }

  public Entity getServer() {
    // Follows the server link and casts the target to the TeamcityServer type.
    return DnqUtils.cast(AssociationSemantics.getToOne(build, TEAMCITY_SERVER), "TeamcityServer");
  }

  public void setServer(Entity server) {
    DirectedAssociationSemantics.setToOne(build, TEAMCITY_SERVER, server);
  }

  public String getBuildTypeId() {
    // Gives null when the property was never set, since null is passed as the default.
    return (String) PrimitiveAssociationSemantics.get(build, TEAMCITY_BUILD_TYPE_ID, String.class, null);
  }

  public void setBuildTypeId(String id) {
    PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_TYPE_ID, id);
  }

  public String getBuildTypeName() {
    return (String) PrimitiveAssociationSemantics.get(build, TEAMCITY_BUILD_TYPE_NAME, String.class, null);
  }

  public void setBuildTypeName(String name) {
    PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_TYPE_NAME, name);
  }

  public String getBuildId() {
    return (String) PrimitiveAssociationSemantics.get(build, TEAMCITY_BUILD_ID, String.class, null);
  }

  public void setBuildId(String id) {
    PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_ID, id);
  }

  /**
   * A new wrapper is made on each call, so two wrappers for one entity read and write the same
   * stored values.
   */
  @NotNull
  public static TeamcityBuild get(Entity b) {
    return new TeamcityBuild(b);
  }

  /*package*/
  static void registerAssociation() {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("Build",
        "TeamcityServer", AssociationType.Directed,
        TEAMCITY_SERVER,
        AssociationEndCardinality._0_1, false, true, false, true, null, null,
        false, false, false, false);
  }
}
