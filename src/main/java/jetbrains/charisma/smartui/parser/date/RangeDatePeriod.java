package jetbrains.charisma.smartui.parser.date;

import java.util.TimeZone;

/**
 * From the start of the left period to the end of the right one, as in "2010-01 .. 2010-03".
 */
public class RangeDatePeriod extends DatePeriod {
  private final DatePeriod left;
  private final DatePeriod right;

  public RangeDatePeriod(DatePeriod left, DatePeriod right) {
    this.left = left;
    this.right = right;
  }

  public Long getFrom(TimeZone timeZone) {
    return left.getFrom(timeZone);
  }

  public Long getTo(TimeZone timeZone) {
    return right.getTo(timeZone);
  }

  public String getName(TimeZone timeZone) {
    return left.getName(timeZone) + " .. " + right.getName(timeZone);
  }

  public String getDescription() {
    return left.getDescription() + " .. " + right.getDescription();
  }
}
