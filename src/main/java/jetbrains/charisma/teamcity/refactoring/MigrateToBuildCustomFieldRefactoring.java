/*
 * Moves TeamCity build data into a build custom field. After the inherited apply runs, every
 * build-configuration mapping gets a maintainer and a build field. Then all TeamcityProjectBuild
 * entities are removed, and each step is committed with an intermediate commit. The refactorIssue
 * override copies the buildId and server of an old value onto the same-named Build entry of the
 * new field before handing over to the base class. It reads TeamcityProjectBuild entities, so
 * their deletion has to come after any call to it.
 */
package jetbrains.charisma.teamcity.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.predefined.RefactoringSuppliedField;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.teamcity.persistence.TeamcityBuild;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MigrateToBuildCustomFieldRefactoring extends RefactoringSuppliedField {

    @Override
    public void apply(Entity scopedApp) {
        super.apply(scopedApp);

        refactorMapping();
        // Deletion runs last so that any refactorIssue call made during super.apply can still find
        // the TeamcityProjectBuild linked to an old value.
        deleteTeamcityProjectBuilds();
    }

    private void deleteTeamcityProjectBuilds() {
        for (Entity cp : (Iterable<Entity>) QueryOperations.queryGetAll("TeamcityProjectBuild")) {
            EntityOperations.remove(cp);
        }

        // Flushes the removals through an intermediate commit of the current transient session.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

    protected void refactorIssue(Entity issue, String oldValueName, Entity oldValue) {
        // Finds the TeamcityProjectBuild linking to the old value; its server is copied onto the
        // new build below.
        Entity teamcityProjectBuild = QueryOperations.getFirst(QueryOperations.query("TeamcityProjectBuild", new LinkEqual("build", oldValue)));
        // Takes the build custom field of the issue's project as a bundle field and picks the
        // first bundle child whose name equals the old value's name, cast to Build. Values are
        // matched by name, e.g. an old value named 1.2.3 maps to the bundle entry named 1.2.3.
        Entity newBuild = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(DnqUtils.cast(getNewField().getProjectField(AssociationSemantics.getToOne(issue, "project"), false), "BundleProjectCustomField"), "bundle"), "children")), "Field", new PropertyEqual("name", oldValueName))), "Build");
        // When no entry has that name, nothing is copied, but the base refactorIssue still runs.
        if (!(EntityOperations.equals(newBuild, null))) {
            TeamcityBuild tb = TeamcityBuild.get(newBuild);
            tb.setBuildId(((String) PrimitiveAssociationSemantics.get(oldValue, "buildId", String.class, null)));
            tb.setServer(DnqUtils.cast(AssociationSemantics.getToOne(teamcityProjectBuild, "server"), "TeamcityServer"));
        }
        super.refactorIssue(issue, oldValueName, oldValue);
    }

    private void refactorMapping() {
        // One maintainer is chosen for all mappings: the root user, else the first user with the
        // ADMIN_APP permission, else the first user of any kind.
        Entity someAdmin = ((UserService) ServiceLocator.getBean("userService")).getRoot();

        if (EntityOperations.equals(someAdmin, null)) {
            someAdmin = QueryOperations.getFirst(UserImpl.getUsersWithPermission(PermissionImpl.ADMIN_APP.get(), null));
        }

        if (EntityOperations.equals(someAdmin, null)) {
            someAdmin = QueryOperations.getFirst(QueryOperations.queryGetAll("User"));
        }

        for (Entity mapping : Sequence.fromIterable((((Iterable<Entity>) QueryOperations.queryGetAll("TeamcityBuildConfMapping"))))) {
            DirectedAssociationSemantics.setToOne(mapping, "maintainer", someAdmin);
            // The build field becomes the first of the fields returned by getBuildFields for this
            // mapping.
            DirectedAssociationSemantics.setToOne(mapping, "buildField", QueryOperations.getFirst(((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(mapping, "TeamcityBuildConfMapping")).getBuildFields(mapping)));
        }

        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
}
