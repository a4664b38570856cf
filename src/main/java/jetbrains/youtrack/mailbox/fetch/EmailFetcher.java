/*
 * Walks a mail store folder tree depth-first and hands each message to a caller callback. It
 * resolves the starting folder, processes the messages directly in a folder, and then recurses
 * into its subfolders. The cancel check runs before each folder, between the message and subfolder
 * phases, before each subfolder and before each message, so cancelling stops the walk promptly.
 * Progress and errors go to an optional status listener and are not thrown, so a failing folder is
 * reported and the walk goes on.
 */
package jetbrains.youtrack.mailbox.fetch;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailFetcher {
  /**
   * Used only when the store has no default folder.
   */
  private static String DEFAULT_FOLDER_NAME = "INBOX";
  protected static Log log = LogFactory.getLog(EmailFetcher.class);
  @NotNull
  private final Store store;
  @Nullable
  private final _FunctionTypes._void_P2_E0<? super String, ? super Exception> statusListener;
  /**
   * Polled throughout the walk; a true result stops further processing without an error.
   */
  private final _FunctionTypes._return_P0_E0<? extends Boolean> isCanceled;

  public EmailFetcher(@NotNull Store store, @Nullable _FunctionTypes._void_P2_E0<? super String, ? super Exception> statusListener, _FunctionTypes._return_P0_E0<? extends Boolean> isCanceled) {
    this.store = store;
    this.statusListener = statusListener;
    this.isCanceled = isCanceled;
  }

  /**
   * Does nothing beyond the status report when the folder cannot be resolved. The callback's
   * return value only counts toward the processed total and never stops the walk.
   */
  public void foreachMessage(@Nullable String folderName, boolean readonly, @NotNull _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> iterator) {
    Folder folder = resolveFolder(folderName);
    if (null != folder) {
      foreachMessage(folder, readonly, iterator);
    }
  }

  private void foreachMessage(@NotNull Folder folder, boolean readonly, @NotNull _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> iterator) {
    if (isCanceled.invoke()) {
      return;
    }
    // Process messages in folder
    foreachImmediateMessage(folder, readonly, iterator);
    if (isCanceled.invoke()) {
      return;
    }
    // Process subfolders
    foreachSubfolderMessage(folder, readonly, iterator);
  }

  private void foreachSubfolderMessage(Folder folder, boolean readonly, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> iterator) {
    try {
      // Check folder contains sub folders
      if ((folder.getType() & Folder.HOLDS_FOLDERS) != 0) {
        // Iterate over nested folders
        Folder[] subFolders = folder.list();
        for (Folder subFolder : subFolders) {
          if (isCanceled.invoke()) {
            return;
          }
          foreachMessage(subFolder, readonly, iterator);
        }
      }
    } catch (MessagingException e) {
      updateStatus("Can't iterate over subfolders of " + StringUtils.defaultString(folder.getFullName()), e);
    }
  }

  /**
   * Opens the folder only if it can hold messages, prefetches the listed headers, and runs the
   * callback on each message. The finally block closes any folder left open, even after a failure.
   * Closing with true expunges messages flagged as deleted, so deletions made by the callback take
   * effect here. The final status reports how many messages the callback returned true for.
   */
  private void foreachImmediateMessage(Folder folder, boolean readonly, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> iterator) {
    String folderName = StringUtils.defaultString(folder.getFullName());
    int fetchedCount = 0;
    updateStatus("Processing folder " + folderName + "...", null);
    try {
      if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
        // Iterate over messages immediately sitting in folder
        openFolder(folder, readonly);
        Message[] messages = fetchMessages(folder);
        for (Message message : messages) {
          if (isCanceled.invoke()) {
            break;
          }
          // Messages for which the callback returns false are still iterated past; they just are
          // not counted.
          if (iterator.invoke(message)) {
            fetchedCount++;
          }
        }
      }
    } catch (MessagingException e) {
      updateStatus("Failed to process folder " + folderName, e);
    } finally {
      if (folder.isOpen()) {
        try {
          folder.close(true);
        } catch (MessagingException e) {
          if (log.isErrorEnabled()) {
            log.error("Can't close folder", e);
          }
        }
      }
    }
    updateStatus(PluralUtil.format("Processed %d %s from folder " + folderName, fetchedCount, "message"), null);
  }

  @Nullable
  private Folder resolveFolder(@Nullable String folderName) {
    String visibleName = StringUtils.defaultString(folderName, "<default>");
    updateStatus("Resolving folder " + visibleName, null);
    Folder folder = null;
    try {
      // Both a null name and an empty name select the store's default folder.
      if (StringUtils.isEmpty(folderName)) {
        folder = store.getDefaultFolder();
        // Fall back to INBOX when there is no default folder
        if (null == folder) {
          if (log.isErrorEnabled()) {
            log.error("Failed to get default folder. Will try to get " + DEFAULT_FOLDER_NAME);
          }
          // Only the lookup name changes, so the status messages still show the name that was
          // requested.
          folderName = DEFAULT_FOLDER_NAME;
          folder = store.getFolder(folderName);
        }
      } else {
        folder = store.getFolder(folderName);
      }
    } catch (MessagingException e) {
      updateStatus("Can't resolve folder " + visibleName, e);
    }
    if (null == folder) {
      updateStatus("Can't resolve folder " + visibleName, null);
    }
    return folder;
  }

  /**
   * A read-only request opens read-only directly. Otherwise read-write is tried first, and a
   * failure of the read-only fallback propagates to the caller's catch.
   */
  private void openFolder(Folder folder, boolean readonly) throws MessagingException {
    if (readonly) {
      folder.open(Folder.READ_ONLY);
    } else {
      try {
        folder.open(Folder.READ_WRITE);
      } catch (MessagingException ex) {
        // Can't open on read-write, try read-only
        if (log.isErrorEnabled()) {
          log.error("Error open on read-write access. Will try to open on readOnly.", ex);
        }
        folder.open(Folder.READ_ONLY);
      }
    }
  }

  /**
   * Fetching the envelope and these headers in one batch lets the store load them up front, before
   * the callback reads them message by message.
   */
  private Message[] fetchMessages(Folder folder) throws MessagingException {
    Message[] messages = folder.getMessages();
    FetchProfile profile = new FetchProfile();
    profile.add(FetchProfile.Item.ENVELOPE);
    profile.add("Message-ID");
    profile.add("In-Reply-To");
    profile.add("References");
    profile.add("Auto-Submitted");
    profile.add("Content-Type");
    profile.add("From");
    profile.add("Precedence");
    profile.add("Subject");
    folder.fetch(messages, profile);
    return messages;
  }

  /**
   * Status updates are dropped when no listener was supplied.
   */
  private void updateStatus(String status, Exception e) {
    if (null != statusListener) {
      statusListener.invoke(status, e);
    }
  }
}
