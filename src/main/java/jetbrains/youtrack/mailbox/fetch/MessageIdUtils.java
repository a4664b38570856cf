/*
 * Extracts message ids from mail headers. getMessageId returns the first Message-ID header without
 * its enclosing characters. getRelatedMessagesId collects every <...> id from the first
 * In-Reply-To header, followed by those from the first References header.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageIdUtils {
  protected static Log log = LogFactory.getLog(MessageIdUtils.class);
  private static Pattern RELATED_ID_PATTERN = Pattern.compile("<([^>]+)>", 0);

  /**
   * Drops the first and last characters of the header. For example, "<abc@host>" becomes
   * "abc@host". Returns null for a null message, a missing header or a header read failure, which
   * is only logged.
   */
  public static String getMessageId(Message message) {
    String id = null;
    if (message != null) {
      try {
        String[] headers = message.getHeader("Message-ID");
        if (null != headers && headers.length > 0) {
          id = headers[0];
          id = StringUtils.substring(id, 1, id.length() - 1);
        }
      } catch (MessagingException e) {
        if (log.isWarnEnabled()) {
          log.warn("Can't get id", e);
        }
      }
    }
    return id;
  }

  /**
   * In-Reply-To ids come first. Duplicates across or within the two headers are kept.
   */
  public static Iterable<String> getRelatedMessagesId(Message message) throws MessagingException {
    return Sequence.fromIterable(getRelatedIdHeaders(message, "In-Reply-To")).concat(Sequence.fromIterable(getRelatedIdHeaders(message, "References")));
  }

  private static Iterable<String> getRelatedIdHeaders(Message message, String headerName) throws MessagingException {
    List<String> messageIds = ListSequence.fromList(new ArrayList<String>());
    // A missing header yields an empty string, so it produces no ids instead of failing.
    Matcher matcher = RELATED_ID_PATTERN.matcher(getFirstHeader(message, headerName));
    while (matcher.find()) {
      ListSequence.fromList(messageIds).addElement(matcher.group(1));
    }
    return messageIds;
  }

  private static String getFirstHeader(Message message, String headerName) throws MessagingException {
    final String[] headers = message.getHeader(headerName);
    return (null == headers || headers.length <= 0) ? "" : headers[0];
  }
}
