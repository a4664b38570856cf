package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

/**
 * The script of the "report an issue" bookmarklet (without the "javascript:" prefix): it opens
 * the Bookmarklet page of this server in a small window over the page the user is on.
 */
public class ScriptletBookmark {
  private ScriptletBookmark() {
  }

  public static String getContent() {
    String baseUrl = (String) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "baseUrl", String.class, null);
    if (baseUrl == null) {
      baseUrl = "";
    }
    if (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }
    return "(function(){window.open(\"" + BaseHtmlStringUtil.stringLiteral(baseUrl) + "/Bookmarklet/\",\"bookmarklet\",\"width=640,height=560,resizable=yes,scrollbars=yes\");})();";
  }
}
