/*
 * Computes the actions that turn existing objects into a collection of desired property arrays.
 * Each old object is paired with a new array through one equal property, and change actions are
 * emitted for its other differing properties. analyze runs update, deleteOld and addNew in that
 * order, so changes come first, then deletes for unpaired old objects, then adds for unpaired new
 * arrays.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class ChangesMatcher<T> {
  public Iterable<Action> analyze(final TypeConverter<T> typeConverter, Iterable<T> oldObjects, Iterable<Comparable[]> newPropArrays) {
    List<Action> actions = ListSequence.fromList(new ArrayList<Action>());

    Set<Tuples._2<T, Comparable[]>> oldInstances = SetSequence.fromSetWithValues(new HashSet<Tuples._2<T, Comparable[]>>(), Sequence.fromIterable(oldObjects).select(new ISelector<T, Tuples._2<T, Comparable[]>>() {
      public Tuples._2<T, Comparable[]> select(T it) {
        return MultiTuple.<T,Comparable[]>from(it, typeConverter.convertToPropertyArray(it));
      }
    }));
    // Arrays compare by identity, so arrays with equal contents remain separate entries. The
    // LinkedHashSet keeps input order, which decides which candidate findFirst picks and the order
    // of add actions.
    Set<Comparable[]> newPropsSet = SetSequence.fromSetWithValues(new LinkedHashSet<Comparable[]>(), newPropArrays);

    update(typeConverter, oldInstances, newPropsSet, actions);
    deleteOld(typeConverter, oldInstances, actions);
    addNew(typeConverter, newPropsSet, actions);

    return actions;
  }

  private void update(final TypeConverter<T> typeConverter, final Set<Tuples._2<T, Comparable[]>> oldInstances, final Set<Comparable[]> newPropsSet, final List<Action> actions) {
    final int propsCount = typeConverter.getPropertiesCount();
    final Wrappers._int i = new Wrappers._int(0);
    // Tries property indexes in ascending order, so a pairing on index 0 is made before index 1 is
    // considered. Example: old A=[1,"x"] with new [1,"y"] and [2,"x"]; at i=0, A pairs with
    // [1,"y"] and gets a change of index 1 to "y", and [2,"x"] is later added.
    while (i.value < propsCount) {
      // find old objects with unmodified property value and try to find definite new match for them and generate update actions for them
      Iterator<Tuples._2<T, Comparable[]>> oldIterator = SetSequence.fromSet(oldInstances).iterator();
      while (oldIterator.hasNext()) {
        final Tuples._2<T, Comparable[]> oldInstance = oldIterator.next();
        // The first remaining new array with an equal i-th value wins, even when every other
        // property differs.
        final Comparable[] newProps = SetSequence.fromSet(newPropsSet).findFirst(new IWhereFilter<Comparable[]>() {
          public boolean accept(Comparable[] it) {
            // equals by i-th property
            return valuesEqual(it[i.value], oldInstance._1()[i.value]);
          }
        });
        if (newProps != null) {
          // Only paired new arrays are length-checked, and a mismatch throws
          // IllegalArgumentException.
          assertPropsLength(newProps, propsCount);
          for (int j = 0; j < propsCount; ++j) {
            if (i.value == j) {
              continue;
            }
            if (valuesNotEqual(oldInstance._1()[j], newProps[j])) {
              actions.add(typeConverter.getChangeAction(oldInstance._0(), j, newProps[j]));
            }
          }
          // Removing both sides keeps each old object and each new array in at most one pair.
          oldIterator.remove();
          SetSequence.fromSet(newPropsSet).removeElement(newProps);
        }
      }
      ++i.value;
    }
  }

  private void deleteOld(TypeConverter<T> typeConverter, Set<Tuples._2<T, Comparable[]>> oldInstances, List<Action> actions) {
    for (Tuples._2<T, Comparable[]> oldInstance : SetSequence.fromSet(oldInstances)) {
      actions.add(typeConverter.getDeleteAction(oldInstance._0()));
    }
  }

  private void addNew(TypeConverter<T> typeConverter, Set<Comparable[]> newPropsSet, List<Action> actions) {
    for (Comparable[] newPropsArray : newPropsSet) {
      ListSequence.fromList(actions).addElement(typeConverter.getAddAction(newPropsArray));
    }
  }

  private void assertPropsLength(Comparable[] newProps, int propsCount) {
    if (newProps.length != propsCount) {
      throw new IllegalArgumentException("Wrong number of properties: expected " + propsCount + ", found " + newProps.length + ". Properties: " + Arrays.toString(newProps));
    }
  }

  private static boolean valuesEqual(final Object a, final Object b) {
    // Two nulls count as equal, and null never equals a non-null value.
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean valuesNotEqual(final Object a, final Object b) {
    return a != null ? !a.equals(b) : a != b;
  }
}
