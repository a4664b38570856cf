/*
 * Builds an XML snapshot of a version bundle entity for JAXB, as a versions element with a name
 * attribute and one version element per child. The entity constructor reads the bundle's name and
 * turns each child into a ProjectVersionBean, in ordinal order. JAXB requires the no-argument
 * constructor, which leaves both fields null.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "versions")
@XmlType(name = "ProjectVersionBundleBean", propOrder = {
    "version",
    "name"
  })
public class ProjectVersionBundleBean {
  @XmlAttribute
  private String name;
  @XmlElements(value = {@XmlElement(name = "version")})
  private List<ProjectVersionBean> version;

  public ProjectVersionBundleBean() {
  }

  public ProjectVersionBundleBean(Entity bundle) {
    this.name = evalName(bundle);
    // Copies the evaluated list into a fresh ArrayList, so the field owns its own list.
    this.version = new ArrayList<ProjectVersionBean>(evalVersion(bundle));
  }

  public String getName() {
    return name;
  }

  public List<ProjectVersionBean> getVersion() {
    return version;
  }

  private String evalName(Entity bundle) {
    // The default is null, so a bundle without a name is written without the name attribute.
    return PrimitiveAssociationSemantics.<String>get(bundle, "name", String.class, null);
  }

  private List<ProjectVersionBean> evalVersion(Entity bundle) {
    // Reads the children association as Field entities and sorts them by the ordinal property with
    // the ascending flag set. It then casts each child to ProjectVersion and wraps it in a bean. A
    // bundle with no children gives an empty list, not null.
    return ListSequence.fromListWithValues(new ArrayList<ProjectVersionBean>(), Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.<Entity>getToMany(bundle, "children")), "Field", new SortByProperty(null, "ordinal", true))).select(new ISelector<Entity, ProjectVersionBean>() {
      public ProjectVersionBean select(Entity it) {
        return new ProjectVersionBean(DnqUtils.<Entity>cast(it, "ProjectVersion"));
      }
    }));
  }
}
