package webr.framework.runtime.record;

/**
 * Turns stored records (entities) into id strings and back, for URLs, cookies and form values.
 */
public interface RecordManager {
  boolean isRecord(Object input);

  String toIdString(Object record);

  boolean isRecordClassName(String className);

  /**
   * The record with that id in the current session, or null when there is none.
   */
  Object toRecord(String idString);
}
