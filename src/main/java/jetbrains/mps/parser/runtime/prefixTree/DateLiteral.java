/*
 * Holds a partly typed date-time as fourteen decimal digit slots laid out yyyyMMddHHmmss, with -1
 * marking a digit not yet typed. DateNode steps write digits through setDigit and read whole
 * fields back through the getters to validate them. toCalendar fills every untyped digit from the
 * current time in the given zone and clamps each field to a legal value. getSuggestion and
 * getFormat ask the current node which pattern fits the fields typed so far.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateLiteral {
  public static final int YEAR_INDEX = 0;
  public static final int YEAR_LENGTH = 4;
  public static final int MONTH_INDEX = YEAR_INDEX + YEAR_LENGTH;
  public static final int MONTH_LENGTH = 2;
  public static final int DAY_INDEX = MONTH_INDEX + MONTH_LENGTH;
  public static final int DAY_LENGTH = 2;
  public static final int HOUR_INDEX = DAY_INDEX + DAY_LENGTH;
  public static final int HOUR_LENGTH = 2;
  public static final int MINUTE_INDEX = HOUR_INDEX + HOUR_LENGTH;
  public static final int MINUTE_LENGTH = 2;
  public static final int SECOND_INDEX = MINUTE_INDEX + MINUTE_LENGTH;
  public static final int SECOND_LENGTH = 2;

  private DateNode node;
  /**
   * Fourteen slots, all set to -1 by the constructor; the *_INDEX constants give each field's
   * first slot.
   */
  private byte[] data = new byte[SECOND_INDEX + SECOND_LENGTH];

  public DateLiteral(DateNode node) {
    this.node = node;
    for (int i = 0; i < data.length; i++) {
      data[i] = -1;
    }
  }

  public String getSuggestion(TimeZone timeZone) {
    Calendar calendar = toCalendar(timeZone);
    String format = node.getSuggestFormat(this);
    SimpleDateFormat formatter = new SimpleDateFormat(format);
    formatter.setTimeZone(timeZone);
    return formatter.format(calendar.getTime());
  }

  public String getFormat() {
    String format = node.getSuggestFormat(this);
    // Drops SimpleDateFormat quote marks, so "yyyy-MM-dd'T'HH:mm" becomes "yyyy-MM-ddTHH:mm".
    if (format.indexOf('\'') != -1) {
      format = format.replaceAll("'", "");
    }
    return format;
  }

  public DateNode getNode() {
    return node;
  }

  public void setNode(DateNode node) {
    this.node = node;
  }

  public void setDigit(int index, int digit) {
    data[index] = (byte) digit;
  }

  public Calendar toCalendar(TimeZone timeZone) {
    Calendar calendar = new GregorianCalendar(timeZone);
    // Starts from the current time split into digits, so any digit not typed keeps the digit of
    // the current time.
    byte[] current = new byte[data.length];

    setValue(current, YEAR_INDEX, YEAR_LENGTH, calendar.get(Calendar.YEAR));
    setValue(current, MONTH_INDEX, MONTH_LENGTH, calendar.get(Calendar.MONTH) + 1);
    setValue(current, DAY_INDEX, DAY_LENGTH, calendar.get(Calendar.DAY_OF_MONTH));
    setValue(current, HOUR_INDEX, HOUR_LENGTH, calendar.get(Calendar.HOUR_OF_DAY));
    setValue(current, MINUTE_INDEX, MINUTE_LENGTH, calendar.get(Calendar.MINUTE));
    setValue(current, SECOND_INDEX, SECOND_LENGTH, calendar.get(Calendar.SECOND));

    // Merges digit by digit, not field by field: typing only the first two year digits keeps the
    // last two digits of the current year.
    for (int i = 0; i < data.length; i++) {
      if (data[i] != -1) {
        current[i] = data[i];
      }
    }

    // Day is reset to 1 before year and month change, so a current day of 31 cannot roll the month
    // forward, and the day maximum is then taken for the target month.
    calendar.set(Calendar.DAY_OF_MONTH, 1);

    int value = getValue(current, YEAR_INDEX, YEAR_LENGTH);
    calendar.set(Calendar.YEAR, value);

    value = getValue(current, MONTH_INDEX, MONTH_LENGTH);
    // Months are stored 1-based in the digits and 0-based in Calendar.
    setInRange(calendar, Calendar.MONTH, value - 1);

    value = getValue(current, DAY_INDEX, DAY_LENGTH);
    setInRange(calendar, Calendar.DAY_OF_MONTH, value);

    value = getValue(current, HOUR_INDEX, HOUR_LENGTH);
    setInRange(calendar, Calendar.HOUR_OF_DAY, value);

    value = getValue(current, MINUTE_INDEX, MINUTE_LENGTH);
    setInRange(calendar, Calendar.MINUTE, value);

    value = getValue(current, SECOND_INDEX, SECOND_LENGTH);
    setInRange(calendar, Calendar.SECOND, value);

    return calendar;
  }

  /**
   * Clamps to the bounds the calendar allows in its present state, e.g. day 31 in a 30-day month
   * becomes 30, and month 13 becomes December.
   */
  private void setInRange(Calendar calendar, int calendarField, int value) {
    int min = calendar.getActualMinimum(calendarField);
    int max = calendar.getActualMaximum(calendarField);
    calendar.set(calendarField, Math.max(min, Math.min(value, max)));
  }

  /**
   * Uses the default time zone and falls back to the current year or month when that field is
   * untyped. Day is set to 1 first so the month change does not overflow into the next month.
   */
  public int getDaysInMoth() {
    Calendar calendar = new GregorianCalendar();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    if (getYear() != -1) {
      calendar.set(Calendar.YEAR, getYear());
    }
    if (getMonth() != -1) {
      calendar.set(Calendar.MONTH, getMonth() - 1);
    }
    return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  public int getYear() {
    return getValue(data, YEAR_INDEX, YEAR_LENGTH);
  }

  public int getMonth() {
    return getValue(data, MONTH_INDEX, MONTH_LENGTH);
  }

  public int getDay() {
    return getValue(data, DAY_INDEX, DAY_LENGTH);
  }

  public int getHour() {
    return getValue(data, HOUR_INDEX, HOUR_LENGTH);
  }

  public int getMinute() {
    return getValue(data, MINUTE_INDEX, MINUTE_LENGTH);
  }

  public int getSecond() {
    return getValue(data, SECOND_INDEX, SECOND_LENGTH);
  }

  /**
   * Returns -1 only when the field's first digit is untyped; later untyped digits count as 0, so
   * month digits 1 and untyped read as 10.
   */
  private int getValue(byte[] data, int index, int length) {
    int value = -1;
    if (data[index] != -1) {
      value = 0;
      for (int i = index; i < index + length; i++) {
        byte d = data[i];
        d = (d == -1 ? 0 : d);
        value = value * 10 + d;
      }
    }
    return value;
  }

  /**
   * Fills the digits from right to left, so only the low-order digits survive: a value of 12345 in
   * a four-digit field stores 2345.
   */
  private void setValue(byte[] data, int index, int length, int value) {
    for (int i = index + length - 1; i >= index; i--) {
      data[i] = (byte) (value % 10);
      value /= 10;
    }
  }

  public static enum Type {
    YEAR, MONTH, HOUR;

    private DateNode rootNode;

    public DateNode getRootNode() {
      return rootNode;
    }

    public void setRootNode(DateNode rootNode) {
      this.rootNode = rootNode;
    }
  }
}
