package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A multi-group custom field named in a search: matches issues whose field holds the group among
 * others.
 */
public class ParserMultiGroupField extends ParserSingleGroupField {
  public ParserMultiGroupField(Entity customFieldPrototype) {
    super(customFieldPrototype);
  }

  @Override
  public boolean isMultivalue() {
    return true;
  }

  @Override
  protected boolean matches(Entity issue, Entity group) {
    return QueryOperations.contains(AssociationSemantics.getToMany(issue, linkName()), group);
  }

  /**
   * Several groups have no one order; issues stay as they are.
   */
  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    return issues;
  }
}
