/*
 * Builds an in-memory index of all Permission entities, keyed first by their persistentClass
 * string and then by their operation entity. init fills the map and must run before the other
 * methods, which only read it. If two permissions share a class and an operation, the one iterated
 * last wins.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class PermissionAux {
  private final Map<String, Map<Entity, Entity>> pcAndOperationToPermission = new HashMap<String, Map<Entity, Entity>>();

  public PermissionAux() {
  }

  public void init() {
    for (Entity p : Sequence.fromIterable(QueryOperations.queryGetAll("Permission"))) {
      Map<Entity, Entity> m = pcAndOperationToPermission.get((String) PrimitiveAssociationSemantics.get(p, "persistentClass", null));
      if (m == null) {
        m = new HashMap<Entity, Entity>();
        pcAndOperationToPermission.put((String) PrimitiveAssociationSemantics.get(p, "persistentClass", null), m);
      }
      m.put(AssociationSemantics.getToOne(p, "operation"), p);
    }
  }

  public Iterable<String> getPossiblePersistentClasses() {
    // Returns the map's live key set rather than a copy.
    return pcAndOperationToPermission.keySet();
  }

  public Iterable<Entity> getPossibleOperations(String pc) {
    Map<Entity, Entity> operations = pcAndOperationToPermission.get(pc);
    // An unknown class yields an empty set instead of null.
    return (operations == null ? Collections.<Entity>emptySet() : operations.keySet());
  }

  public Entity findPermission(String persistentClass, Entity operation) {
    // An unknown persistentClass throws a NullPointerException, while a known class with an
    // unmapped operation returns null.
    return pcAndOperationToPermission.get(persistentClass).get(operation);
  }
}
