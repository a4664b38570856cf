/*
 * Collects the import errors for one item. It is serialized by JAXB as an id attribute, an
 * imported attribute and repeated error elements. Each public reporting method wraps its arguments
 * in an ErrorMessage of a matching type and appends it. The first error also sets imported to
 * false, so any recorded error marks the item as not imported.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class ItemReport {
  @XmlAttribute(name = "id")
  private String itemId;
  @XmlElements({@XmlElement(name = "error")})
  private List<ErrorMessage> errors;
  @XmlAttribute
  private boolean imported = true;

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  /**
   * errors stays null until the first error. Creating the list is the only place imported changes,
   * and nothing sets it back to true.
   */
  private void add(ErrorMessage error) {
    if (errors == null) {
      errors = ListSequence.fromList(new ArrayList<ErrorMessage>());
      imported = false;
    }
    ListSequence.fromList(errors).addElement(error);
  }

  public boolean isEmpty() {
    return ListSequence.fromList(errors).isEmpty();
  }

  public void badFormat(String fieldName, String valueS, String format) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.BAD_FORMAT, fieldName, valueS, format);
    add(error);
  }

  public void notUnique(String fieldName, String valueS) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.NOT_UNIQUE, fieldName, valueS, null);
    add(error);
  }

  public void unknownValue(String fieldName, String valueS) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.UNKNOWN_VALUE, fieldName, valueS, null);
    add(error);
  }

  public void unknownField(String fieldName) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.UNKNOWN_FIELD, fieldName, null, null);
    add(error);
  }

  public void requireField(String fieldName) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.REQUIRED_FIELD, fieldName, null, null);
    add(error);
  }
}
