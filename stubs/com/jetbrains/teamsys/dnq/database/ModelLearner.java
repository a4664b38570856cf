// Stand-in for the entity store's model metadata: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.Map;

import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.PropertyMetaData;
import jetbrains.exodus.database.PropertyType;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;

/**
 * Fills the model metadata from the way the persistent classes use entities: each link made
 * through the association semantics gives an association end (its kind, cardinality and
 * opposite end), each property set gives a property with its value type. The facts are kept in
 * the store, so they are there again after a restart.
 */
public class ModelLearner {
  private ModelLearner() {
  }

  private static ModelMetaDataImpl model() {
    TransientEntityStoreImpl store = TransientEntityStoreImpl.getInstance();
    ModelMetaData md = store == null ? null : store.getModelMetaData();
    return md instanceof ModelMetaDataImpl ? (ModelMetaDataImpl) md : null;
  }

  private static PersistentEntityStoreImpl persistent() {
    TransientEntityStoreImpl store = TransientEntityStoreImpl.getInstance();
    return store == null ? null : store.getPersistentStore();
  }

  /** Records the end "name" of source's type leading to target's type. */
  public static void link(Entity source, String name, Entity target, AssociationEndCardinality cardinality, AssociationType type, String oppositeName, boolean parentSide) {
    ModelMetaDataImpl md = model();
    if (md == null || source == null || target == null) {
      return;
    }
    EntityMetaDataImpl emd = md.getOrCreate(source.getType());
    AssociationEndMetaData old = emd.getAssociationEndMetaData(name);
    if (old != null && old.getAssociationType() == type && (old.getCardinality().isMultiple() || !cardinality.isMultiple())) {
      return;
    }
    if (old != null && old.getCardinality().isMultiple()) {
      cardinality = old.getCardinality();
    }
    String[] fact = {"link", target.getType(), cardinality.name(), type.name(), oppositeName == null ? "" : oppositeName, String.valueOf(parentSide)};
    apply(md, source.getType() + "/" + name, fact);
    PersistentEntityStoreImpl store = persistent();
    if (store != null) {
      store.putSchemaFact(source.getType() + "/" + name, fact);
    }
  }

  /** Records a property of the entity's type and the type of its values (text for blobs). */
  public static void property(Entity entity, String name, Object value, boolean blob) {
    ModelMetaDataImpl md = model();
    if (md == null || entity == null || value == null) {
      return;
    }
    EntityMetaDataImpl emd = md.getOrCreate(entity.getType());
    PropertyMetaData old = emd.getPropertyMetaData(name);
    if (old != null) {
      return;
    }
    String[] fact = {"property", blob ? "java.lang.String" : value.getClass().getName(), blob ? PropertyType.TEXT.name() : PropertyType.PRIMITIVE.name()};
    apply(md, entity.getType() + "." + name, fact);
    PersistentEntityStoreImpl store = persistent();
    if (store != null) {
      store.putSchemaFact(entity.getType() + "." + name, fact);
    }
  }

  private static void apply(ModelMetaDataImpl md, String key, String[] fact) {
    if ("link".equals(fact[0])) {
      int slash = key.indexOf('/');
      EntityMetaDataImpl emd = md.getOrCreate(key.substring(0, slash));
      emd.addAssociationEnd(new AssociationEndMetaDataImpl(key.substring(slash + 1), md.getOrCreate(fact[1]), AssociationEndCardinality.valueOf(fact[2]), AssociationType.valueOf(fact[3]),
          fact[4].length() == 0 ? null : fact[4], false, false, false, false, Boolean.parseBoolean(fact[5])));
    } else {
      int dot = key.indexOf('.');
      EntityMetaDataImpl emd = md.getOrCreate(key.substring(0, dot));
      if (emd.getPropertyMetaData(key.substring(dot + 1)) == null) {
        emd.addPropertyMetaData(new SimplePropertyMetaDataImpl(key.substring(dot + 1), fact[1], PropertyType.valueOf(fact[2])));
      }
    }
  }

  /** Puts the facts the store kept into the model metadata, where it does not know them yet. */
  public static void load(ModelMetaData md, PersistentEntityStoreImpl store) {
    if (!(md instanceof ModelMetaDataImpl) || store == null) {
      return;
    }
    for (Map.Entry<String, String[]> e : store.getSchemaFacts().entrySet()) {
      String key = e.getKey();
      boolean link = "link".equals(e.getValue()[0]);
      int cut = link ? key.indexOf('/') : key.indexOf('.');
      jetbrains.exodus.database.EntityMetaData emd = md.getEntityMetaData(key.substring(0, cut));
      if (emd == null || (link ? emd.getAssociationEndMetaData(key.substring(cut + 1)) == null : emd.getPropertyMetaData(key.substring(cut + 1)) == null)) {
        apply((ModelMetaDataImpl) md, key, e.getValue());
      }
    }
  }
}
