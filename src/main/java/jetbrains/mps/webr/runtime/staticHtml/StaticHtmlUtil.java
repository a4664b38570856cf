package jetbrains.mps.webr.runtime.staticHtml;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jetbrains.mps.webr.runtime.servlet.ServletUtil;

import org.apache.commons.io.FileUtils;

/**
 * Static pages of the html data folder (ServletUtil.getHtmlServerDataDir).
 */
final class StaticHtmlUtil {
  static final String LAYOUT_FILE = "layout.html";
  private static final String CONTENT_MARK = "<!--%% CONTENT -->";

  private StaticHtmlUtil() {
  }

  static String getText(File file) {
    try {
      return FileUtils.readFileToString(file, "UTF-8");
    } catch (IOException e) {
      throw new RuntimeException("Can't read [" + file + "]", e);
    }
  }

  /**
   * The page with its commands carried out; a page that is no whole document (has no html
   * element) is put into layout.html of the data folder where that has {@code <!--%% CONTENT -->}.
   */
  static String getDefaultLayoutText(String text, Map<String, Object> rootMap) {
    String content = HtmlScanner.process(text, rootMap);
    if (content.toLowerCase().contains("<html")) {
      return content;
    }
    File layout = ServletUtil.getHtmlFile(LAYOUT_FILE);
    if (layout == null) {
      return content;
    }
    String layoutText = getText(layout);
    HtmlScanner.scan(layoutText, rootMap);
    layoutText = HtmlScanner.process(layoutText, rootMap);
    int mark = layoutText.indexOf(CONTENT_MARK);
    if (mark < 0) {
      return content;
    }
    return layoutText.substring(0, mark) + content + layoutText.substring(mark + CONTENT_MARK.length());
  }
}
