package jetbrains.charisma.notification;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A moment edited as text in a form field, "yyyy-MM-dd HH:mm:ss" in the server's time zone. Text
 * that doesn't parse leaves the moment as it was.
 */
public class StringDateConverter {

  private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

  private long date;

  public StringDateConverter(long date) {
    this.date = date;
  }

  public Long getDate() {
    return date;
  }

  public String getDateText() {
    return FORMAT.print(date);
  }

  public void setDateText(String text) {
    if (text == null) {
      return;
    }
    try {
      date = FORMAT.parseMillis(text.trim());
    } catch (IllegalArgumentException e) {
      // not a date: keep the last one
    }
  }
}
