/*
 * Persistent class for "SimpleProjectCustomField" entities, the project-level settings of a simple
 * field. run registers this instance under that entity type, and the static constructor looks it
 * up there, so registration must come first. Default values are disabled: the default is null, the
 * list is empty, setting them throws and updates are never requested. Strings are parsed by the
 * prototype's type.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SimpleProjectCustomFieldImpl extends ProjectCustomFieldImpl {
  private static String __ENTITY_TYPE__ = "SimpleProjectCustomField";

  public SimpleProjectCustomFieldImpl() {
  }

  @Override
  public void run() {
    // Registers this instance so getPersistentClassInstance can find it under
    // "SimpleProjectCustomField".
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity myproject, final Entity myprototype, final String _entityType_) {
    final Entity myentity;
    // Adds nothing beyond the base construction.
    myentity = super._constructor(myproject, myprototype, _entityType_);
    return myentity;
  }

  @Override
  public Object createValueFromString(String value, final Entity myself) {
    // Parsing is delegated to the type of the field's "prototype" link.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(myself, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(myself, "prototype")).createValueFromString(value);
  }

  @Override
  public boolean isSimple(Entity mythis) {
    return true;
  }

  public Object getDefaultValue(Entity mythis) {
    return null;
  }

  @Override
  public Iterable<Object> getDefaultValues(Entity mythis) {
    return Sequence.fromIterable(Collections.<Object>emptyList());
  }

  protected void doSetDefaultValues(Iterable<Entity> newDefaultValues, Entity mythis) {
    // Always throws, whatever input it is given.
    throw new UnsupportedOperationException("You can't set default values for simple custom fields");
  }

  @Override
  protected boolean shouldUpdateDefaultValues(Entity mythis) {
    // False, since simple fields keep no default values to update.
    return false;
  }

  public static Entity constructor(Entity myproject, Entity myprototype) {
    // Uses the instance registered by run to create an entity of this type.
    return ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(myproject, myprototype, __ENTITY_TYPE__);
  }
}
