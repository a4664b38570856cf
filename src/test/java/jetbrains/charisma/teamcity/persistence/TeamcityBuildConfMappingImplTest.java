/*
 * Tests the sync between a project and a build configuration on the CI server: the CI project name
 * and last build number are pulled in, the commit naming an issue is linked to it, the mapping's
 * command runs only for builds after an issue's fix, and a stored cron period triggers the sync.
 * Each test starts a CiServerStandIn from ciServer(), builds the server and mapping entities with
 * mapping() inside an InProgram session, and stops the CI server in a finally block. The
 * "teamcityServerSettings" bean is shared by all tests, so each test turns its enabled flag off
 * again before it finishes.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.buildServer.standin.CiServerStandIn;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

/** Sync of a build configuration with the CI server stand-in ("Run", and the schedule): the commit naming an issue is linked to it. */
public class TeamcityBuildConfMappingImplTest {
  /**
   * Sets up one CI project p1 with one build type bt1, change 11 whose message names DEMO-2, and
   * build 21 numbered 1.1 that holds change 11. The server is already started when it is returned,
   * so the caller owns stopping it. The command test still adds builds after this call.
   */
  private static CiServerStandIn ciServer() throws Exception {
    CiServerStandIn ci = new CiServerStandIn(0, "admin", "secret");
    ci.addProject("p1", "Demo CI");
    ci.addBuildType("p1", "bt1", "Build");
    ci.addChange("p1", 11, "abc123", "dev", "20261201T100000+0000", "Fixes DEMO-2 for good");
    ci.addBuild("bt1", 21, "1.1", "SUCCESS", "20261201T110000+0000", "20261201T111000+0000", 11);
    ci.start();
    return ci;
  }

