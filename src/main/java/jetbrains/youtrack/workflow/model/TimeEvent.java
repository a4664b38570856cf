package jetbrains.youtrack.workflow.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * An event that fires by itself a period after an issue entered a state. Its string form, kept in
 * the scheduled events queue, names the state field, so that the machine can be found again; its
 * name is unique per state and period.
 */
public class TimeEvent extends Event {
  private static final String PREFIX = "timer:";

  private final String stateMachineName;
  private final String stateFieldName;
  private final String stateName;
  private final Long period;

  public TimeEvent(String stateMachineName, String stateFieldName, String stateName, Long period) {
    super(PREFIX + stateName + ":" + period);
    this.stateMachineName = stateMachineName;
    this.stateFieldName = stateFieldName;
    this.stateName = stateName;
    this.period = period;
  }

  public String getStateMachineName() {
    return stateMachineName;
  }

  public String getStateFieldName() {
    return stateFieldName;
  }

  public String getStateName() {
    return stateName;
  }

  public Long getPeriod() {
    return period;
  }

  /**
   * The parts, each URL-encoded, joined by ':' in the order field, state, period, machine.
   */
  @Override
  public String toString() {
    return encode(stateFieldName) + ":" + encode(stateName) + ":" + period + ":" + encode(stateMachineName);
  }

  public static TimeEvent fromString(String event) {
    String[] parts = event.split(":", -1);
    if (parts.length != 4) {
      throw new IllegalArgumentException("Not a time event [" + event + "]");
    }
    return new TimeEvent(decode(parts[3]), decode(parts[0]), decode(parts[1]), Long.valueOf(parts[2]));
  }

  public static boolean isTimeEventName(String eventName) {
    return eventName != null && eventName.startsWith(PREFIX);
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
