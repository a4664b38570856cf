/*
 * Walks the parts tree of a message in document order and dispatches each leaf to a visitor.
 * Multipart containers and embedded rfc822 messages are expanded in place. Text parts go to the
 * plain or HTML callback depending on subtype, and every other leaf goes to visitAttachment. Any
 * visitor call that returns false ends the walk, leaving the remaining parts unvisited.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagePartsUtil {
  protected static Log log = LogFactory.getLog(MessagePartsUtil.class);

  public MessagePartsUtil() {
  }

  /**
   * Uses an explicit stack instead of recursion, so deep nesting does not grow the call stack. A
   * part that throws IOException is logged and skipped, while MessagingException propagates to the
   * caller.
   */
  public static void traverseParts(Message message, MessagePartsVisitor visitor) throws MessagingException {
    List<Part> stack = ListSequence.fromList(new ArrayList<Part>());
    ListSequence.fromList(stack).addElement(message);
    boolean keepOn = true;
    while (ListSequence.fromList(stack).isNotEmpty() && keepOn) {
      Part part = ListSequence.fromList(stack).removeLastElement();
      if (log.isDebugEnabled()) {
        log.debug("Visit part with mime-type: " + part.getContentType());
      }
      try {
        if (part.isMimeType(FetchedMessage.MIME_TEXT)) {
          if (part.isMimeType(FetchedMessage.TEXT_PLAIN)) {
            keepOn = visitor.visitPlainText((String) part.getContent());
          } else if (part.isMimeType(FetchedMessage.TEXT_HTML)) {
            keepOn = visitor.visitHtmlText((String) part.getContent());
          } else {
            keepOn = visitor.visitAttachment(part);
          }
        } else if (part.isMimeType(FetchedMessage.MIME_MULTIPART)) {
          Multipart multipart = (Multipart) part.getContent();
          // Children are pushed last to first. For a multipart of [text, pdf], the pdf is pushed
          // first and the text is popped and visited first.
          for (int i = multipart.getCount() - 1; i >= 0; --i) {
            // Add parts in reverse order to keep traverse order
            ListSequence.fromList(stack).addElement(multipart.getBodyPart(i));
          }
        } else if (part.isMimeType(FetchedMessage.MESSAGE_RFC822)) {
          // An embedded message is pushed as a single part and expanded when it is popped.
          ListSequence.fromList(stack).addElement((Part) part.getContent());
        } else {
          keepOn = visitor.visitAttachment(part);
        }
      } catch (IOException e) {
        if (log.isWarnEnabled()) {
          log.warn("Ignored corrupted message part", e);
        }
      }
    }
  }
}
