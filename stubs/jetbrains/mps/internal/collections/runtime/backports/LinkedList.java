// Stand-in for the collections language runtime's backported linked list: written from this project's callers.
package jetbrains.mps.internal.collections.runtime.backports;

public class LinkedList<T> extends java.util.LinkedList<T> {
  public LinkedList() {
  }
}
