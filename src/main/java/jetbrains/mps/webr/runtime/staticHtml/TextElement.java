package jetbrains.mps.webr.runtime.staticHtml;

/**
 * Text of a static page, kept as it is.
 */
class TextElement implements HtmlElement {
  private final String text;

  TextElement(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