  /** With the integration on, maps DEMO to the stand-in's build configuration (in the caller's session). */
  private static Entity mapping(CiServerStandIn ci) {
    // Processing needs the shared integration flag switched on; callers turn it off before their
    // session ends.
    PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("teamcityServerSettings"), "enabled", true, Boolean.class);
    // The server entity gets the CiServerStandIn URL and the same login and password the CI server
    // was created with, so requests made during processing are accepted.
    Entity server = TeamcityServerImpl.constructor();
    PrimitiveAssociationSemantics.set(server, "url", ci.getUrl(), String.class);
    PrimitiveAssociationSemantics.set(server, "login", "admin", String.class);
    PrimitiveAssociationSemantics.set(server, "password", "secret", String.class);
    Entity mapping = TeamcityBuildConfMappingImpl.constructor();
    DirectedAssociationSemantics.setToOne(mapping, "server", server);
    // The mapping links PreparedDatabase's DEMO project to CI project p1 and build type bt1, the
    // ones ciServer() created.
    DirectedAssociationSemantics.setToOne(mapping, "project", ProjectImpl.findProject(PreparedDatabase.PROJECT));
    PrimitiveAssociationSemantics.set(mapping, "teamcityProjectId", "p1", String.class);
    PrimitiveAssociationSemantics.set(mapping, "teamcityBuildTypeId", "bt1", String.class);
    // Flushes the new entities so process() and any later session can see them; the schedule test
    // reads the mapping from other sessions and depends on this commit.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return mapping;
  }

  @Test
  public void syncLinksCommitToTheIssueItNames() throws Exception {
    // Here the mapping is processed once, by a direct call rather than through the schedule.
    final CiServerStandIn ci = ciServer();
    try {
      String state = InProgram.inSession(new InProgram.Work<String>() {
        public String run() {
          Entity mapping = mapping(ci);
          ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(mapping, "TeamcityBuildConfMapping")).process(mapping);
          // Both values come from the CI server: "Demo CI" is p1's name and "1.1" is the number of
          // build 21.
          Assert.assertEquals("Demo CI", PrimitiveAssociationSemantics.get(mapping, "teamcityProjectName", String.class, null));
          Assert.assertEquals("1.1", PrimitiveAssociationSemantics.get(mapping, "teamcityLastBuildNumber", String.class, null));
          // A CI issue entity found for issue 2 shows that the message of change 11, which names
          // DEMO-2, was linked to that issue.
          Assert.assertFalse(EntityOperations.equals(TeamcityIssueImpl.find(InProgram.issue(2), false), null));
          // The flag is turned off before the state message is read, so the message must still
          // report the finished sync.
          PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("teamcityServerSettings"), "enabled", false, Boolean.class);
          return ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).getStateMessage(mapping);
        }
      });
      // The state string is also the assertion message, so a failure shows what was reported
      // instead of "Synchronized at".
      Assert.assertTrue(state, state.contains("Synchronized at"));
    } finally {
      ci.stop();
    }
  }

  /** An issue resolved between builds 1.1 and 12 gets the command of build 12 only, not again from the later build 13. */
  @Test
  public void commandRunsOnlyForTheBuildAfterTheFix() throws Exception {
    final CiServerStandIn ci = ciServer();
    // Builds 22 ("12") and 23 ("13") both contain change 11 and finish after build 21. They are
    // added after start().
    ci.addBuild("bt1", 22, "12", "SUCCESS", "20261201T120000+0000", "20261201T121000+0000", 11);
    ci.addBuild("bt1", 23, "13", "SUCCESS", "20261201T130000+0000", "20261201T131000+0000", 11);
    try {
      InProgram.inSession(new InProgram.Work<Object>() {
        public Object run() {
          Entity mapping = mapping(ci);
          // Last build id 21 marks build 1.1 as already handled, so only builds 22 and 23 are new
          // to this process() call.
          PrimitiveAssociationSemantics.set(mapping, "teamcityLastBuildId", 21L, Long.class);
          // The test expects ${build} to be replaced by the build number, giving tag b12 from
          // build 12.
          PrimitiveAssociationSemantics.set(mapping, "command", "tag b${build}", String.class);
          // The mapping's fields are stored here, before the issue's resolved time is set.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // resolved at 11:30, left uncommitted (a flush would clear it, DEMO-2's state being unresolved)
          PrimitiveAssociationSemantics.set(InProgram.issue(2), "resolved", 1796124600000L, Long.class);
          ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(mapping, "TeamcityBuildConfMapping")).process(mapping);
          // Both the flag and the resolved time are reset inside the same session, so DEMO-2 stays
          // unresolved for other tests.
          PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("teamcityServerSettings"), "enabled", false, Boolean.class);
          PrimitiveAssociationSemantics.set(InProgram.issue(2), "resolved", null, Long.class);
          return null;
        }
      });
      // The tags are read in a new session, so only what process() stored is counted.
      String tags = InProgram.inSession(new InProgram.Work<String>() {
        public String run() {
          // Every name is followed by a space, so "b12 " matches the whole tag b12 and not a
          // longer name that starts with it.
          String names = "";
          for (Entity tag : AssociationSemantics.getToMany(InProgram.issue(2), "tags")) {
            names += PrimitiveAssociationSemantics.get(tag, "name", String.class, null) + " ";
          }
          return names;
        }
      });
      // b12 must be present and b13 absent: the command is applied once, for the first build after
      // the fix.
      Assert.assertTrue(tags, tags.contains("b12 ") && !tags.contains("b13"));
    } finally {
      ci.stop();
    }
  }

  /** With nothing pressed, Quartz syncs the mappings on the period the settings store, from the moment it is stored. */
  @Test
  public void mappingIsSyncedOnTheStoredPeriod() throws Exception {
    final CiServerStandIn ci = ciServer();
    try {
      // The mapping is created and committed in its own session; the polling loop then reads it
      // from fresh sessions.
      final Entity mapping = InProgram.inSession(new InProgram.Work<Entity>() {
        public Entity run() {
          return mapping(ci);
        }
      });
      // In Quartz cron syntax, which has a leading seconds field, this expression fires every
      // second, so a sync should happen well before the deadline.
      period("* * * * * ?", true);
      // Polls every 200 ms for up to 20 seconds until the last build number reads 1.1. After the
      // deadline the assertion fails the test.
      long end = System.currentTimeMillis() + 20000;
      while (!"1.1".equals(InProgram.inSession(new InProgram.Work<String>() {
        public String run() {
          return PrimitiveAssociationSemantics.get(mapping, "teamcityLastBuildNumber", String.class, null);
        }
      }))) {
        Assert.assertTrue("not synced on schedule", System.currentTimeMillis() < end);
        Thread.sleep(200);
      }
    } finally {
      // Restores the default period and turns the integration off, also when the poll fails.
      period(TeamcityServerSettingsImpl.DEFAULT_CRON_EXPRESSION, false);
      ci.stop();
    }
  }

  /**
   * Stores the shared enabled flag and the cron expression in a session of its own; the schedule
   * test relies on setCronExpression to put the new period into effect.
   */
  private static void period(final String cron, final boolean enabled) throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity settings = (Entity) ServiceLocator.getBean("teamcityServerSettings");
        PrimitiveAssociationSemantics.set(settings, "enabled", enabled, Boolean.class);
        ((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "TeamcityServerSettings")).setCronExpression(cron, settings);
        return null;
      }
    });
  }
}
