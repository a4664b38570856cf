/*
 * Reads one saved query entity into five attributes at construction: name, search text, project
 * short name, and the names of the groups that may see and update it. SavedQueryImpl supplies the
 * text and both groups, while the name and project come straight from the entity. Each absent link
 * becomes a null attribute, which JAXB leaves out.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A saved search of the current user, with the same names as the query parameters that
 * PUT/POST /user/search/{name} take.
 */
@XmlRootElement(name = "savedSearch")
@XmlType(name = "SavedSearch", propOrder = {"updatableByGroup", "visibleForGroup", "projectShortName", "q", "name"})
public class SavedSearch {
  @XmlAttribute(name = "name")
  private String name;
  // Holds the search text, the same value that Query exposes as query.
  @XmlAttribute(name = "q")
  private String q;
  @XmlAttribute(name = "projectShortName")
  private String projectShortName;
  @XmlAttribute(name = "visibleForGroup")
  private String visibleForGroup;
  @XmlAttribute(name = "updatableByGroup")
  private String updatableByGroup;

  public SavedSearch() {
  }

  public SavedSearch(Entity savedQuery) {
    SavedQueryImpl impl = (SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery");
    this.name = (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, null);
    this.q = impl.getQuery(savedQuery);
    Entity project = AssociationSemantics.getToOne(savedQuery, "project");
    // With no project link, projectShortName is null and is not written.
    this.projectShortName = (EntityOperations.equals(project, null) ? null : (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null));
    // Visibility and update groups are separate lookups, so either may be null on its own.
    this.visibleForGroup = groupName(impl.getShareGroup(savedQuery));
    this.updatableByGroup = groupName(impl.getUpdateShareGroup(savedQuery));
  }

  public String getName() {
    return this.name;
  }

  public String getQ() {
    return this.q;
  }

  public String getProjectShortName() {
    return this.projectShortName;
  }

  public String getVisibleForGroup() {
    return this.visibleForGroup;
  }

  public String getUpdatableByGroup() {
    return this.updatableByGroup;
  }

  // A group with no name reads as All Users, as Issue's permittedGroup does, while a missing group
  // gives null.
  private static String groupName(Entity group) {
    return (EntityOperations.equals(group, null) ? null : (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"));
  }
}
