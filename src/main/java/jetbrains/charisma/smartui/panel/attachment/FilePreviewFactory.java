/*
 * Picks an attachment's preview template by MIME type and builds the file's link URL.
 * getPreviewForFile scans the previews held by the "attachmentPreviews" bean, falls back to one
 * shared default template, and caches the result per MIME string. getHref adds image size
 * parameters for image files.
 */
package jetbrains.charisma.smartui.panel.attachment;

import eu.medsea.mimeutil.MimeType;

import java.awt.Dimension;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.charisma.plugins.AttachmentPreviewTemplates;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class FilePreviewFactory {
  private static ReadWriteMap<String, AttachmentPreviewTemplate> CACHED_TEMPLATES = new ReadWriteMap<String, AttachmentPreviewTemplate>();
  private static DefaultFilePreviewTemplate DEFAULT_TEMPLATE = new DefaultFilePreviewTemplate();

  public static AttachmentPreviewTemplate getPreviewForFile(Entity file) {
    String mimeType = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile")).getMimeType(file);
    AttachmentPreviewTemplate template = CACHED_TEMPLATES.get(mimeType);
    if (template == null) {
      template = DEFAULT_TEMPLATE;
      MimeType mime = new MimeType(mimeType);
      // An exact subtype match wins; a "*" subtype is used only as a fallback
      for (AttachmentPreviewTemplate preview : ListSequence.<AttachmentPreviewTemplate>fromList(((AttachmentPreviewTemplates) ServiceLocator.getBean("attachmentPreviews")).getPreviews())) {
        if (!preview.getType().getMediaType().equals(mime.getMediaType())) {
          continue;
        }
        if (preview.getType().getSubType().equals(mime.getSubType())) {
          template = preview;
          break;
        } else if (preview.getType().getSubType().equals("*")) {
          template = preview;
        }
      }
      // Default results are cached as well, so the registry is scanned once per MIME string.
      CACHED_TEMPLATES.put(mimeType, template);
    }

    return template;
  }


  public static String getDimentionsAsString(Entity ia) {
    Dimension dimension = FileMeta.countDimension(ia);
    // A width or height of -1 means the size is unknown, and then no parameters are added; for 800
    // by 600 the result is "&rw=800&rh=600".
    if (dimension.width != -1 && dimension.height != -1) {
      StringBuilder sb = new StringBuilder();
      sb.append("&rw=");
      sb.append((int) dimension.getWidth());
      sb.append("&rh=");
      sb.append((int) dimension.getHeight());
      return sb.toString();
    }
    return "";
  }

  public static String getHref(Entity ia) {
    String url = UrlUtil.getPersistentFileUrl(ia, null, null, true);
    if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance(ia, "PersistentFile")).isImage(ia)) {
      StringBuilder sb = new StringBuilder(url);
      sb.append(FilePreviewFactory.getDimentionsAsString(ia));
      return sb.toString();
    } else {
      return url;
    }
  }
}
