/*
 * Holds one help entry: a title text, a sample and the toEscape flag, all fixed at construction.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

public class WikiBlockHelp {
  public final String text;
  public final String sample;
  public final boolean toEscape;

  public WikiBlockHelp(String text, String sample, boolean toEscape) {
    this.text = text;
    this.sample = sample;
    this.toEscape = toEscape;
  }
}
