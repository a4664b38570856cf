/*
 * Renders a file size as escaped text inside a span with class file-size. The size is read as a
 * Long in bytes from the "size" template parameter. The static format method picks the unit by
 * comparing with powers of 1024, so callers can also use it without rendering.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Locale;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Size of a file in readable units, from the "size" parameter in bytes.
 */
public class FileSize_HtmlTemplateComponent extends TemplateComponent {
  public FileSize_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FileSize_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FileSize_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FileSize_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use: there is no controller and no parent, and the template name is fixed to
   * FileSize.
   */
  public FileSize_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FileSize", templateParameters);
  }

  public FileSize_HtmlTemplateComponent() {
    super(null, null, "FileSize");
  }

  /**
   * 512 gives "512 B", 2048 "2 KB", 5 * 1024 * 1024 "5.0 MB"; null gives "".
   */
  public static String format(Long size) {
    if (size == null) {
      return "";
    }
    // Each branch compares with the first size of the next unit, so exactly 1024 already falls to
    // KB and gives "1 KB". A negative size falls here too and prints as bytes, e.g. "-5 B".
    if (size < 1024) {
      return size + " B";
    }
    if (size < 1024 * 1024) {
      // Integer division drops the remainder: 1535 bytes gives "1 KB", not 1.5.
      return (size / 1024) + " KB";
    }
    if (size < 1024L * 1024 * 1024) {
      // Locale.ENGLISH keeps the decimal separator a dot whatever the server locale; 1572864 bytes
      // gives "1.5 MB".
      return String.format(Locale.ENGLISH, "%.1f MB", size / (1024.0 * 1024));
    }
    // There is no larger unit, so everything from 1 GB up stays in GB: 2 TB (2 * 1024^4 bytes)
    // shows as "2048.0 GB".
    return String.format(Locale.ENGLISH, "%.1f GB", size / (1024.0 * 1024 * 1024));
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    builderContext.append("<span class=\"file-size\">");
    // The cast requires the parameter to be a Long or absent. The text is escaped because the
    // surrounding tags are appended as raw text.
    builderContext.append(HtmlStringUtil.html(format((Long) templateParameters.get("size"))));
    builderContext.append("</span>");
  }
}
