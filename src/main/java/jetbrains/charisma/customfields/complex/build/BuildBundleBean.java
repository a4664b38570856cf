/*
 * Builds the XML form of a build bundle: a "buildBundle" element with the bundle name as an
 * attribute and one nested "build" element per build. The constructor copies the name and turns
 * the bundle's builds into BuildBean objects at once, so later changes to the entity do not show
 * in the bean.
 */
package jetbrains.charisma.customfields.complex.build;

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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "buildBundle")
@XmlType(name = "BuildBundleBean",
    propOrder = {
        "build",
        "name"})
public class BuildBundleBean {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElements(value = {@XmlElement(name = "build")})
  private List<BuildBean> build;

  public BuildBundleBean() {

  }

  public BuildBundleBean(Entity bundle) {
    name = evalName(bundle);
    // The result of evalBuild is copied again into a new ArrayList, so the list the getter returns
    // is a separate mutable list.
    build = ListSequence.fromListWithValues(new ArrayList<BuildBean>(), evalBuild(bundle));
  }

  public String getName() {
    return name;
  }

  public List<BuildBean> getBuild() {
    return build;
  }

  private String evalName(Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<BuildBean> evalBuild(Entity bundle) {
    // The bundle's persistent class (cast to BuildsBundleImpl) supplies the elements. These are
    // queried as "Build" entities, sorted by the "ordinal" property, and each one is wrapped in a
    // BuildBean in that order. A bundle with no builds yields an empty list.
    return ListSequence.fromListWithValues(new ArrayList<BuildBean>(), Sequence.fromIterable(QueryOperations.query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getElements(bundle), "Build", new SortByProperty(null, "ordinal", true))).select(new ISelector<Entity, BuildBean>() {
      public BuildBean select(Entity it) {
        return new BuildBean(it);
      }
    }));
  }

}
