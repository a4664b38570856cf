// Stand-in for the external tracker's SOAP client bean: written from this project's callers (JiraImportUtil and the import pages).
package jetbrains.charisma.jira.client.soap;

import java.util.Calendar;

/** An attachment of an issue; its content is fetched separately. Filled from the SOAP reply by {@link SoapXml}, one child element per field. */
public class RemoteAttachment {
  private String id;
  private String filename;
  private Long filesize;
  private String mimetype;
  private String author;
  private Calendar created;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public Long getFilesize() {
    return filesize;
  }

  public void setFilesize(Long filesize) {
    this.filesize = filesize;
  }

  public String getMimetype() {
    return mimetype;
  }

  public void setMimetype(String mimetype) {
    this.mimetype = mimetype;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public Calendar getCreated() {
    return created;
  }

  public void setCreated(Calendar created) {
    this.created = created;
  }
}
