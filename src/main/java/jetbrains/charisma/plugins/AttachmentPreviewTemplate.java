/*
 * Base for a preview of attachments of one MIME type: subclasses turn an attachment entity into a
 * thumbnail string, and hasPreview stays false unless overridden.
 */
package jetbrains.charisma.plugins;

import eu.medsea.mimeutil.MimeType;

import jetbrains.exodus.database.Entity;

public abstract class AttachmentPreviewTemplate {
  private String myTemplateName;
  private MimeType myType;

  public boolean hasPreview() {
    return false;
  }

  public abstract String getThumbnail(Entity attachment);

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public MimeType getType() {
    return myType;
  }

  public void setType(MimeType value) {
    myType = value;
  }
}
