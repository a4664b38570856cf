/*
 * Collects a message's attachments as attachment entities while the parts traversal walks the
 * message, ignoring the text bodies. Each accepted part gets a file name not yet in the shared set
 * of used names, and that name is added to the set. The set belongs to the caller, so names stay
 * unique across every visitor given the same set. Callers read the result through getAttachments
 * after the traversal ends.
 */
package jetbrains.youtrack.mailbox.fetch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentCollectorPartsVisitor implements MessagePartsVisitor {
  protected static Log log = LogFactory.getLog(AttachmentCollectorPartsVisitor.class);
  /**
   * Filled in traversal order and returned as the same list instance, so the caller sees the live
   * collection.
   */
  private List<Entity> attachments = ListSequence.fromList(new ArrayList<Entity>());
  /**
   * Shared with the caller and changed here: each name chosen by createAttachment is added so
   * later parts cannot take it.
   */
  private Set<String> usedNames;

  public AttachmentCollectorPartsVisitor(Set<String> usedNames) {
    this.usedNames = usedNames;
  }

  /**
   * Text bodies are not attachments; returning true keeps the traversal going to reach the parts
   * after them.
   */
  public boolean visitPlainText(String content) {
    return true;
  }

  public boolean visitHtmlText(String content) {
    return true;
  }

  /**
   * A part with no disposition, or with an attachment or inline disposition, is collected; any
   * other disposition is passed over. The traversal always continues.
   */
  public boolean visitAttachment(Part part) throws IOException, MessagingException {
    String disp = part.getDisposition();
    if (disp == null || disp.equalsIgnoreCase(javax.mail.Part.ATTACHMENT) || disp.equalsIgnoreCase(javax.mail.Part.INLINE)) {
      ListSequence.fromList(attachments).addElement(createAttachment(part));
    }
    return true;
  }

  public List<Entity> getAttachments() {
    return attachments;
  }

  /**
   * Tries createName with index 0, 1, 2, … until a name is not in usedNames. For example, if
   * "log.txt" is already taken, the second try gives "log1.txt". The size is the part's declared
   * size, which JavaMail reports as -1 when it is unknown.
   */
  private Entity createAttachment(Part part) throws MessagingException, IOException {
    String contentType = part.getContentType();
    int index = 0;
    String fileName;
    do {
      fileName = createName(part, index);
      index++;
    } while (SetSequence.fromSet(usedNames).contains(fileName));
    SetSequence.fromSet(usedNames).addElement(fileName);
    if (log.isDebugEnabled()) {
      log.debug("Adding attachment [" + fileName + "]");
    }
    // Read the part's stream to the end once before creating the attachment
    IOUtils.copyLarge(part.getInputStream(), new NullOutputStream());
    Entity issueAttachment = IssueAttachmentImpl.constructor(part.getInputStream(), fileName, "", contentType);
    PrimitiveAssociationSemantics.set(issueAttachment, "size", part.getSize(), Long.class);
    return issueAttachment;
  }

  /**
   * Builds the candidate name for one attempt. A nameless part gets a fixed prefix plus the index
   * when it is above zero, and an HTML part also gets ".html". For example, an unnamed HTML part
   * at index 2 becomes "Original Email2.html". A named part is MIME-decoded, and the index goes
   * between the base name and the extension.
   */
  private String createName(Part part, int index) throws MessagingException, UnsupportedEncodingException {
    String fileName = part.getFileName();
    if (StringUtils.isEmpty(fileName)) {
      String prefix = part.isMimeType(FetchedMessage.MIME_TEXT) ? "Original Email" : "Attachment";
      if (index > 0) {
        fileName = prefix + index;
      } else {
        fileName = prefix;
      }
      // Append extension for HTML parts
      if (part.isMimeType(FetchedMessage.TEXT_HTML)) {
        fileName += ".html";
      }
    } else {
      fileName = MimeUtility.decodeText(part.getFileName());
      if (index > 0) {
        String baseName = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        fileName = baseName + index + "." + ext;
      }
    }
    return fileName;
  }
}
