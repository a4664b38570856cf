package jetbrains.mps.webr.htmlComponent.runtime;

/**
 * The keyboard shortcuts the pages show in tooltips and help, by name.
 */
public interface IKeyContainer {
  KeyStroke getKeyStroke(String name);
}
