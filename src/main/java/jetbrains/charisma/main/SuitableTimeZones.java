package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * The time zones offered to users: region zones such as "Europe/Berlin" (no "Etc/", "SystemV/"
 * or bare abbreviations), sorted by their current offset and then by id.
 */
public class SuitableTimeZones {
  private static volatile List<String> timeZones;

  private SuitableTimeZones() {
  }

  public static Iterable<String> getTimeZones() {
    if (timeZones == null) {
      List<String> ids = new ArrayList<String>();
      for (Object o : DateTimeZone.getAvailableIDs()) {
        String id = (String) o;
        if (isSuitable(id)) {
          ids.add(id);
        }
      }
      final long now = System.currentTimeMillis();
      Collections.sort(ids, new Comparator<String>() {
        public int compare(String a, String b) {
          int oa = DateTimeZone.forID(a).getOffset(now);
          int ob = DateTimeZone.forID(b).getOffset(now);
          return oa != ob ? (oa < ob ? -1 : 1) : a.compareTo(b);
        }
      });
      timeZones = Collections.unmodifiableList(ids);
    }
    return timeZones;
  }

  private static boolean isSuitable(String id) {
    return id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/");
  }

  /**
   * The JVM's zone when it is one of the suitable ones, else "Europe/London".
   */
  public static String getDefaultTimeZondeId() {
    String id = TimeZone.getDefault().getID();
    for (String zone : getTimeZones()) {
      if (zone.equals(id)) {
        return id;
      }
    }
    return "Europe/London";
  }

  /**
   * "(GMT+01:00) Europe/Berlin", with the offset now.
   */
  public static String toHumanReadableString(String timeZoneId) {
    if (timeZoneId == null) {
      return null;
    }
    int offset = DateTimeZone.forID(timeZoneId).getOffset(System.currentTimeMillis()) / 60000;
    char sign = offset < 0 ? '-' : '+';
    offset = Math.abs(offset);
    return String.format("(GMT%c%02d:%02d) %s", sign, offset / 60, offset % 60, timeZoneId);
  }
}
