/*
 * Builds the database in one store session. prepare opens a TransientEntityStoreImpl over a
 * PersistentEntityStoreImpl in the folder, creates every entity, commits, and closes the store
 * whatever happens. user and issue are factories used by prepare: they fill the properties a new
 * user or issue carries and attach it to its owner through aggregation. main is the command-line
 * entry that checks its two arguments and calls prepare.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;

import java.io.File;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;

/**
 * Test helper: writes a database folder whose setup is already complete, through the entity
 * store's own API (no licence is made or checked, no application setting is touched). The folder
 * holds the application meta data with setupComplete, the root user with the given password and
 * the role "Administrator" holding every permission (the store's enum constants of Permission),
 * the guest (banned, as a new install leaves it, with the role "Observer" to read issues and comments), and one project "DEMO" with two issues, the
 * first with a comment.
 *
 * <p>Run from a shell: {@code mvn test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=jetbrains.charisma.main.PreparedDatabase -Dexec.args="DIR PASSWORD"}.
 */
public class PreparedDatabase {
  /**
   * Tests use this to find the project and to build issue keys such as DEMO-1.
   */
  public static final String PROJECT = "DEMO";

  public static void main(String[] args) {
    // Exit status 2 marks a usage error, before any store is opened.
    if (args.length != 2) {
      System.err.println("Usage: PreparedDatabase DIR ROOT_PASSWORD");
      System.exit(2);
    }
    prepare(new File(args[0]), args[1]);
    System.out.println("Prepared " + new File(args[0]).getAbsolutePath());
  }

