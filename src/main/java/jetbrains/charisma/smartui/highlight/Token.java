/*
 * Holds one run of text in a highlighted preview: the text plus one of three operations that
 * decides how append writes it as HTML. IssueFieldsDecorator builds tokens through the static
 * factories and renders them in order. Nothing in this class changes a token after it is
 * constructed.
 */
package jetbrains.charisma.smartui.highlight;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import org.apache.commons.lang.StringUtils;

public class Token {
  /**
   * Written between snippets; its length of 5 feeds the window threshold in
   * IssueFieldsDecorator.parseSnapshot.
   */
  public static final String ELLIPSIS = " ... ";
  public static final int ELLIPSIS_LENGTH = ELLIPSIS.length();
  private String word;
  private Operation operation;

  private Token(String word, Operation operation) {
    this.word = word;
    this.operation = operation;
  }

  /**
   * Plain and highlighted words are HTML-escaped, while the ellipsis is written literally. The
   * query is escaped into the highlight's title attribute. Any operation outside the three cases
   * writes nothing.
   */
  public void append(StringBuilder builder, String query) {
    switch (operation) {
      case PLAIN:
        builder.append(BaseHtmlStringUtil.html(word));
        break;
      case ELLIPSIS:
        builder.append(ELLIPSIS);
        break;
      case HIGHLIGHT:
        builder.append("<span");
        builder.append(" class=\"").append("highlightedWord");
        builder.append("\"");
        builder.append(" title=\"").append(BaseHtmlStringUtil.html(query)).append("\"");
        builder.append(">");
        builder.append(BaseHtmlStringUtil.html(word));
        builder.append("</span>");
        break;
      default:
    }
  }

  @Override
  public int hashCode() {
    // Null and empty words both hash to 0, which stays consistent with equals for null words.
    return (StringUtils.isNotEmpty(word) ? word.hashCode() : 0) ^ operation.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof Token)) {
      return false;
    }
    Token that = (Token) object;
    return equalsNullSafe(word, that.word) &&
        operation.equals(that.operation);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Renders with an empty query string.
    append(builder, "");
    return builder.toString();
  }

  public String getWord() {
    return word;
  }

  public Operation getOperation() {
    return operation;
  }

  public static Token plain(String text) {
    return new Token(text, Operation.PLAIN);
  }

  public static Token ellipsis() {
    // Ellipsis tokens carry a null word.
    return new Token(null, Operation.ELLIPSIS);
  }

  public static Token highlight(String text) {
    return new Token(text, Operation.HIGHLIGHT);
  }

  private static boolean equalsNullSafe(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
