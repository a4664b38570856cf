/*
 * Serializes a project as an XML project element. Versions, name, shortName, description and
 * isImporting are attributes. Three wrapped lists hold subsystem names, assignee logins and
 * assignee full names. The constructor reads all of them from the project entity in one pass. Each
 * list is filled only when the current user, taken from CurrentUserResidence, passes a permission
 * check; otherwise it stays null. The version names are flattened into one string rather than
 * repeated elements.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "project")
@XmlType(name = "Project", propOrder = {"sub2", "sub1", "sub", "isImporting", "description", "shortName", "name", "versions"})
public class Project {

  // String form of the sequence of version names, or null when the project has no versions.
  @XmlAttribute(name = "versions")
  private String versions;

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "shortName")
  private String shortName;

  @XmlAttribute(name = "description")
  private String description;

  @XmlAttribute(name = "isImporting")
  private boolean isImporting;

  // Subsystem names; null unless the current user has READ_ISSUE.
  @XmlElementWrapper(name = "subsystems")
  @XmlElements(value = {@XmlElement(name = "sub")})
  private List<Sub> sub;

  // Assignee logins under an assigneesLogin wrapper; null unless the current user has
  // PRIVATE_UPDATE_ISSUE.
  @XmlElementWrapper(name = "assigneesLogin")
  @XmlElements(value = {@XmlElement(name = "sub")})
  private List<Sub> sub1;

  // Assignee full names under an assigneesFullName wrapper, gated by the same PRIVATE_UPDATE_ISSUE
  // check as sub1.
  @XmlElementWrapper(name = "assigneesFullName")
  @XmlElements(value = {@XmlElement(name = "sub")})
  private List<Sub> sub2;

  // No-argument constructor for JAXB; all fields keep their defaults, with isImporting false.
  public Project() {

  }

  public Project(final Entity project) {
    versions = evalVersions(project);
    name = evalName(project);
    shortName = evalShortName(project);
    description = evalDescription(project);
    isImporting = evalIsImporting(project);
    sub = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalSub(project));
    sub1 = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalSub1(project));
    sub2 = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalSub2(project));
  }

  public String getVersions() {
    return versions;
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  public String getDescription() {
    return description;
  }

  public boolean getIsImporting() {
    return isImporting;
  }

  public List<Sub> getSub() {
    return sub;
  }

  public List<Sub> getSub1() {
    return sub1;
  }

  public List<Sub> getSub2() {
    return sub2;
  }

  private String evalVersions(final Entity project) {
    String versions = null;
    // getProjectVersions is called twice, once for the emptiness check and once for the names. A
    // project without versions keeps versions null instead of the string form of an empty
    // sequence.
    if (!(QueryOperations.isEmpty(IssueVersionsService.getProjectVersions(project)))) {
      versions = Sequence.fromIterable(IssueVersionsService.getProjectVersions(project)).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      }).toString();
    }
    return versions;
  }

  private String evalName(final Entity project) {
    // Unlike the other reads in this class, this one passes "<undefined>" instead of null as the
    // last argument.
    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>");
  }

  private String evalShortName(final Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }

  private String evalDescription(final Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "description", String.class, null);
  }

  // Reads the needsToContinueImport property, cast to Boolean and unboxed into the primitive
  // isImporting field.
  private boolean evalIsImporting(final Entity project) {
    return (Boolean) PrimitiveAssociationSemantics.get(project, "needsToContinueImport", Boolean.class, null);
  }

  private List<Sub> evalSub(final Entity project) {
    List<Sub> result = null;
    // The current user entity both selects the User instance and is passed to hasPermission.
    // Without READ_ISSUE the method returns null rather than an empty list.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident())) {
      result = ListSequence.fromListWithValues(new ArrayList<Sub>(), Sequence.fromIterable(IssueSubsystemService.getProjectSubsystems(project)).select(new ISelector<Entity, Sub>() {
        public Sub select(Entity it) {
          return new Sub((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }));
    }
    return result;
  }

  private List<Sub> evalSub1(final Entity project) {
    List<Sub> result = null;
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE.get(), CurrentUserResidence.getResident())) {
      result = ListSequence.fromListWithValues(new ArrayList<Sub>(), Sequence.fromIterable(IssueAssigneeService.getAssignees(project)).select(new ISelector<Entity, Sub>() {
        public Sub select(Entity it) {
          // sub1 and sub2 map the same getAssignees(project) source and differ only in which user
          // property is read: login here, fullName in evalSub2.
          return new Sub((String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
        }
      }));
    }
    return result;
  }

  private List<Sub> evalSub2(final Entity project) {
    List<Sub> result = null;
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE.get(), CurrentUserResidence.getResident())) {
      result = ListSequence.fromListWithValues(new ArrayList<Sub>(), Sequence.fromIterable(IssueAssigneeService.getAssignees(project)).select(new ISelector<Entity, Sub>() {
        public Sub select(Entity it) {
          return new Sub((String) PrimitiveAssociationSemantics.get(it, "fullName", String.class, null));
        }
      }));
    }
    return result;
  }
}
