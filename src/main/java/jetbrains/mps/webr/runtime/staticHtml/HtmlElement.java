package jetbrains.mps.webr.runtime.staticHtml;

/**
 * A piece of a processed static page.
 */
interface HtmlElement {
  String getText();
}
