/*
 * Runs its parent's tokenizer with the spans switched off, so the output is just the escaped
 * source.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * The source text of JavaHighlighterProcessor without highlighting, escaped.
 */
public final class JavaHighlighterProcessorRemoveMarkup extends JavaHighlighterProcessorMarkup {
  private JavaHighlighterProcessorRemoveMarkup(String text) {
    super(text);
  }

  public static JavaHighlighterProcessorRemoveMarkup create(String text) {
    return new JavaHighlighterProcessorRemoveMarkup(text);
  }

  @Override
  public IWikiProcessor clone(String text) {
    // Keeps clones in the same plain mode.
    return create(text);
  }

  @Override
  protected boolean isRemoveMarkup() {
    return true;
  }
}
