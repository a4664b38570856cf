package jetbrains.charisma.admin;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.database.Entity;

/**
 * An issue to import, with users, group and custom field values already resolved. Custom fields
 * map a project custom field to its values.
 */
public interface IssueStub {
  long getNumberInProject();

  String getSummary();

  String getDescription();

  Long getCreated();

  Long getUpdated();

  Entity getUpdater();

  Long getResolved();

  Entity getReporter();

  List<Entity> getVoters();

  int getVotes();

  List<Entity> getWatchers();

  Entity getPermittedGroup();

  Map<Entity, Iterable<Object>> getCustomFields();

  List<IssueCommentStub> getComments();
}
