/*
 * Keeps one TeamcityIssue entry per issue; find looks it up and optionally creates it. addChange
 * skips a commit already stored for the same server, copies the REST change into a new
 * TeamcityChange, and attaches it to the entry. It then matches the committer through findUser,
 * which stores a reason code, and runs the comment's commands through runCommands and runCommand.
 * The per-command results are saved on the change. Each command runs under a temporary server
 * principal that is set before it and unset in a finally block.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistent class for "TeamcityIssue" entities: the commits (TeamcityChange) that the CI server
 * reported for an issue. A commit is stored once per server; its committer is matched to a user
 * by email, and the text after the issue id on a line of its comment is run as a command for the
 * issue on that user's behalf.
 */
public class TeamcityIssueImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "TeamcityIssue";
  protected static Log log = LogFactory.getLog(TeamcityIssueImpl.class);
  /**
   * Stored in the change's "userNotFoundReason"; USER_FOUND is stored as well when a user was
   * matched.
   */
  public static final byte USER_FOUND = -1;
  public static final byte NO_USER_INFO = 1;
  public static final byte NO_TEAMCITY_USER = 2;
  public static final byte NO_EMAIL = 3;
  public static final byte NO_USER_WITH_EMAIL = 4;
  public static final byte SEVERAL_USERS_WITH_EMAIL = 5;
  public static final byte USER_INFO_ERROR = 6;

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity issue, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Links the new entry to its issue at creation; find relies on this link to locate it later.
    DirectedAssociationSemantics.setToOne(entity, "issue", issue);
    return entity;
  }

  /**
   * The issue's entry; null when there is none and create is false.
   */
  public static Entity find(Entity issue, boolean create) {
    // Returns the first entry linked to the issue; a new one is made only when there is none and
    // create is true.
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("issue", issue)));
    if (EntityOperations.equals(result, null) && create) {
      result = ((TeamcityIssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, __ENTITY_TYPE__);
    }
    return result;
  }

  public Iterable<Entity> getChanges(Entity entity) {
    return AssociationSemantics.getToMany(entity, "changes");
  }

  /**
   * Stores the commit for the issue unless it is stored already.
   */
  public void addChange(TeamcityRest rest, Change c, Entity entity) {
    Entity server = rest.getTeamcityServer();
    // Change ids are compared together with the server, because two servers can report the same
    // id.
    for (Entity existing : getChanges(entity)) {
      Long id = (Long) PrimitiveAssociationSemantics.get(existing, "id", Long.class, null);
      // Entries without a stored id never count as duplicates.
      if (id != null && id == c.id && EntityOperations.equals(AssociationSemantics.getToOne(existing, "server"), server)) {
        return;
      }
    }
    Entity change = TeamcityChangeImpl.constructor();
    PrimitiveAssociationSemantics.set(change, "id", c.id, Long.class);
    PrimitiveAssociationSemantics.set(change, "version", c.version, String.class);
    PrimitiveAssociationSemantics.set(change, "date", TeamcityRest.toDatetime(c.date), Long.class);
    // When the change has no file list, the count is stored as 0.
    PrimitiveAssociationSemantics.set(change, "files", c.files == null ? 0 : c.files.files.size(), Integer.class);
    PrimitiveAssociationSemantics.set(change, "teamcityUserName", c.username, String.class);
    PrimitiveAssociationSemantics.setBlob(change, "comment", c.comment);
    DirectedAssociationSemantics.setToOne(change, "server", server);
    // The aggregation sets both directions: the entry's "changes" and the change's "issue".
    AggregationAssociationSemantics.createOneToMany(entity, "changes", "issue", change);
    // Runs after the change is stored, because findUser writes the user link and the reason onto
    // it.
    Entity user = findUser(rest, c, change);
    Entity issue = AssociationSemantics.getToOne(entity, "issue");
    ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(change, "TeamcityChange")).setCommandExecutionInfos(runCommands(c.comment, issue, user), change);
  }

  /**
   * The user the committer is, by the email the CI server has for them; the reason when not found
   * is kept in "userNotFoundReason".
   */
  private static Entity findUser(TeamcityRest rest, Change c, Entity change) {
    byte reason;
    Entity user = null;
    // With no user reference on the commit, the CI server is not asked and the reason is
    // NO_USER_INFO.
    if (c.user == null) {
      reason = NO_USER_INFO;
    } else {
      try {
        User tcUser = rest.getUser(c.user);
        if (tcUser == null) {
          reason = NO_TEAMCITY_USER;
        } else if (StringUtils.isEmpty(tcUser.email)) {
          reason = NO_EMAIL;
        } else {
          Iterable<Entity> users = QueryOperations.query(null, "User", new PropertyEqual("email", tcUser.email));
          // The email must match exactly one user; two users sharing it give
          // SEVERAL_USERS_WITH_EMAIL and leave the change without a user.
          int count = QueryOperations.getSize(users);
          if (count == 0) {
            reason = NO_USER_WITH_EMAIL;
          } else if (count > 1) {
            reason = SEVERAL_USERS_WITH_EMAIL;
          } else {
            reason = USER_FOUND;
            user = QueryOperations.getFirst(users);
            DirectedAssociationSemantics.setToOne(change, "user", user);
          }
        }
      } catch (RuntimeException e) {
        if (log.isWarnEnabled()) {
          log.warn("Can't read CI user of change " + c.id, e);
        }
        reason = USER_INFO_ERROR;
      }
    }
    // Written in every case, including USER_FOUND, so the reason always reflects the latest
    // lookup.
    PrimitiveAssociationSemantics.set(change, "userNotFoundReason", reason, Byte.class);
    return user;
  }

  /**
   * For each mention of the issue's id in the comment, the rest of that line is a command for the
   * issue, run as the committer. Nothing runs without a committer.
   */
  private static List<CommandExecutionInfo> runCommands(String comment, Entity issue, Entity user) {
    List<CommandExecutionInfo> infos = new ArrayList<CommandExecutionInfo>();
    // With no comment or no issue the result is empty, and setCommandExecutionInfos then stores an
    // empty blob.
    if (comment == null || EntityOperations.equals(issue, null)) {
      return infos;
    }
    String issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    // The id is quoted and bounded by word boundaries: for id "PR-12", "PR-12 Fixed" matches but
    // "PR-123" does not.
    Matcher m = Pattern.compile("\\b" + Pattern.quote(issueId) + "\\b").matcher(comment);
    while (m.find()) {
      // The command runs from just after the id to the end of that line, or to the end of the
      // comment on its last line.
      int lineEnd = comment.indexOf('\n', m.end());
      if (lineEnd < 0) {
        lineEnd = comment.length();
      }
      String command = comment.substring(m.end(), lineEnd);
      // Start skips leading whitespace. For the comment "PR-12  Fixed", m.end() is 5 and the raw
      // command is "  Fixed"; the 2 leading spaces make start 7, and the range is 7..12.
      int start = m.end() + (command.length() - StringUtils.stripStart(command, null).length());
      command = command.trim();
      // A mention with nothing after it on its line gets no entry.
      if (command.length() == 0) {
        continue;
      }
      CommandExecutionInfo info = new CommandExecutionInfo(start, start + command.length());
      // Without a committer the command is recorded with an error and never run.
      if (EntityOperations.equals(user, null)) {
        info.setErrorText("The committer is not known, so the command was not applied");
      } else {
        String error = runCommand(command, issue, user);
        if (error != null) {
          info.setErrorText(error);
        }
      }
      infos.add(info);
    }
    return infos;
  }

  private static String runCommand(String command, Entity issue, Entity user) {
    PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
    // The command runs as the committer; the finally block unsets the principal on normal return,
    // on a parse error and on an exception.
    principalManager.setTemporaryServerPrincipal(user);
    try {
      // The command context is the issue's project, with only this issue selected.
      Context context = new Context(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue));
      List<Entity> selected = new ArrayList<Entity>();
      selected.add(issue);
      context.setSelectedIssues(selected);
      ICommandList commandList = CommandUtil.parse(command, context);
      // A command that fails to parse is not executed; its error text comes from getText.
      if (commandList.hasErrors()) {
        return "Can't apply command: " + commandList.getText();
      }
      commandList.execute(null);
      return null;
    } catch (RuntimeException e) {
      // Failures become error text instead of propagating, so the loop in runCommands goes on to
      // the next mention.
      return "Can't apply command: " + e.getMessage();
    } finally {
      principalManager.unsetTemporaryServerPrincipal();
    }
  }
}
