/*
 * Renders HTML for a stack-trace block that the reader can fold and unfold. Each append method
 * writes a fixed four-piece template into the shared builder context. Between the pieces it places
 * the trimmed rendered head line, a tooltip, and the rendered body. The two methods differ only in
 * which template they use, so the block starts either open or folded. The tooltip is built once
 * per instance, in the constructor.
 */
package jetbrains.charisma.wiki;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.gtext.runtime.TBaseBuilderContext;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

public class CharismaStackTraceCollapser {
  /**
   * All output of both append methods goes into this context, in call order.
   */
  private TBaseBuilderContext builderContext;

  /**
   * Open state: the toggle also carries wiki-minus, the title line and ellipsis are hidden, and
   * the trace body is shown. The four pieces go before the head, before the tooltip attribute
   * value, after it, and at the very end.
   */
  private static String[] expandedMarkup = {
      "<div><span class=\"wiki-plus wiki-minus\" onclick=\"WikiUtil.wikiCollapse(this)\"></span><pre class=\"wiki-exception-title wiki-hidden\">",
      "</pre><span class=\"wiki-hellip wiki-hidden\">&hellip;</span><pre class=\"wiki-exception\" title=\"",
      "\">",
      "</pre></div>"
  };

  /**
   * Folded state: the title line and ellipsis are shown and the trace body is hidden, all inside a
   * wiki-exception-wrapper div.
   */
  private static String[] collapsedMarkup = {
      "<div class=\"wiki-exception-wrapper\"><span class=\"wiki-plus\" onclick=\"WikiUtil.wikiCollapse(this)\"></span><pre class=\"wiki-exception-title\">",
      "</pre><span class=\"wiki-hellip\">&hellip;</span><pre class=\"wiki-exception wiki-hidden\" title=\"",
      "\">",
      "</pre></div>"
  };

  private String title;

  public CharismaStackTraceCollapser(TBaseBuilderContext builderContext) {
    this.builderContext = builderContext;
    // Tooltip text: the two expand/collapse key strokes as shown for Windows with Internet
    // Explorer, then the first stroke's description. It is HTML-escaped because it lands inside a
    // title attribute.
    this.title =
        BaseHtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer"))
                .getKeyStroke("ExpandCollapseExceptions_IDEA")
                .getPresentation(UserOS.WINDOWS, UserBrowser.INTERNET_EXPLORER)
                + " (or " + ((IKeyContainer) ServiceLocator.getBean("keyContainer"))
                .getKeyStroke("ExpandCollapseExceptions")
                .getPresentation(UserOS.WINDOWS, UserBrowser.INTERNET_EXPLORER) + ") " +
                ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getDescription());

  }

  public void appendExpandedExceptionMarkup(IWikiProcessor head, IWikiProcessor body) {
    builderContext.append(expandedMarkup[0]);

    // The head is rendered to a string and trimmed, so no stray whitespace sits inside the title
    // pre; the body instead renders straight into the builder.
    builderContext.append(StringUtils.trim(head.processSafe()));

    builderContext.append(expandedMarkup[1]);

    builderContext.append(title);

    builderContext.append(expandedMarkup[2]);

    body.processSafe(builderContext);

    builderContext.append(expandedMarkup[3]);
  }

  /**
   * Same sequence as the expanded variant, so both produce identically structured HTML that
   * differs only in its CSS classes.
   */
  public void appendCollapsedExceptionMarkup(IWikiProcessor head, IWikiProcessor body) {
    builderContext.append(collapsedMarkup[0]);

    builderContext.append(StringUtils.trim(head.processSafe()));

    builderContext.append(collapsedMarkup[1]);

    builderContext.append(title);

    builderContext.append(collapsedMarkup[2]);

    body.processSafe(builderContext);

    builderContext.append(collapsedMarkup[3]);
  }
}
