package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "keyWordBundleInstallerManager" bean: runs every plug-in keyword installer, in order, when
 * the keyword bundle is built.
 */
public class KeyWordBundleInstallerManager {
  private List<KeyWordBundleInstaller> myInstallers = new ArrayList<KeyWordBundleInstaller>();

  public void install() {
    for (KeyWordBundleInstaller installer : myInstallers) {
      installer.install();
    }
  }

  public List<KeyWordBundleInstaller> getInstallers() {
    return myInstallers;
  }

  public void setInstallers(List<KeyWordBundleInstaller> value) {
    myInstallers = value;
  }
}
