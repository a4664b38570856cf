// Stand-in for the external tracker's SOAP client bean: written from this project's callers (JiraImportUtil and the import pages).
package jetbrains.charisma.jira.client.soap;

/** A link between two issues, by issue ids. Filled from the SOAP reply by {@link SoapXml}, one child element per field. */
public class RemoteIssueLink {
  private String sourceId;
  private String destinationId;
  private String linkTypeId;

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public String getDestinationId() {
    return destinationId;
  }

  public void setDestinationId(String destinationId) {
    this.destinationId = destinationId;
  }

  public String getLinkTypeId() {
    return linkTypeId;
  }

  public void setLinkTypeId(String linkTypeId) {
    this.linkTypeId = linkTypeId;
  }
}
