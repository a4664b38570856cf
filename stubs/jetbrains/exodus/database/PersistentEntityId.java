// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.io.Serializable;

/** Entity id with the stable string form "typeId-localId". */
public final class PersistentEntityId implements EntityId, Serializable {
  private static final long serialVersionUID = 1L;
  public static final PersistentEntityId EMPTY_ID = new PersistentEntityId(-1, -1);

  private final int typeId;
  private final long localId;

  public PersistentEntityId(int typeId, long localId) {
    this.typeId = typeId;
    this.localId = localId;
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  public int compareTo(EntityId o) {
    if (typeId != o.getTypeId()) {
      return typeId < o.getTypeId() ? -1 : 1;
    }
    return Long.compare(localId, o.getLocalId());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EntityId && ((EntityId) o).getTypeId() == typeId && ((EntityId) o).getLocalId() == localId;
  }

  @Override
  public int hashCode() {
    return typeId * 31 + (int) (localId ^ (localId >>> 32));
  }

  @Override
  public String toString() {
    return typeId + "-" + localId;
  }

  /** Parses the string form; returns null when the text is not an id. */
  public static PersistentEntityId fromString(String s) {
    if (s == null) {
      return null;
    }
    int dash = s.indexOf('-', 1);
    if (dash < 0) {
      return null;
    }
    try {
      return new PersistentEntityId(Integer.parseInt(s.substring(0, dash)), Long.parseLong(s.substring(dash + 1)));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
