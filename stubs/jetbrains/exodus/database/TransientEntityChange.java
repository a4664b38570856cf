// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.util.Map;

/** What one session did to one entity, handed to listeners after a flush or commit. */
public class TransientEntityChange {
  private final TransientEntity transientEntity;
  private final EntityChangeType changeType;
  private final Map<String, PropertyChange> changedProperties;
  private final Map<String, LinkChange> changedLinks;
  private final Object originalState;

  public TransientEntityChange(TransientEntity transientEntity, EntityChangeType changeType, Map<String, PropertyChange> changedProperties, Map<String, LinkChange> changedLinks, Object originalState) {
    this.transientEntity = transientEntity;
    this.changeType = changeType;
    this.changedProperties = changedProperties;
    this.changedLinks = changedLinks;
    this.originalState = originalState;
  }

  public TransientEntity getTransientEntity() {
    return transientEntity;
  }

  public EntityChangeType getChangeType() {
    return changeType;
  }

  public Map<String, PropertyChange> getChangedPropertiesDetaled() {
    return changedProperties;
  }

  public Map<String, LinkChange> getChangedLinksDetaled() {
    return changedLinks;
  }

  /** The entity's stored state before the change (null for a new entity). */
  public Object getOriginalState() {
    return originalState;
  }

  @Override
  public String toString() {
    return changeType + ":" + transientEntity;
  }
}
