// Stand-in for the external tracker's SOAP client bean: written from this project's callers (JiraImportUtil and the import pages).
package jetbrains.charisma.jira.client.soap;

/** A project component (subsystem). Filled from the SOAP reply by {@link SoapXml}, one child element per field. */
public class RemoteComponent {
  private String id;
  private String name;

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
}
