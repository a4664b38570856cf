// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

public enum AssociationEndCardinality {
  _0_1, _1, _0_n, _1_n;

  public boolean isMultiple() {
    return this == _0_n || this == _1_n;
  }
}
