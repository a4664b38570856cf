// Stand-in for the closures language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.closures.runtime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator driven by a state machine: moveToNext() runs until it yields a value and returns
 * true, or returns false at the end.
 */
public abstract class YieldingIterator<T> implements Iterator<T> {
  private T yielded;
  private boolean ready;
  private boolean ended;

  protected abstract boolean moveToNext();

  protected void yield(T value) {
    this.yielded = value;
  }

  public boolean hasNext() {
    if (!(ready) && !(ended)) {
      if (moveToNext()) {
        ready = true;
      } else {
        ended = true;
      }
    }
    return ready;
  }

  public T next() {
    if (!(hasNext())) {
      throw new NoSuchElementException();
    }
    ready = false;
    T res = yielded;
    yielded = null;
    return res;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
