/*
 * Turns wiki text into html in two passes. processInternal renders the common markup with
 * WebrWikiMarkup and optionally marks exception blocks as collapsed. It then hands the html to
 * addLinks, which walks the tags, counts how deep it is inside a, pre and code elements, and
 * passes only the text outside them to linkText. linkText replaces each token with an anchor, or
 * leaves it as written when no link comes back. The yy methods treat the whole input as one token,
 * and yylex does all the work in one call.
 */
package jetbrains.charisma.wiki;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.wiki.processor.runtime.BaseProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWikiMarkup;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringEscapeUtils;

import webr.framework.url.UrlUtil;

/**
 * Renders the issue tracker's wiki markup: the common wiki markup, plus links for issue ids
 * ("ABC-12"), for attachments of the issue ("[file:name]") and for searches ("[query:text]").
 * The links are put into the text parts of the rendered html, never inside tags, links or
 * preformatted blocks.
 */
public class CharismaWikiProcessorMarkup extends BaseProcessor {
  /**
   * Group 1 is a file name, group 2 a query and group 3 an issue id; names stop at "]" or "<". The
   * lookarounds keep ids whole. In "see ABC-12." group 3 is "ABC-12", while "xABC-12" and
   * "ABC-12-3" give no id, because a word character or hyphen touches the match.
   */
  private static final Pattern TOKEN = Pattern.compile("\\[file:([^\\]<]+)\\]|\\[query:([^\\]<]+)\\]|(?<![\\w-])([A-Za-z][A-Za-z0-9_]*-\\d+)(?![\\w-])");
  /**
   * The first branch matches a, pre and code tags, with group 1 holding the slash of a closing tag
   * and group 2 the name. The \b keeps "<abbr>" out of that branch, so that tag and every other
   * one match the second branch with group 2 null.
   */
  private static final Pattern TAG = Pattern.compile("<(/?)(a|pre|code)\\b[^>]*>|<[^>]*>");

  protected final String input;
  /**
   * Only stored and read by yybegin and yystate.
   */
  private int state;
  protected Entity issue;
  protected boolean useGlobalLinks;
  /**
   * Defaults to true, so stack traces stay open unless a caller turns this off.
   */
  protected boolean exceptionsExpanded = true;
  protected boolean mobile;
  protected boolean noJS;

  protected CharismaWikiProcessorMarkup(String input) {
    this.input = input;
  }

  public static CharismaWikiProcessorMarkup create(String text) {
    return new CharismaWikiProcessorMarkup(text);
  }

  /**
   * The copy gets the new text and every setting of this processor.
   */
  public IWikiProcessor clone(String text) {
    CharismaWikiProcessorMarkup cloned = create(text);
    cloned.issue = issue;
    cloned.useGlobalLinks = useGlobalLinks;
    cloned.exceptionsExpanded = exceptionsExpanded;
    cloned.mobile = mobile;
    cloned.noJS = noJS;
    return cloned;
  }

  /**
   * The setters return this so they can be chained.
   */
  public CharismaWikiProcessorMarkup setIssueLinkissue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public CharismaWikiProcessorMarkup setIssueLinkuseGlobalLinks(boolean useGlobalLinks) {
    this.useGlobalLinks = useGlobalLinks;
    return this;
  }

  public CharismaWikiProcessorMarkup setCharismaWikiProcessor_exceptionsExpanded(boolean exceptionsExpanded) {
    this.exceptionsExpanded = exceptionsExpanded;
    return this;
  }

  public CharismaWikiProcessorMarkup setCharismaWikiProcessor_mobile(boolean mobile) {
    this.mobile = mobile;
    return this;
  }

  public CharismaWikiProcessorMarkup setCharismaWikiProcessor_noJS(boolean noJS) {
    this.noJS = noJS;
    return this;
  }

  protected void processInternal() throws IOException {
    WebrWikiMarkup markup = WebrWikiMarkup.create(input);
    markup.setWrapWithDiv(wrapWithDiv);
    String html = markup.process();
    // Collapsing needs the onclick script, so it happens only when exceptions are not expanded and
    // JavaScript is allowed.
    if (!(exceptionsExpanded) && !(noJS)) {
      // collapsed stack traces: the toggle in front of the block opens it
      html = html.replace("<pre class=\"wiki exception\">", "<span class=\"wiki-plus\" onclick=\"WikiUtil.wikiCollapse(this)\"></span><pre class=\"wiki exception wiki-hidden\">");
    }
    builderContext.append(addLinks(html));
  }

