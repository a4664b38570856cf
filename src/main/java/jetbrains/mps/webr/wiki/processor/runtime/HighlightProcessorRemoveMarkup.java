/*
 * Runs its parent's color scan with the markup switched off.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Drops the {color} markup of HighlightProcessor, leaving the escaped text.
 */
public final class HighlightProcessorRemoveMarkup extends HighlightProcessorMarkup {
  private HighlightProcessorRemoveMarkup(String text) {
    super(text);
  }

  public static HighlightProcessorRemoveMarkup create(String text) {
    return new HighlightProcessorRemoveMarkup(text);
  }

  @Override
  public IWikiProcessor clone(String text) {
    // Color bodies are rendered by clones, so returning this type keeps them plain as well.
    return create(text);
  }

  @Override
  protected boolean isRemoveMarkup() {
    return true;
  }
}
