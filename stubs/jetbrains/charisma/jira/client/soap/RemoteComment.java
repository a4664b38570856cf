// Stand-in for the external tracker's SOAP client bean: written from this project's callers (JiraImportUtil and the import pages).
package jetbrains.charisma.jira.client.soap;

import java.util.Calendar;

/** A comment of an issue; author is a login, groupLevel the name of the group allowed to see it. Filled from the SOAP reply by {@link SoapXml}, one child element per field. */
public class RemoteComment {
  private String id;
  private String author;
  private String body;
  private Calendar created;
  private String groupLevel;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public Calendar getCreated() {
    return created;
  }

  public void setCreated(Calendar created) {
    this.created = created;
  }

  public String getGroupLevel() {
    return groupLevel;
  }

  public void setGroupLevel(String groupLevel) {
    this.groupLevel = groupLevel;
  }
}
