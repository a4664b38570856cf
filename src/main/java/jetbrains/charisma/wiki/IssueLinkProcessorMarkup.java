package jetbrains.charisma.wiki;

import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;

/**
 * The wiki markup of short texts (change comments): rendered like the issue tracker's markup,
 * with links for issue ids, attachments and queries.
 */
public class IssueLinkProcessorMarkup extends CharismaWikiProcessorMarkup {
  protected IssueLinkProcessorMarkup(String input) {
    super(input);
  }

  public static IssueLinkProcessorMarkup create(String text) {
    return new IssueLinkProcessorMarkup(text);
  }

  public IWikiProcessor clone(String text) {
    IssueLinkProcessorMarkup cloned = create(text);
    cloned.setIssueLinkissue(issue).setIssueLinkuseGlobalLinks(useGlobalLinks);
    return cloned;
  }
}
