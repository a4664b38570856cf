package jetbrains.charisma.wiki;

import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;

/**
 * Strips the markup of short texts (change comments), leaving the escaped text.
 */
public class IssueLinkProcessorRemoveMarkup extends CharismaWikiProcessorRemoveMarkup {
  protected IssueLinkProcessorRemoveMarkup(String input) {
    super(input);
  }

  public static IssueLinkProcessorRemoveMarkup create(String text) {
    return new IssueLinkProcessorRemoveMarkup(text);
  }

  public IWikiProcessor clone(String text) {
    IssueLinkProcessorRemoveMarkup cloned = create(text);
    cloned.setIssueLinkissue(issue);
    return cloned;
  }
}
