// Stand-in for the external tracker's SOAP client bean: written from this project's callers (JiraImportUtil and the import pages).
package jetbrains.charisma.jira.client.soap;

/** The values one issue holds in one custom field. Filled from the SOAP reply by {@link SoapXml}, one child element per field. */
public class RemoteCustomFieldValue {
  private String customfieldId;
  private String[] values;

  public String getCustomfieldId() {
    return customfieldId;
  }

  public void setCustomfieldId(String customfieldId) {
    this.customfieldId = customfieldId;
  }

  public String[] getValues() {
    return values;
  }

  public void setValues(String[] values) {
    this.values = values;
  }
}
