/*
 * Serializes a tag entity as a <tag> element whose text content is the tag's name property. The
 * name is read with null passed as the default argument.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.Entity;

@XmlRootElement(
  name = "tag"
)
@XmlType(
  name = "IssueTag",
  propOrder = {"value"}
)
public class IssueTag {
  @XmlValue
  private String value;

  public IssueTag() {
  }

  public IssueTag(final Entity tag) {
    this.value = this.evalValue(tag);
  }

  public String getValue() {
    return this.value;
  }

  private String evalValue(final Entity tag) {
    return (String)PrimitiveAssociationSemantics.get(tag, "name", String.class, null);
  }
}
