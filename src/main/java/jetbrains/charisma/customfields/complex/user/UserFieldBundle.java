/*
 * Turns a stored user bundle entity into an XML-serialisable snapshot with the root element
 * "userBundle". The snapshot holds the bundle's name as an attribute and one repeated element for
 * each linked user group and each individual user. The entity constructor reads everything at once
 * through the eval helpers, so later changes to the entity do not show up in the object. The
 * no-argument constructor leaves every field null, since JAXB creates the instance before filling
 * its fields.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.charisma.smartadmin.rest.UserRef;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

@XmlRootElement(name = "userBundle")
@XmlType(name = "UserFieldBundle", propOrder = {"user", "userGroup", "name"})
public class UserFieldBundle {
  @XmlAttribute(name = "name")
  private String name;

  @XmlElements(@XmlElement(name = "userGroup"))
  private List<UserGroupRef> userGroup;

  @XmlElements(@XmlElement(name = "user"))
  private List<UserRef> user;

  public UserFieldBundle() {
  }

  public UserFieldBundle(Entity bundle) {
    name = evalName(bundle);
    // The helper's result is copied into a new ArrayList, so each field holds its own mutable list
    // that belongs to this object.
    userGroup = ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), evalUserGroup(bundle));
    user = ListSequence.fromListWithValues(new ArrayList<UserRef>(), evalUser(bundle));
  }

  public String getName() {
    return name;
  }

  public List<UserGroupRef> getUserGroup() {
    return userGroup;
  }

  public List<UserRef> getUser() {
    return user;
  }

  // When the bundle has no "name" property the default is null, and JAXB then leaves the name
  // attribute out of the XML.
  private String evalName(Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  // Walks the "groups" to-many link, typed as UserGroup, and wraps each entity in a UserGroupRef
  // in the link's iteration order. An empty link gives an empty list, never null.
  private List<UserGroupRef> evalUserGroup(final Entity bundle) {
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(((Iterable<Entity>) new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(bundle, "groups")))).<UserGroupRef>select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity userGroup) {
        return new UserGroupRef(userGroup);
      }
    }));
  }

  // Does the same for the "individuals" link, wrapping each User entity in a UserRef.
  private List<UserRef> evalUser(final Entity bundle) {
    return ListSequence.fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable(((Iterable<Entity>) new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(bundle, "individuals")))).<UserRef>select(new ISelector<Entity, UserRef>() {
      public UserRef select(Entity user) {
        return new UserRef(user);
      }
    }));
  }
}
