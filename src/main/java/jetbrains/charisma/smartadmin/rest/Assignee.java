package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * REST view of one project assignee: the login, whether the user is assigned individually in the
 * project, and which of the project's assignee groups include the user.
 */
@XmlRootElement(name = "assignee")
@XmlType(name = "Assignee", propOrder = {
    "userGroupRef",
    "isIndividualAssignee",
    "login"
})
public class Assignee {

  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "isIndividualAssignee")
  private boolean isIndividualAssignee;
  // JAXB nests these as userGroupRef elements inside one assignedBy element. An empty list gives
  // an empty wrapper and a null list omits it.
  @XmlElements(@XmlElement(name = "userGroupRef"))
  @XmlElementWrapper(name = "assignedBy")
  private List<UserGroupRef> userGroupRef;

  // Used by JAXB when unmarshalling. Fields keep their defaults, so the group list is null until
  // filled.
  public Assignee() {
  }

  public Assignee(final Entity assignee, final Entity project) {
    this.login = evalLogin(assignee, project);
    this.isIndividualAssignee = evalIsIndividualAssignee(assignee, project);
    this.userGroupRef = ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), evalUserGroupRef(assignee, project));
  }

  /**
   * Gets the value of the login property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getLogin() {
    return login;
  }

  /**
   * Gets the value of the isIndividualAssignee property.
   * 
   */
  public boolean getIsIndividualAssignee() {
    return isIndividualAssignee;
  }

  /**
   * Gets the value of the userGroupRef property.
   * 
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the userGroupRef property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getUserGroupRef().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link UserGroupRef }
   * 
   * 
   */
  public List<UserGroupRef> getUserGroupRef() {
    return this.userGroupRef;
  }

  private String evalLogin(final Entity assignee, final Entity project) {
    // An assignee without a login is reported as "<no user>" rather than null.
    return (String) PrimitiveAssociationSemantics.get(assignee, "login", String.class, "<no user>");
  }

  // True only when the user is in the project's individual assignee set; belonging to an assignee
  // group alone leaves it false.
  private boolean evalIsIndividualAssignee(final Entity assignee, final Entity project) {
    return QueryOperations.contains(IssueAssigneeService.getIndividualAssignees(project), assignee);
  }

  // Keeps only the project's assignee groups whose users include this assignee, in the order the
  // service returns them.
  private List<UserGroupRef> evalUserGroupRef(final Entity assignee, final Entity project) {
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(((Iterable<Entity>) IssueAssigneeService.getAssigneeGroups(project))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsers(it), assignee);
      }
    }).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }

}
