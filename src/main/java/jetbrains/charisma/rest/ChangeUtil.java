package jetbrains.charisma.rest;

import java.util.Collections;
import java.util.List;

import jetbrains.charisma.smartui.fullScreenIssue.IssueFieldChange;
import jetbrains.mps.internal.collections.runtime.ListSequence;

/**
 * Adds changed fields to the list an issue change writes.
 */
public class ChangeUtil {
  private ChangeUtil() {
  }

  /**
   * A plain property: each side is its text, or no value when null.
   */
  public static void add(List<ChangeField> fields, String name, Object oldValue, Object newValue) {
    ListSequence.fromList(fields).addElement(new ChangeField(name, values(oldValue), values(newValue)));
  }

  /**
   * A custom or legacy field change, with the values it presents.
   */
  public static void add(List<ChangeField> fields, IssueFieldChange change) {
    ListSequence.fromList(fields).addElement(new ChangeField(change.getFieldName(), change.getPreviousValues(), change.getNextValues()));
  }

  private static List<String> values(Object value) {
    return (value == null ? Collections.<String>emptyList() : Collections.singletonList(String.valueOf(value)));
  }
}
