package jetbrains.charisma.plugins;

/**
 * Puts the search and command keywords of a plug-in (e.g. a custom field type) into the keyword
 * bundle.
 */
public interface KeyWordBundleInstaller {
  /**
   * The installer's name, for logs.
   */
  String getName();

  void install();
}
