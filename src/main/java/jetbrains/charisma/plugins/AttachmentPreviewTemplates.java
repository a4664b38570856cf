package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "attachmentPreviews" bean: the preview templates for attachments, one per MIME type.
 */
public class AttachmentPreviewTemplates {
  private List<AttachmentPreviewTemplate> myPreviews = new ArrayList<AttachmentPreviewTemplate>();

  public List<AttachmentPreviewTemplate> getPreviews() {
    return myPreviews;
  }

  public void setPreviews(List<AttachmentPreviewTemplate> value) {
    myPreviews = value;
  }
}
