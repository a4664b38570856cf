/*
 * Serializes a change to an issue's links as an XML field element named "links". The links before
 * the change become oldValue elements and the links after it become newValue elements. The
 * four-argument constructor builds every field at once. Each old link entity is paired with the
 * old issue, and each new link with the new issue. Each pair becomes a LinkFieldValue, which
 * computes its own type, role and linked issue id.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "field")
@XmlType(name = "LinkChangeField", propOrder = {"newValue", "oldValue", "name"})
public class LinkChangeField {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElements(value = {@XmlElement(name = "oldValue")})
  private List<LinkFieldValue> oldValue;

  @XmlElements(value = {@XmlElement(name = "newValue")})
  private List<LinkFieldValue> newValue;

  // No-argument constructor for JAXB unmarshalling; all three fields stay null.
  public LinkChangeField() {

  }

  public LinkChangeField(Entity oldIssue, Iterable<Entity> oldValues, Entity newIssue, Iterable<Entity> newValues) {
    name = evalName(oldIssue, oldValues, newIssue, newValues);
    // Old links are resolved against oldIssue and new links against newIssue, so each link's role
    // and target are computed from the issue on its own side of the change.
    oldValue = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalOldValue(oldIssue, oldValues, newIssue, newValues));
    newValue = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalNewValue(oldIssue, oldValues, newIssue, newValues));
  }

  public String getName() {
    return name;
  }

  public Iterable<LinkFieldValue> getOldValue() {
    return oldValue;
  }

  public Iterable<LinkFieldValue> getNewValue() {
    return newValue;
  }

  // Ignores every argument and always returns "links", the same field name LinkField uses.
  private String evalName(final Entity oldIssue, final Iterable<Entity> oldValues, final Entity newIssue, final Iterable<Entity> newValues) {
    return "links";
  }

  private Iterable<LinkFieldValue> evalOldValue(final Entity oldIssue, final Iterable<Entity> oldValues, final Entity newIssue, final Iterable<Entity> newValues) {
    return Sequence.fromIterable(oldValues).select(new ISelector<Entity, LinkFieldValue>() {
      public LinkFieldValue select(Entity it) {
        return new LinkFieldValue(oldIssue, it);
      }
    });
  }

  private Iterable<LinkFieldValue> evalNewValue(final Entity oldIssue, final Iterable<Entity> oldValues, final Entity newIssue, final Iterable<Entity> newValues) {
    return Sequence.fromIterable(newValues).select(new ISelector<Entity, LinkFieldValue>() {
      public LinkFieldValue select(Entity it) {
        return new LinkFieldValue(newIssue, it);
      }
    });
  }
}
