/*
 * Captures the first text body reached in a parts traversal and then stops the walk. HTML is
 * converted to plain text. It also records whether any attachment leaf was seen before that body;
 * that flag stays null, never false, when none was.
 */
package jetbrains.youtrack.mailbox.fetch;

import javax.mail.Part;

import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;

public class TextBodyPartsVisitor implements MessagePartsVisitor {
  private String description;
  private Boolean hasAttachment;

  @Override
  public boolean visitPlainText(String content) {
    this.description = content;
    return false;
  }

  @Override
  public boolean visitHtmlText(String content) {
    description = PlainTextUtil.toPlainText(content);
    return false;
  }

  @Override
  public boolean visitAttachment(Part part) {
    hasAttachment = true;
    return true;
  }

  public String getDescription() {
    return description;
  }

  public Boolean hasAttachment() {
    return hasAttachment;
  }
}
