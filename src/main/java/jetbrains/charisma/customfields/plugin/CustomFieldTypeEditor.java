/*
 * A plain bean that holds a name, a template string and a list of custom field types, with getters
 * and setters that store and return them as given.
 */
package jetbrains.charisma.customfields.plugin;

import java.util.List;

import jetbrains.charisma.plugins.CustomFieldType;

public class CustomFieldTypeEditor {

  private String myName;
  private String myTemplate;
  private List<CustomFieldType> myTypes;

  public String getName() {
    return this.myName;
  }

  public void setName(String value) {
    this.myName = value;
  }

  public String getTemplate() {
    return this.myTemplate;
  }

  public void setTemplate(String value) {
    this.myTemplate = value;
  }

  public List<CustomFieldType> getTypes() {
    return this.myTypes;
  }

  public void setTypes(List<CustomFieldType> value) {
    this.myTypes = value;
  }
}
