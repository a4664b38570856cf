/*
 * Fallback preview for MIME types with no registered match: it reports no preview and shows a
 * generic document icon from the classpath.
 */
package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

public class DefaultFilePreviewTemplate extends AttachmentPreviewTemplate {
  @Override
  public boolean hasPreview() {
    return false;
  }

  @Override
  public String getThumbnail(Entity file) {
    return UrlUtil.getClasspathResourceUri("smartui/img/default-document-icon.png", true);
  }
}
