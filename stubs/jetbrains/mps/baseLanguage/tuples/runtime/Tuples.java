// Stand-in for the tuples language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.tuples.runtime;

/**
 * Tuple types: _n holds n elements, read by _0().. and written by _0(value)..
 */
public class Tuples {
  private Tuples() {
  }

  public interface _2<T0, T1> {
    T0 _0();

    T0 _0(T0 value);

    T1 _1();

    T1 _1(T1 value);

    _2<T0, T1> assign(_2<? extends T0, ? extends T1> from);
  }

  public interface _3<T0, T1, T2> {
    T0 _0();

    T0 _0(T0 value);

    T1 _1();

    T1 _1(T1 value);

    T2 _2();

    T2 _2(T2 value);

    _3<T0, T1, T2> assign(_3<? extends T0, ? extends T1, ? extends T2> from);
  }

  public interface _4<T0, T1, T2, T3> {
    T0 _0();

    T0 _0(T0 value);

    T1 _1();

    T1 _1(T1 value);

    T2 _2();

    T2 _2(T2 value);

    T3 _3();

    T3 _3(T3 value);

    _4<T0, T1, T2, T3> assign(_4<? extends T0, ? extends T1, ? extends T2, ? extends T3> from);
  }
}
