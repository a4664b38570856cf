// Stand-in for the external tracker's SOAP client bean: written from this project's callers (JiraImportUtil and the import pages).
package jetbrains.charisma.jira.client.soap;

import java.util.Calendar;

/** A project version. Filled from the SOAP reply by {@link SoapXml}, one child element per field. */
public class RemoteVersion {
  private String id;
  private String name;
  private Calendar releaseDate;
  private boolean released;
  private boolean archived;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Calendar getReleaseDate() {
    return releaseDate;
  }

  public void setReleaseDate(Calendar releaseDate) {
    this.releaseDate = releaseDate;
  }

  public boolean isReleased() {
    return released;
  }

  public void setReleased(boolean released) {
    this.released = released;
  }

  public boolean isArchived() {
    return archived;
  }

  public void setArchived(boolean archived) {
    this.archived = archived;
  }
}
