// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl;

import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.Store;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import jetbrains.exodus.database.persistence.TransactionDescriptor;

/**
 * A table of pairs, found by either column. It reads and writes in the transaction that the
 * current thread has open on the environment.
 */
public class TwoColumnTable {
  private final DataEnvironment environment;
  private final Store first;
  private final Store second;

  public TwoColumnTable(DataEnvironment environment, String name, StoreConfiguration configuration) {
    this.environment = environment;
    first = new Store(environment, name + "#1", configuration);
    second = new Store(environment, name + "#2", configuration);
  }

  private TransactionDescriptor txn() {
    return environment.getCurrentTransaction();
  }

  public ByteIterable get(ByteIterable firstValue) {
    return first.get(txn(), firstValue);
  }

  public ByteIterable get2(ByteIterable secondValue) {
    return second.get(txn(), secondValue);
  }

  public void put(ByteIterable firstValue, ByteIterable secondValue) {
    TransactionDescriptor txn = txn();
    if (txn == null) {
      throw new IllegalStateException("No transaction is open on " + environment.getLocation());
    }
    first.put(txn, firstValue, secondValue);
    second.put(txn, secondValue, firstValue);
  }

  public void close() {
    // the stores' entries live in the environment, which saves them on commit
  }
}
