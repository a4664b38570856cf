/*
 * Mutable bean behind IssueStub: each field has a getter and a setter, nothing is checked or
 * copied, and lists and maps are shared with the caller.
 */
package jetbrains.charisma.admin;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.database.Entity;

/**
 * Plain holder of an issue to import, filled field by field while the import data is checked.
 */
public class IssueStubImpl implements IssueStub {
  /**
   * Stays -1 until a number is set; ImportUtil stores whatever number it finds.
   */
  private long numberInProject = -1;
  private String summary;
  private String description;
  private Long created;
  /**
   * Null makes ImportUtil use the creation time as the update time.
   */
  private Long updated;
  /**
   * Null makes ImportUtil use the reporter as the updater.
   */
  private Entity updater;
  /**
   * Null leaves the imported issue unresolved.
   */
  private Long resolved;
  private Entity reporter;
  /**
   * Null or empty means no voters; the list need not match votes.
   */
  private List<Entity> voters;
  /**
   * Stored as given when positive; ImportUtil clamps negative counts to 0.
   */
  private int votes;
  /**
   * Each watcher is made to watch the imported issue; null means none.
   */
  private List<Entity> watchers;
  private Entity permittedGroup;
  /**
   * Maps a project custom field to its values; null means no custom fields.
   */
  private Map<Entity, Iterable<Object>> customFields;
  /**
   * Null means no comments.
   */
  private List<IssueCommentStub> comments;

  public IssueStubImpl() {
  }

  public long getNumberInProject() {
    return numberInProject;
  }

  public void setNumberInProject(long numberInProject) {
    this.numberInProject = numberInProject;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }

  public Long getUpdated() {
    return updated;
  }

  public void setUpdated(Long updated) {
    this.updated = updated;
  }

  public Entity getUpdater() {
    return updater;
  }

  public void setUpdater(Entity updater) {
    this.updater = updater;
  }

  public Long getResolved() {
    return resolved;
  }

  /**
   * The only way to set the resolution time.
   */
  public void setResovled(Long resolved) {
    this.resolved = resolved;
  }

  public Entity getReporter() {
    return reporter;
  }

  public void setReporter(Entity reporter) {
    this.reporter = reporter;
  }

  public List<Entity> getVoters() {
    return voters;
  }

  public void setVoters(List<Entity> voters) {
    this.voters = voters;
  }

  public int getVotes() {
    return votes;
  }

  public void setVotes(int votes) {
    this.votes = votes;
  }

  public List<Entity> getWatchers() {
    return watchers;
  }

  public void setWatchers(List<Entity> watchers) {
    this.watchers = watchers;
  }

  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  public void setPermittedGroup(Entity permittedGroup) {
    this.permittedGroup = permittedGroup;
  }

  public Map<Entity, Iterable<Object>> getCustomFields() {
    return customFields;
  }

  public void setCustomFields(Map<Entity, Iterable<Object>> customFields) {
    this.customFields = customFields;
  }

  public List<IssueCommentStub> getComments() {
    return comments;
  }

  public void setComments(List<IssueCommentStub> comments) {
    this.comments = comments;
  }
}
