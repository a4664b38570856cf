// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.persistence;

/** How a store keeps its keys: with one value each, or with several (duplicates). */
public final class StoreConfiguration {
  public static final StoreConfiguration DBCONFIG_WITHOUT_DUPLICATES = new StoreConfiguration(false, false);
  public static final StoreConfiguration DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING = new StoreConfiguration(false, true);
  public static final StoreConfiguration DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING = new StoreConfiguration(true, true);

  private final boolean duplicates;
  private final boolean prefixing;

  private StoreConfiguration(boolean duplicates, boolean prefixing) {
    this.duplicates = duplicates;
    this.prefixing = prefixing;
  }

  public boolean hasDuplicates() {
    return duplicates;
  }

  public boolean isPrefixing() {
    return prefixing;
  }
}
