// Stand-in for the tuples language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.tuples.runtime;

import java.util.Arrays;

/**
 * Tuples backed by an array of elements, equal when their elements are equal.
 */
public abstract class MultiTuple {
  private final Object[] elements;

  protected MultiTuple(int size) {
    this.elements = new Object[size];
  }

  @SuppressWarnings("unchecked")
  protected <T> T get(int index) {
    return (T) elements[index];
  }

  protected <T> T set(int index, T value) {
    elements[index] = value;
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MultiTuple && Arrays.equals(elements, ((MultiTuple) o).elements);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(elements);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < elements.length; i++) {
      sb.append(i == 0 ? "" : ", ").append(elements[i]);
    }
    return sb.append(")").toString();
  }

  public static <T0, T1> Tuples._2<T0, T1> from(T0 t0, T1 t1) {
    return new _2<T0, T1>(t0, t1);
  }

  public static <T0, T1, T2> Tuples._3<T0, T1, T2> from(T0 t0, T1 t1, T2 t2) {
    return new _3<T0, T1, T2>(t0, t1, t2);
  }

  public static <T0, T1, T2, T3> Tuples._4<T0, T1, T2, T3> from(T0 t0, T1 t1, T2 t2, T3 t3) {
    return new _4<T0, T1, T2, T3>(t0, t1, t2, t3);
  }

  public static class _2<T0, T1> extends MultiTuple implements Tuples._2<T0, T1> {
    public _2() {
      super(2);
    }

    public _2(T0 t0, T1 t1) {
      super(2);
      set(0, t0);
      set(1, t1);
    }

    public T0 _0() {
      return this.<T0>get(0);
    }

    public T0 _0(T0 value) {
      return set(0, value);
    }

    public T1 _1() {
      return this.<T1>get(1);
    }

    public T1 _1(T1 value) {
      return set(1, value);
    }

    /**
     * Copies the elements of the given tuple into this one and returns this one.
     */
    public Tuples._2<T0, T1> assign(Tuples._2<? extends T0, ? extends T1> from) {
      set(0, from._0());
      set(1, from._1());
      return this;
    }
  }

  public static class _3<T0, T1, T2> extends MultiTuple implements Tuples._3<T0, T1, T2> {
    public _3() {
      super(3);
    }

    public _3(T0 t0, T1 t1, T2 t2) {
      super(3);
      set(0, t0);
      set(1, t1);
      set(2, t2);
    }

    public T0 _0() {
      return this.<T0>get(0);
    }

    public T0 _0(T0 value) {
      return set(0, value);
    }

    public T1 _1() {
      return this.<T1>get(1);
    }

    public T1 _1(T1 value) {
      return set(1, value);
    }

    public T2 _2() {
      return this.<T2>get(2);
    }

    public T2 _2(T2 value) {
      return set(2, value);
    }

    /**
     * Copies the elements of the given tuple into this one and returns this one.
     */
    public Tuples._3<T0, T1, T2> assign(Tuples._3<? extends T0, ? extends T1, ? extends T2> from) {
      set(0, from._0());
      set(1, from._1());
      set(2, from._2());
      return this;
    }
  }

  public static class _4<T0, T1, T2, T3> extends MultiTuple implements Tuples._4<T0, T1, T2, T3> {
    public _4() {
      super(4);
    }

    public _4(T0 t0, T1 t1, T2 t2, T3 t3) {
      super(4);
      set(0, t0);
      set(1, t1);
      set(2, t2);
      set(3, t3);
    }

    public T0 _0() {
      return this.<T0>get(0);
    }

    public T0 _0(T0 value) {
      return set(0, value);
    }

    public T1 _1() {
      return this.<T1>get(1);
    }

    public T1 _1(T1 value) {
      return set(1, value);
    }

    public T2 _2() {
      return this.<T2>get(2);
    }

    public T2 _2(T2 value) {
      return set(2, value);
    }

    public T3 _3() {
      return this.<T3>get(3);
    }

    public T3 _3(T3 value) {
      return set(3, value);
    }

    /**
     * Copies the elements of the given tuple into this one and returns this one.
     */
    public Tuples._4<T0, T1, T2, T3> assign(Tuples._4<? extends T0, ? extends T1, ? extends T2, ? extends T3> from) {
      set(0, from._0());
      set(1, from._1());
      set(2, from._2());
      set(3, from._3());
      return this;
    }
  }
}
