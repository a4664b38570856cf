/*
 * JAXB view of a states bundle. It holds the bundle's name and a StateBean for each of its states,
 * filled once at construction in the order the bundle's persistent class sorts them.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * XML view of a states bundle: its name and its states in order.
 */
@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleBean", propOrder = {"state", "name"})
public class StateBundleBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "state")
  private List<StateBean> state;

  public StateBundleBean() {
  }

  public StateBundleBean(Entity bundle) {
    this.name = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    this.state = new ArrayList<StateBean>();
    // getSorted orders the states by ordinal ascending, so the XML lists them in bundle order.
    for (Entity s : ((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getSorted(bundle)) {
      this.state.add(new StateBean(s));
    }
  }

  public String getName() {
    return name;
  }

  public List<StateBean> getState() {
    // With no list set, for example after the no-argument constructor, a new empty list is
    // returned. Items added to it are not kept.
    return state == null ? new ArrayList<StateBean>() : state;
  }
}
