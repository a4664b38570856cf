package jetbrains.youtrack.mailbox.fetch;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Receives the parts of a mail message in order. Each method returns whether the walk should go on.
 */
public interface MessagePartsVisitor {
  boolean visitPlainText(String content) throws IOException, MessagingException;

  boolean visitHtmlText(String content) throws IOException, MessagingException;

  boolean visitAttachment(Part part) throws IOException, MessagingException;
}
