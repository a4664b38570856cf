/*
 * Makes the inward and outward names of IssueLinkType entities unique, comparing without case,
 * across all link types in query order. It keeps one lowercased set of every name accepted so far.
 * Inward names are checked only for directed types, while outward names are checked for all types.
 * A clash gets " (type name)" appended, plus a numeric suffix if that is still taken. Finally the
 * refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameDuplicateIssueLinkTypes extends Refactoring {

  @Override
  public void apply(Entity applicationMetaData) {
    // Lowercased names accepted so far. It is shared by both inward and outward names, so an
    // inward name can also clash with an earlier outward name.
    Set<String> linkNames = SetSequence.fromSet(new HashSet<String>());
    for (Entity linkType : Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkType"))) {
      // Only directed types have their inward name checked and recorded.
      if (PrimitiveAssociationSemantics.<Boolean>get(linkType, "directed", Boolean.class, null)) {
        // Handles a directed type whose two names match without case. For example,
        // "relates"/"Relates" becomes "relates inward"/"Relates outward".
        if ((PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null)).equalsIgnoreCase(PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null))) {
          PrimitiveAssociationSemantics.set(linkType, "inwardName", (PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null)) + " inward", String.class);
          PrimitiveAssociationSemantics.set(linkType, "outwardName", (PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null)) + " outward", String.class);
        }
        // If the inward name was already used, " (name)" is appended. For example, "blocks" on
        // type "Block" becomes "blocks (Block)", which is then passed through getUniqueName.
        if (SetSequence.fromSet(linkNames).contains((PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null)).toLowerCase())) {
          PrimitiveAssociationSemantics.set(linkType, "inwardName", getUniqueName((PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null)) + " (" + (PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null)) + ")", linkNames), String.class);
        }
        // Records the final inward name in lowercase so that later types compare against it.
        SetSequence.fromSet(linkNames).addElement((PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null)).toLowerCase());
      }

      // The same clash check, applied to the outward name of every link type, directed or not.
      if (SetSequence.fromSet(linkNames).contains((PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null)).toLowerCase())) {
        PrimitiveAssociationSemantics.set(linkType, "outwardName", getUniqueName((PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null)) + " (" + (PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null)) + ")", linkNames), String.class);
      }
      SetSequence.fromSet(linkNames).addElement((PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null)).toLowerCase());
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  /**
   * Tries baseName first, then baseName plus two spaces and 0, 1, and so on, until the lowercase
   * form is not in existingNames. For example, "x (A)" taken gives "x (A)  0". The result is not
   * added to the set here; the caller adds it.
   */
  private String getUniqueName(String baseName, Iterable<String> existingNames) {
    int i = 0;
    String name = baseName;
    while (Sequence.fromIterable(existingNames).contains(name.toLowerCase())) {
      name = baseName + "  " + i;
      i++;
    }
    return name;
  }
}
