/*
 * Serializes one role assignment: the name of the role it links to and references to the projects
 * it covers. The constructor resolves the role and runs the project query once, so the list is a
 * snapshot taken at construction.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

@XmlRootElement(name = "userRole")
@XmlType(name = "UserRole", propOrder = {"projectRef", "name"})
public class UserRole {
  @XmlAttribute(name = "name")
  private String name;

  // Written as a projects wrapper element with one projectRef child per project. An assignment
  // with no projects gives an empty wrapper; the no-arg constructor leaves the list null, and JAXB
  // then omits the wrapper.
  @XmlElementWrapper(name = "projects")
  @XmlElements({
      @XmlElement(name = "projectRef")
  })
  private List<ProjectRef> projectRef;

  public UserRole() {
  }

  public UserRole(Entity ur) {
    this.name = evalName(ur);
    this.projectRef = ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), evalProjectRef(ur));
  }

  public String getName() {
    return this.name;
  }

  public List<ProjectRef> getProjectRef() {
    return this.projectRef;
  }

  private String evalName(Entity ur) {
    // Follows the to-one role link and reads that role's name, so the name comes from the role
    // entity rather than from the assignment.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>");
  }

  private List<ProjectRef> evalProjectRef(Entity ur) {
    // Treats the projects link as Project entities, sorts them by the name property and wraps each
    // in a ProjectRef, so the XML lists projects in name order.
    return ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(ur, "projects")), "Project", new SortByProperty(null, "name", true))).<ProjectRef>select(new ISelector<Entity, ProjectRef>() {
      @Override
      public ProjectRef select(Entity pr) {
        return new ProjectRef(pr);
      }
    }));
  }
}
