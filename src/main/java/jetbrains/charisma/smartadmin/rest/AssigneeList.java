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

import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import webr.framework.url.UrlUtil;

/**
 * REST view of a project's assignees, with links to the individual and group assignee resources of
 * the same project.
 */
@XmlRootElement(name = "assigneeList")
@XmlType(name = "AssigneeList", propOrder = {
    "assignee",
    "individualsUrl",
    "groupsUrl"
})
public class AssigneeList {

  @XmlAttribute(name = "groupsUrl")
  private String groupsUrl;
  @XmlAttribute(name = "individualsUrl")
  private String individualsUrl;
  // Serialized as assignee elements wrapped in a single assignees element.
  @XmlElements(@XmlElement(name = "assignee"))
  @XmlElementWrapper(name = "assignees")
  private List<Assignee> assignee;

  public AssigneeList() {
  }

  // All three parts come from the same project entity, and each Assignee is evaluated against that
  // project too.
  public AssigneeList(final Entity project) {
    this.groupsUrl = evalGroupsUrl(project);
    this.individualsUrl = evalIndividualsUrl(project);
    this.assignee = ListSequence.fromListWithValues(new ArrayList<Assignee>(), evalAssignee(project));
  }

  /**
   * Gets the value of the assignee property.
   * 
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the assignee property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getAssignee().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link Assignee }
   * 
   * 
   */
  public List<Assignee> getAssignee() {
    return this.assignee;
  }

  /**
   * Gets the value of the individualsUrl property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getIndividualsUrl() {
    return individualsUrl;
  }

  /**
   * Gets the value of the groupsUrl property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getGroupsUrl() {
    return groupsUrl;
  }

  private String evalGroupsUrl(final Entity project) {
    // Path segments admin, project, the project's shortName, assignee and group, turned into a
    // REST URI. For shortName ABC the path ends in project/ABC/assignee/group.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "project", ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), "assignee", "group")).toString();
  }

  private String evalIndividualsUrl(final Entity project) {
    // Same path as the groups URL except that the last segment is individual.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "project", ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), "assignee", "individual")).toString();
  }

  private List<Assignee> evalAssignee(final Entity project) {
    // One Assignee per project assignee, in service order. Each one checks every assignee group,
    // so the work grows with assignees times groups.
    return ListSequence.fromListWithValues(new ArrayList<Assignee>(), Sequence.fromIterable(((Iterable<Entity>) IssueAssigneeService.getAssignees(project))).select(new ISelector<Entity, Assignee>() {
      public Assignee select(Entity it) {
        return new Assignee(it, project);
      }
    }));
  }

}
