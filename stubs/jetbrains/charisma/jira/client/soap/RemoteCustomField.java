// Stand-in for the external tracker's SOAP client bean: written from this project's callers (JiraImportUtil and the import pages).
package jetbrains.charisma.jira.client.soap;

/** A custom field with its options, if any. Filled from the SOAP reply by {@link SoapXml}, one child element per field. */
public class RemoteCustomField {
  private String id;
  private String name;
  private String type;
  private boolean multiValued;
  private boolean multiSettable;
  private String[] values;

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

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isMultiValued() {
    return multiValued;
  }

  public void setMultiValued(boolean multiValued) {
    this.multiValued = multiValued;
  }

  public boolean isMultiSettable() {
    return multiSettable;
  }

  public void setMultiSettable(boolean multiSettable) {
    this.multiSettable = multiSettable;
  }

  public String[] getValues() {
    return values;
  }

  public void setValues(String[] values) {
    this.values = values;
  }
}