  /**
   * Puts the links into the text between tags, outside a, pre and code elements.
   */
  protected String addLinks(String html) {
    StringBuilder result = new StringBuilder(html.length());
    Matcher tag = TAG.matcher(html);
    int pos = 0;
    int skipDepth = 0;
    while (tag.find()) {
      String text = html.substring(pos, tag.start());
      // Text before a tag is linked only while no a, pre or code element is open.
      result.append((skipDepth > 0 ? text : linkText(text)));
      result.append(tag.group());
      if (tag.group(2) != null) {
        // Opening tags add one and closing tags take one away; the floor of zero stops a stray
        // closing tag from hiding later text. For example, "<pre><code>X-1</code></pre>" reaches
        // depth 2, leaves X-1 as it is, and is back at 0 after </pre>.
        skipDepth = Math.max(0, skipDepth + (tag.group(1).length() == 0 ? 1 : -1));
      }
      pos = tag.end();
    }
    String rest = html.substring(pos);
    // This is the text after the last tag, or the whole html when it has no tags.
    result.append((skipDepth > 0 ? rest : linkText(rest)));
    return result.toString();
  }

  private String linkText(String text) {
    Matcher m = TOKEN.matcher(text);
    StringBuilder result = new StringBuilder(text.length());
    int pos = 0;
    while (m.find()) {
      String link = null;
      if (m.group(1) != null) {
        link = fileLink(m.group(1).trim());
      } else if (m.group(2) != null) {
        // The matched text is unescaped before it becomes the q parameter, and the finished URL is
        // escaped for the href attribute.
        link = "<a href=\"" + BaseHtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "", new QueryParameter("q", StringEscapeUtils.unescapeHtml(m.group(2).trim()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))) + "\">" + m.group(2).trim() + "</a>";
      } else {
        link = issueLink(m.group(3));
      }
      // A null link leaves the token as written: pos does not move, so the token is copied along
      // with the text that follows.
      if (link != null) {
        result.append(text, pos, m.start());
        result.append(link);
        pos = m.end();
      }
    }
    result.append(text.substring(pos));
    return result.toString();
  }

  private String issueLink(String id) {
    // An id with no matching issue gives null, so the text stays plain.
    Entity linked = IssueImpl.fromId(id);
    if (linked == null) {
      return null;
    }
    IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(linked, "Issue");
    String url = UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", impl.getId(linked), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
    // The link's tooltip is the issue's title, escaped for the attribute.
    return "<a class=\"issue-link\" href=\"" + BaseHtmlStringUtil.html(url) + "\" title=\"" + BaseHtmlStringUtil.html(impl.getTitle(linked)) + "\">" + BaseHtmlStringUtil.html(id) + "</a>";
  }

  private String fileLink(String name) {
    // Without an issue there are no attachments to search, so "[file:...]" stays as written.
    if (issue == null) {
      return null;
    }
    // Takes the first attachment of the issue under the unescaped name; if there is none, the
    // result is null.
    Entity attachment = QueryOperations.getFirst(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(StringEscapeUtils.unescapeHtml(name), issue));
    if (attachment == null) {
      return null;
    }
    // useGlobalLinks is passed on to the file URL.
    return "<a href=\"" + BaseHtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attachment, null, null, useGlobalLinks)) + "\">" + name + "</a>";
  }

  protected boolean readerNotExists() {
    return input == null;
  }

  public int yystate() {
    return state;
  }

  public void yybegin(int newState) {
    state = newState;
  }

  public String yytext() {
    return input;
  }

  public char yycharat(int pos) {
    return input.charAt(pos);
  }

  public void yypushback(int number) {
    // Always throws, whatever the number.
    throw new IllegalArgumentException("Can't push back: the whole text is one token");
  }

  /**
   * Runs the whole processing once and returns null as the Void result.
   */
  public Void yylex() throws IOException {
    processInternal();
    return null;
  }
}
