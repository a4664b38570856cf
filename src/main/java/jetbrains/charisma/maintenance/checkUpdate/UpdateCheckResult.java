/*
 * Holds the outcome of one update check: whether the check ran, whether a newer build exists, a
 * message, and for a found build an optional release date as a Long and a download link. Setters
 * are private, so the values set by a constructor or factory method stay fixed. The no-update,
 * not-available and failure cases return shared static instances; only available() builds a new
 * object each call.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import jetbrains.charisma.main.DateFormats;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class UpdateCheckResult {

  /**
   * The next two constants share a message but differ in the success flag, so callers must check
   * getSuccess() rather than the text to tell a failed check from missing info.
   */
  private static final UpdateCheckResult NOTHING_FOUND_TO_UPDATE = new UpdateCheckResult(true, false, "Nothing found to update");
  private static final UpdateCheckResult UPDATE_INFO_UNAVAILABLE = new UpdateCheckResult(true, false, "Update info is not available");
  private static final UpdateCheckResult FAIL = new UpdateCheckResult(false, false, "Update info is not available");

  protected static Log log = LogFactory.getLog(UpdateCheckResult.class);

  private boolean mySuccess;
  private boolean myUpdateAvailable;
  private String myMessage;
  /**
   * Stays null unless available() was given a date that parses.
   */
  private Long myDate;
  private String myDownloadUrl;

  public UpdateCheckResult(boolean success, boolean updateAvailable, String message) {
    setSuccess(success);
    setMessage(message);
    setUpdateAvailable(updateAvailable);
  }

  public boolean getSuccess() {
    return mySuccess;
  }

  private void setSuccess(boolean value) {
    mySuccess = value;
  }

  public boolean getUpdateAvailable() {
    return myUpdateAvailable;
  }

  private void setUpdateAvailable(boolean value) {
    myUpdateAvailable = value;
  }

  public String getMessage() {
    return myMessage;
  }

  private void setMessage(String value) {
    myMessage = value;
  }

  public Long getDate() {
    return myDate;
  }

  private void setDate(Long value) {
    myDate = value;
  }

  public String getDownloadUrl() {
    return myDownloadUrl;
  }

  private void setDownloadUrl(String value) {
    myDownloadUrl = value;
  }

  public static UpdateCheckResult nothingFoundToUpdate() {
    return NOTHING_FOUND_TO_UPDATE;
  }

  public static UpdateCheckResult notAvailable() {
    return UPDATE_INFO_UNAVAILABLE;
  }

  public static UpdateCheckResult available(String message, String date, String downloadUrl) {
    UpdateCheckResult result = new UpdateCheckResult(true, true, message);
    if (StringUtils.isNotEmpty(date)) {
      try {
        // The date is parsed with the "releaseDateFormat" formatter in UTC; if parsing throws, the
        // exception is dropped and the date stays null, while the message and URL are still set.
        result.setDate(DateTimeOperations.convert(DateTimeOperations.parseDateTime(date, DateFormats.INSTANCE.getFormatter("releaseDateFormat"), DateTimeZone.UTC, null, null)));
      } catch (Exception e) {
      }
    }
    result.setDownloadUrl(downloadUrl);
    return result;
  }

  /**
   * Logs the exception at error level when enabled and returns the shared FAIL instance, so the
   * exception is not kept in the result.
   */
  public static UpdateCheckResult fail(Exception e) {
    if (log.isErrorEnabled()) {
      log.error(e.getMessage(), e);
    }
    return FAIL;
  }
}
