/*
 * Serializes a sequence of issue entities as an <issues> root with one <issue> child per entity.
 * Each child is converted eagerly into an IssueOld snapshot, in the iterable's order.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "issues"
)
@XmlType(
  name = "IssueOldList",
  propOrder = {"issue"}
)
public class IssueOldList {
  @XmlElements({@XmlElement(
    name = "issue"
  )})
  private List<IssueOld> issue;

  public IssueOldList() {
  }

  // An empty iterable gives an empty list and an empty <issues> element. The no-arg constructor,
  // used by JAXB, leaves the list null.
  public IssueOldList(final Iterable<Entity> issues) {
    this.issue = ListSequence.fromListWithValues(new ArrayList<IssueOld>(), this.evalIssue(issues));
  }

  public List<IssueOld> getIssue() {
    return this.issue;
  }

  private List<IssueOld> evalIssue(final Iterable<Entity> issues) {
    return ListSequence.fromListWithValues(new ArrayList<IssueOld>(), Sequence.<Entity>fromIterable(issues).select(new ISelector<Entity, IssueOld>() {
      public IssueOld select(Entity it) {
        return new IssueOld(it);
      }
    }));
  }
}
