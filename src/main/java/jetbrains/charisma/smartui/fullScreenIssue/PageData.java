/*
 * Immutable pager state: an index, previous and next ids and URLs, and a size, all set once in the
 * constructor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

public class PageData {
  public static final PageData CALCULATING;
  public static final PageData NO_PAGER;

  static {
    // Both constants hold nulls and size 0, so they can be told apart only by reference, not by
    // content.
    CALCULATING = new PageData(null, null, null, null, null, 0);
    NO_PAGER = new PageData(null, null, null, null, null, 0);
  }

  private final int size;
  /**
   * Boxed so it can be null, as in both constants, while size stays a primitive set to 0 there.
   */
  private final Integer indexOf;
  private final String prevId;
  private final String prevUrl;
  final private String nextId;
  final private String nextUrl;

  public PageData(final Integer indexOf, final String prevId, final String prevUrl, final String nextId, final String nextUrl, final int size) {
    this.indexOf = indexOf;
    this.prevId = prevId;
    this.prevUrl = prevUrl;
    this.nextId = nextId;
    this.nextUrl = nextUrl;
    this.size = size;
  }

  public Integer getIndexOfIssue() {
    return this.indexOf;
  }

  public int getSize() {
    return this.size;
  }

  public String getPrevId() {
    return this.prevId;
  }

  public String getPrevIssueUrl() {
    return this.prevUrl;
  }

  public String getNextId() {
    return this.nextId;
  }

  public String getNextIssueUrl() {
    return this.nextUrl;
  }
}
