/*
 * Plain bean describing a conversion between two custom field types, with a name, a description,
 * and source and target types held only through getters and setters.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;

public class CustomFieldConverter {
  private String myName;
  private String myDescription;
  private CustomFieldType myFrom;
  private CustomFieldType myTo;

  /**
   * Leaves the prototype unchanged in this class.
   */
  public void convert(Entity prototype) {
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String value) {
    myDescription = value;
  }

  public CustomFieldType getFrom() {
    return myFrom;
  }

  public void setFrom(CustomFieldType value) {
    myFrom = value;
  }

  public CustomFieldType getTo() {
    return myTo;
  }

  public void setTo(CustomFieldType value) {
    myTo = value;
  }
}
