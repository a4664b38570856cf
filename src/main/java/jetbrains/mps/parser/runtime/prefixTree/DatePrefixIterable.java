/*
 * Matches typed text against three date/time entry forms at once, all sharing one chain of
 * DateNode states: a full date from the year, a month-day from the month, and a time from the
 * hour. The iterator keeps one DateLiteral per root and feeds every character to each live path,
 * dropping a path when its node rejects the character. Values come only from paths whose node is
 * final, and a subclass must override getValue or getValues to turn the digits into results.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;

public abstract class DatePrefixIterable<T> implements PrefixIterable<T> {
  /**
   * Built once in the static block and shared by every iterator; entry 0 starts at the year
   * digits, entry 1 at the month, entry 2 at the hour.
   */
  private static DateNode[] ROOTS;

  static {
    _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> secondFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        // Each format function picks a pattern from the fields typed so far, e.g. day typed
        // without a year gives "MM-dd'T'HH:mm:ss".
        return data.getDay() != -1 ? (data.getYear() != -1 ? "yyyy-MM-dd'T'HH:mm:ss" : "MM-dd'T'HH:mm:ss") : "HH:mm:ss";
      }
    };
    _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> minuteFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return data.getDay() != -1 ? (data.getYear() != -1 ? "yyyy-MM-dd'T'HH:mm" : "MM-dd'T'HH:mm") : "HH:mm";
      }
    };
    _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> dayFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return data.getYear() != -1 ? "yyyy-MM-dd" : "MM-dd";
      }
    };
    _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> monthFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        // With no year typed the month path continues into a day, so the pattern includes it.
        return data.getYear() != -1 ? "yyyy-MM" : "MM-dd";
      }
    };
    _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> yearFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return "yyyy-MM";
      }
    };

    // The chain is built back to front, since each node takes its successor in the constructor; it
    // reads yyyy-MM-ddTHH:mm:ss from y0 to e.
    End e = new End(secondFormat);
    Digit s1 = new Digit(e, DateLiteral.SECOND_INDEX + 1, 0, 9, null, secondFormat);
    Digit s0 = new Digit(s1, DateLiteral.SECOND_INDEX, 0, 5, null, secondFormat);
    Separator c1 = new Separator(s0, ':', true, secondFormat, true);
    Digit min1 = new Digit(c1, DateLiteral.MINUTE_INDEX + 1, 0, 9, null, minuteFormat);
    Digit min0 = new Digit(min1, DateLiteral.MINUTE_INDEX, 0, 5, null, minuteFormat);
    Separator c0 = new Separator(min0, ':', false, minuteFormat, true);
    // h0 already limits the first hour digit to 0 to 2; this check rejects 24 to 29 at the second
    // digit.
    Digit h1 = new Digit(c0, DateLiteral.HOUR_INDEX + 1, 0, 9, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return 0 <= data.getHour() && data.getHour() <= 23;
      }
    }, minuteFormat);
    Digit h0 = new Digit(h1, DateLiteral.HOUR_INDEX, 0, 2, null, minuteFormat);
    Separator t = new Separator(h0, 'T', true, minuteFormat, true);
    // getDaysInMoth uses the typed year and month, or the current ones, e.g. month 04 then "31"
    // passes day0 (30 ≤ 30) but fails here (31 > 30).
    Digit day1 = new Digit(t, DateLiteral.DAY_INDEX + 1, 0, 9, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return 1 <= data.getDay() && data.getDay() <= data.getDaysInMoth();
      }
    }, dayFormat);
    // The second day digit is still untyped here and counts as 0, so for February "3" reads as 30
    // and is rejected at once.
    Digit day0 = new Digit(day1, DateLiteral.DAY_INDEX, 0, 3, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return data.getDay() <= data.getDaysInMoth();
      }
    }, dayFormat);
    Separator d1 = new Separator(day0, '-', new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return data.getYear() != -1;
      }
    }, dayFormat, false);
    // Rejects month 00 and 13 to 19 at the second digit.
    Digit m1 = new Digit(d1, DateLiteral.MONTH_INDEX + 1, 0, 9, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return 1 <= data.getMonth() && data.getMonth() <= 12;
      }
    }, monthFormat);
    Digit m0 = new Digit(m1, DateLiteral.MONTH_INDEX, 0, 1, null, monthFormat);
    Separator d0 = new Separator(m0, '-', false, yearFormat, false);
    Digit y3 = new Digit(d0, DateLiteral.YEAR_INDEX + 3, 0, 9, null, yearFormat);
    Digit y2 = new Digit(y3, DateLiteral.YEAR_INDEX + 2, 0, 9, null, yearFormat);
    Digit y1 = new Digit(y2, DateLiteral.YEAR_INDEX + 1, 0, 9, null, yearFormat);
    Digit y0 = new Digit(y1, DateLiteral.YEAR_INDEX, 0, 9, null, yearFormat);

    ROOTS = new DateNode[]{y0, m0, h0};
  }

  public int getNodesCount() {
    return 0;
  }

  public PrefixIterator<T> prefixIterator() {
    return new DatePrefixIterator();
  }

  public T getValue(DateLiteral data) {
    throw new UnsupportedOperationException("getValue() or getValues() should be overriden");
  }

  public Iterable<T> getValues(DateLiteral data) {
    return Sequence.singleton(getValue(data));
  }

  public Iterable<T> getDescendantValues(DateLiteral data) {
    return Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
  }

  public boolean matches(IPredicate<T> predicate) {
    return true;
  }


  private class DatePrefixIterator implements PrefixIterator<T> {
    /**
     * Slot i follows ROOTS[i] and is set to null once that path rejects a character.
     */
    private DateLiteral[] datas = new DateLiteral[ROOTS.length];

    private DatePrefixIterator() {
      for (int i = 0; i < ROOTS.length; i++) {
        datas[i] = new DateLiteral(ROOTS[i]);
      }
    }

    /**
     * pathExists is checked before each character, so this returns false only when a character
     * arrives after every path has died; a last character that kills all paths still returns true.
     */
    public boolean move(CharIterable step) {
      CharIterator i = step.iterator();
      while (i.hasNext()) {
        if (!(pathExists())) {
          return false;
        }
        char c = i.next();
        step(c);
      }
      return true;
    }

    public Iterable<T> getValues(final IPredicate<T> predicate) {
      Iterable<T> result = Sequence.<T>fromIterable(Collections.<T>emptyList());
      for (int i = 0; i < datas.length; i++) {
        // Only paths that reached a final node contribute; literals left mid-chain or dropped give
        // nothing.
        if (datas[i] != null && datas[i].getNode().isFinal(datas[i])) {
          Iterable<T> values = DatePrefixIterable.this.getValues(datas[i]);
          values = (predicate == null ? values : Sequence.fromIterable(values).where(new IWhereFilter<T>() {
            public boolean accept(T it) {
              return predicate.matches(it);
            }
          }));
          // Results of several surviving paths are concatenated in ROOTS order.
          result = Sequence.fromIterable(result).concat(Sequence.fromIterable(values));
        }
      }
      return result;
    }

    @Override
    public Iterable<T> getDescendantValues(final IPredicate<T> predicate) {
      Iterable<T> result = Sequence.<T>fromIterable(Collections.<T>emptyList());
      for (int i = 0; i < datas.length; i++) {
        // Any live path contributes here, final or not.
        if (datas[i] != null) {
          Iterable<T> values = DatePrefixIterable.this.getDescendantValues(datas[i]);
          values = (predicate == null ? values :
              Sequence.fromIterable(values).where(new IWhereFilter<T>() {
                public boolean accept(T it) {
                  return predicate.matches(it);
                }
              })
          );
          result = Sequence.fromIterable(result).concat(Sequence.fromIterable(values));
        }
      }
      return result;
    }

    private boolean pathExists() {
      for (int i = 0; i < datas.length; i++) {
        if (datas[i] != null) {
          return true;
        }
      }
      return false;
    }

    private void step(char c) {
      for (int i = 0; i < datas.length; i++) {
        if (datas[i] != null) {
          DateNode node = datas[i].getNode();
          // The node decides from c and the path's own DateLiteral, which Digit nodes update
          // before checking.
          node = node.step(c, datas[i]);
          if (node != null) {
            datas[i].setNode(node);
          } else {
            datas[i] = null;
          }
        }
      }
    }
  }
}
