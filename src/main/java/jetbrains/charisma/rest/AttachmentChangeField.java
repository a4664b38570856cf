/*
 * Serialises the attachment difference of one issue change for JAXB as a <field> element with a
 * fixed name attribute and oldValue and newValue children, each holding one IssueAttachment bean
 * per file entity.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * The files removed (oldValue) and added (newValue) by one issue change, under the field name
 * "attachments".
 */
@XmlRootElement(name = "field")
@XmlType(name = "AttachmentChangeField", propOrder = {"newValue", "oldValue", "name"})
public class AttachmentChangeField {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "oldValue")
  private List<IssueAttachment> oldValue;
  @XmlElement(name = "newValue")
  private List<IssueAttachment> newValue;

  // No-argument constructor for JAXB; it leaves name and both lists null.
  public AttachmentChangeField() {
  }

  // Both sides are converted at once through toBeans, so the bean holds IssueAttachment views
  // rather than the entities.
  public AttachmentChangeField(Iterable<Entity> oldAttachments, Iterable<Entity> newAttachments) {
    this.name = "attachments";
    this.oldValue = toBeans(oldAttachments);
    this.newValue = toBeans(newAttachments);
  }

  public String getName() {
    return this.name;
  }

  public List<IssueAttachment> getOldValue() {
    return this.oldValue;
  }

  public List<IssueAttachment> getNewValue() {
    return this.newValue;
  }

  // Maps each attachment entity, in iteration order, to an IssueAttachment built from it and
  // collects them into a new ArrayList; an empty iterable gives an empty list.
  private static List<IssueAttachment> toBeans(Iterable<Entity> attachments) {
    return ListSequence.fromListWithValues(new ArrayList<IssueAttachment>(), Sequence.fromIterable(attachments).select(new ISelector<Entity, IssueAttachment>() {
      public IssueAttachment select(Entity it) {
        return new IssueAttachment(it);
      }
    }));
  }
}
