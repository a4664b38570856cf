/*
 * Encodes an entity id as a key of two compressed numbers, the type id followed by the local id,
 * and decodes it back into a new key holding a PersistentEntityId; an instance built with no
 * argument serves only as the codec.
 */
package jetbrains.exodus.textindex.legacy;

import jetbrains.exodus.database.ByteIterator;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.impl.AbstractTupleBinding;
import jetbrains.exodus.database.impl.bindings.IntegerBinding;
import jetbrains.exodus.database.impl.bindings.LongBinding;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

import org.jetbrains.annotations.NotNull;

final class EntityIdKey extends AbstractTupleBinding {

    @NotNull private final EntityId _entityId;

    public EntityIdKey() {
        _entityId = PersistentEntityId.EMPTY_ID;
    }

    public EntityIdKey(@NotNull final EntityId entityId) {
        _entityId = entityId;
    }

    @Override
    public EntityIdKey iteratorToObject(final ByteIterator iterator) {
        final int entityTypeId = IntegerBinding.readCompressed(iterator);
        // Fields are read in the order objectToEntry writes them, the int type id first and then
        // the long local id; swapping either side breaks every stored key.
        final long entitylocalId = LongBinding.readCompressed(iterator);
        return new EntityIdKey(new PersistentEntityId(entityTypeId, entitylocalId));
    }

    public void objectToEntry(@NotNull final EntityIdKey object, @NotNull final LightOutputStream output) {
        IntegerBinding.writeCompressed(output, object._entityId.getTypeId());
        LongBinding.writeCompressed(output, object._entityId.getLocalId());
    }

    /**
     * Casts to EntityIdKey, so an argument of any other type throws ClassCastException.
     */
    public void objectToEntry(@NotNull final Object object, @NotNull final LightOutputStream output) {
        objectToEntry((EntityIdKey) object, output);
    }

    @NotNull
    public EntityId getEntityId() {
        return _entityId;
    }
}
