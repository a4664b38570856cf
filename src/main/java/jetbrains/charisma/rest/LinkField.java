/*
 * Serializes an issue's current links as an XML field element named "links", with one value
 * element per link. The constructor gets the issue's persistent Issue class instance and calls
 * getNonDraftLinks(issue) on it. It wraps each returned link entity, together with the issue, in a
 * LinkFieldValue.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
@XmlType(name = "LinkField", propOrder = {"value", "name"})
public class LinkField {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElements(value = {@XmlElement(name = "value")})
  private List<LinkFieldValue> value;

  // No-argument constructor for JAXB; name and value stay null.
  public LinkField() {

  }

  public LinkField(final Entity issue) {
    name = evalName(issue);
    value = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalValue(issue));
  }

  public String getName() {
    return name;
  }

  public Iterable<LinkFieldValue> getValue() {
    return value;
  }

  private String evalName(final Entity issue) {
    return "links";
  }

  // Every link is paired with the same issue, so each value's role and linked id are computed from
  // this issue's side of the link.
  private Iterable<LinkFieldValue> evalValue(final Entity issue) {
    return Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getNonDraftLinks(issue)).select(new ISelector<Entity, LinkFieldValue>() {
      public LinkFieldValue select(Entity it) {
        return new LinkFieldValue(issue, it);
      }
    });
  }
}