  public static void prepare(File folder, String rootPassword) {
    // The outer finally closes this store whether the session commits, aborts or throws.
    TransientEntityStoreImpl store = new TransientEntityStoreImpl(new PersistentEntityStoreImpl(folder.getAbsolutePath()), new ModelMetaDataImpl());
    try {
      TransientStoreSession session = store.beginSession("prepare database");
      // done turns true only after commit returns. If any step throws before then, the inner
      // finally aborts the still-open session, so the partial changes are abandoned.
      boolean done = false;
      try {
        // One timestamp is shared by both issues and the comment, so their created and updated
        // times are equal.
        long now = System.currentTimeMillis();

        Entity metaData = session.newEntity("ApplicationMetaData");
        PrimitiveAssociationSemantics.set(metaData, "version", 0, Integer.class);
        PrimitiveAssociationSemantics.set(metaData, "setupComplete", true, Boolean.class);
        // what the setup wizard stores besides
        PrimitiveAssociationSemantics.set(metaData, "maxExportItems", 500, Integer.class);
        PrimitiveAssociationSemantics.set(metaData, "hideLicenseExpirationWarning", false, Boolean.class);
        PrimitiveAssociationSemantics.set(metaData, "restEnabled", true, Boolean.class);

        Entity root = user(session, "root", "Root", false);
        // RunningProgram.get passes its PASSWORD here, and Pages.root later sends that same value
        // to the REST login.
        PrimitiveAssociationSemantics.setHashed(root, "password", rootPassword);
        Entity role = session.newEntity("Role");
        PrimitiveAssociationSemantics.set(role, "name", "Administrator", String.class);
        // Links the role to each constant that the Permission container lists, so Administrator
        // also gains any permission added to that container.
        for (EnumConst permission : PermissionImpl.__CONTAINER__.getAll()) {
          DirectedAssociationSemantics.createToMany(role, "permissions", permission.get());
        }
        // Roles reach a user through a UserRole entity. The user aggregates it under userRoles,
        // with user as the back link, and the UserRole points to the Role.
        Entity rootRole = session.newEntity("UserRole");
        AggregationAssociationSemantics.setManyToOne(root, "userRoles", "user", rootRole);
        DirectedAssociationSemantics.setToOne(rootRole, "role", role);
        // The last argument writes the guest as banned; PageEventAnswersTest relies on this when
        // guest login is refused.
        Entity guest = user(session, "guest", "Guest", true);
        // the guest keeps reading issues and comments, as the unlicensed flags demand
        Entity observer = session.newEntity("Role");
        PrimitiveAssociationSemantics.set(observer, "name", "Observer", String.class);
        // Observer holds exactly these two permissions. PageEventAnswersTest expects Read Issue to
        // show when it adds this role to a group.
        DirectedAssociationSemantics.createToMany(observer, "permissions", PermissionImpl.READ_ISSUE.get());
        DirectedAssociationSemantics.createToMany(observer, "permissions", PermissionImpl.READ_COMMENT.get());
        Entity guestRole = session.newEntity("UserRole");
        AggregationAssociationSemantics.setManyToOne(guest, "userRoles", "user", guestRole);
        DirectedAssociationSemantics.setToOne(guestRole, "role", observer);

        Entity project = session.newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Demo project", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", PROJECT, String.class);
        PrimitiveAssociationSemantics.set(project, "description", "A project for tries and tests", String.class);
        DirectedAssociationSemantics.setToOne(project, "createdBy", root);
        DirectedAssociationSemantics.setToOne(project, "leader", root);

        // Numbers 1 and 2 give the issues DEMO-1 and DEMO-2. MaintenancePagesTest counts these two
        // in its search query.
        Entity first = issue(session, project, root, 1, "The first issue", "Seen on the start page.", now);
        issue(session, project, root, 2, "The second issue", "Seen in the issue list.", now);

        Entity comment = session.newEntity("IssueComment");
        PrimitiveAssociationSemantics.setBlob(comment, "text", "A comment on the first issue.");
        PrimitiveAssociationSemantics.set(comment, "created", now, Long.class);
        DirectedAssociationSemantics.setToOne(comment, "author", root);
        // The first issue aggregates the comment under comments, with issue as the link back.
        AggregationAssociationSemantics.setManyToOne(first, "comments", "issue", comment);

        session.commit();
        done = true;
      } finally {
        if (!done && session.isOpened()) {
          session.abort();
        }
      }
    } finally {
      store.close();
    }
  }

  /**
   * Each user gets its own profile with the values below. The registered time is read per call,
   * not taken from prepare's now.
   */
  private static Entity user(TransientStoreSession session, String login, String fullName, boolean banned) {
    Entity user = session.newEntity("User");
    PrimitiveAssociationSemantics.set(user, "login", login, String.class);
    PrimitiveAssociationSemantics.set(user, "fullName", fullName, String.class);
    PrimitiveAssociationSemantics.set(user, "banned", banned, Boolean.class);
    PrimitiveAssociationSemantics.set(user, "registered", System.currentTimeMillis(), Long.class);
    // the values a new profile starts with
    Entity profile = session.newEntity("UserProfile");
    PrimitiveAssociationSemantics.set(profile, "pageSize", 30, Integer.class);
    PrimitiveAssociationSemantics.set(profile, "welcomeActiveTab", 0, Integer.class);
    // All four section flags start false.
    for (String section : new String[]{"savedSearchesExpanded", "tagsExpanded", "irrelevantSearchesExpanded", "irrelevantTagsExpanded"}) {
      PrimitiveAssociationSemantics.set(profile, section, false, Boolean.class);
    }
    // One-to-one aggregation: the user owns the profile, and the profile's user link points back
    // to it.
    AggregationAssociationSemantics.setOneToOne(user, "profile", "user", profile);
    return user;
  }

  /**
   * number is stored as given and is not checked against other issues in the project, so callers
   * keep the numbers distinct.
   */
  private static Entity issue(TransientStoreSession session, Entity project, Entity reporter, long number, String summary, String description, long now) {
    Entity issue = session.newEntity("Issue");
    PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    PrimitiveAssociationSemantics.setBlob(issue, "description", description);
    PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
    PrimitiveAssociationSemantics.set(issue, "duplicateCluster", 0L, Long.class);
    PrimitiveAssociationSemantics.set(issue, "created", now, Long.class);
    PrimitiveAssociationSemantics.set(issue, "updated", now, Long.class);
    PrimitiveAssociationSemantics.set(issue, "historyUpdated", now, Long.class);
    DirectedAssociationSemantics.setToOne(issue, "reporter", reporter);
    // The reporter is also recorded as the last user to update the issue.
    DirectedAssociationSemantics.setToOne(issue, "updatedBy", reporter);
    // The project aggregates the issue under issues, with project as the link back.
    AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
    return issue;
  }
}
