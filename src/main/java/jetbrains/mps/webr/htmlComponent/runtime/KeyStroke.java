package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

/**
 * One keyboard shortcut: its keys ("Ctrl+Shift+J") and what it does. The keys are shown as the
 * user's system names them: Cmd and Option on a Mac; in Internet Explorer, whose menus take
 * Alt+letter, a plain Alt+ shortcut is given with Ctrl+Alt+.
 */
public class KeyStroke {
  private final String keys;
  private final String description;

  public KeyStroke(String keys, String description) {
    this.keys = keys;
    this.description = description;
  }

  /**
   * The keys for the browser of the current request.
   */
  public String getPresentation() {
    return getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser());
  }

  public String getPresentation(UserOS os, UserBrowser browser) {
    String result = keys;
    if (browser == UserBrowser.INTERNET_EXPLORER && result.startsWith("Alt+")) {
      result = "Ctrl+" + result;
    }
    if (os != null && os.name().toUpperCase().startsWith("MAC")) {
      result = result.replace("Ctrl+", "Cmd+").replace("Alt+", "Option+");
    }
    return result;
  }

  public String getDescription() {
    return description;
  }
}
