/*
 * Describes one import error as an XML "error" type whose fieldName and value become attributes
 * and whose text body is the message derived from the type.
 */
package jetbrains.youtrack.restImport;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name = "error", propOrder = {"value", "fieldName"})
public class ErrorMessage {
  // type and format carry no XML annotation; they only feed getMessage.
  private Type type;
  @XmlAttribute
  private String fieldName;
  @XmlAttribute
  private String value;
  // Used only for BAD_FORMAT; for example, the format "date" yields "date is expected".
  private String format;

  public ErrorMessage() {
  }

  public ErrorMessage(Type type, String fieldName, String value, String format) {
    this.type = type;
    this.fieldName = fieldName;
    this.value = value;
    this.format = format;
  }

  @XmlValue
  public String getMessage() {
    switch (type) {
      case BAD_FORMAT:
        return format + " is expected";
      case NOT_UNIQUE:
        return "Value is not unique";
      case UNKNOWN_VALUE:
        return "Value is unknown";
      case UNKNOWN_FIELD:
        return "Field is unknown";
      case REQUIRED_FIELD:
        return "Field is required";
      default:
        return null;
    }
  }

  public static enum Type {BAD_FORMAT, NOT_UNIQUE, UNKNOWN_VALUE, UNKNOWN_FIELD, REQUIRED_FIELD}
}
