/*
 * Holds a list's paging position and computes the visible page-button window from it. init is the
 * only place that sets the row, total, sizes and window, so the window fields stay consistent only
 * if init runs again after any of these inputs changes. Row numbers start at 0 and pages at 1,
 * with page = row / pageSize + 1. update hands the object to a callback set by the owner.
 */
package jetbrains.charisma.smartui.pager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Paging state of a list: the first row shown, the total size, the page size and a window of at
 * most maxButtons numbered page buttons around the current page. Pages are numbered from 1.
 */
public class PagerInfo implements Serializable {
  /**
   * The page sizes offered for selection.
   */
  public static final List<Integer> PAGE_SIZES = Arrays.asList(10, 25, 50, 100);

  private int currentFirstRow;
  private int totalSize;
  /**
   * pageSize and maxButtons start at 1 so the getters never divide by zero before init runs.
   */
  private int pageSize = 1;
  private int maxButtons = 1;
  private int firstButtonPage;
  private int buttonsCount;
  private boolean exactTotalSize = true;
  /**
   * The callback is transient, so it is null after deserialization until setUpdate is called
   * again.
   */
  private transient _FunctionTypes._void_P1_E0<PagerInfo> update;

  public PagerInfo() {
  }

  public PagerInfo(int currentFirstRow, int totalSize, int pageSize, int maxButtons) {
    init(currentFirstRow, totalSize, pageSize, maxButtons);
  }

  public void init(int currentFirstRow, int totalSize, int pageSize, int maxButtons) {
    // Sizes below 1 are raised to 1, and a negative total becomes 0.
    this.pageSize = Math.max(1, pageSize);
    this.maxButtons = Math.max(1, maxButtons);
    this.totalSize = Math.max(0, totalSize);
    // the first row is aligned to a page start and kept inside the list
    int row = Math.max(0, currentFirstRow);
    // Rounds down to the start of a page, so row 37 with a page size of 10 becomes 30.
    row = row - row % this.pageSize;
    // A row past the end moves to the last page. With a total of 45 and a page size of 10, that is
    // row 40.
    if (row >= this.totalSize && this.totalSize > 0) {
      row = getLastPageFirstRow();
    }
    // An empty list always starts at row 0.
    this.currentFirstRow = (this.totalSize == 0 ? 0 : row);
    int pages = getPagesCount();
    int current = getCurrentPage();
    // Centers the window on the current page, then pulls it back so it does not pass the last
    // page. With 5 buttons: on page 7 of 20 the window is pages 5 to 9, and on page 19 of 20 it is
    // pages 16 to 20.
    int first = current - this.maxButtons / 2;
    first = Math.min(first, pages - this.maxButtons + 1);
    this.firstButtonPage = Math.max(1, first);
    // With fewer pages than buttons the count shrinks. For 3 pages and 5 buttons, the window is
    // pages 1 to 3. An empty list gets 0 buttons.
    this.buttonsCount = Math.max(0, Math.min(this.maxButtons, pages - this.firstButtonPage + 1));
  }

  public void setUpdate(_FunctionTypes._void_P1_E0<PagerInfo> update) {
    this.update = update;
  }

  /**
   * Does nothing when no callback is set.
   */
  public void update() {
    if (update != null) {
      update.invoke(this);
    }
  }

  private int getPagesCount() {
    // Rounds up, so a total of 45 with a page size of 10 gives 5 pages, and a total of 0 gives 0
    // pages.
    return (totalSize + pageSize - 1) / pageSize;
  }

  private int getCurrentPage() {
    return currentFirstRow / pageSize + 1;
  }

  public int getCurrentFirstRow() {
    return currentFirstRow;
  }

  public int getTotalSize() {
    return totalSize;
  }

  public int getPageSize() {
    return pageSize;
  }

  public boolean isExactTotalSize() {
    return exactTotalSize;
  }

  public void setExactTotalSize(boolean exactTotalSize) {
    this.exactTotalSize = exactTotalSize;
  }

  public boolean hasPrevPage() {
    return currentFirstRow > 0;
  }

  public boolean hasNextPage() {
    return currentFirstRow + pageSize < totalSize;
  }

  public int getPrevPageFirstRow() {
    return Math.max(0, currentFirstRow - pageSize);
  }

  public int getNextPageFirstRow() {
    // On the last page, the current row is returned unchanged.
    return hasNextPage() ? currentFirstRow + pageSize : currentFirstRow;
  }

  public int getLastPageFirstRow() {
    // An empty list gives row 0 instead of a negative row.
    return Math.max(0, (getPagesCount() - 1) * pageSize);
  }

  public int getPageButtonsCount() {
    return buttonsCount;
  }

  /**
   * The indexes run from 0 to buttonsCount - 1. getPageButtonPage and the other index methods turn
   * them into page numbers.
   */
  public Iterable<Integer> getPageButtonsIndexes() {
    List<Integer> result = new ArrayList<Integer>(buttonsCount);
    for (int i = 0; i < buttonsCount; i++) {
      result.add(i);
    }
    return result;
  }

  public int getPageButtonPage(int index) {
    return firstButtonPage + index;
  }

  public int getPageButtonFirstRow(int index) {
    return (getPageButtonPage(index) - 1) * pageSize;
  }

  public boolean isCurrentPageButton(int index) {
    return getPageButtonPage(index) == getCurrentPage();
  }

  public boolean hasInvisibleLeadingPageButtons() {
    // True when the window starts after page 1, so pages before it are hidden.
    return buttonsCount > 0 && firstButtonPage > 1;
  }

  public boolean hasInvisibleTrailingPageButtons() {
    // True when the window ends before the last page.
    return buttonsCount > 0 && firstButtonPage + buttonsCount - 1 < getPagesCount();
  }

  /**
   * Picks the text for no rows, one row, an exact count or a lower bound; %d takes the total.
   */
  public String getSizeString(String none, String one, String exact, String atLeast) {
    // When the total is not exact, atLeast is used whatever the count. Otherwise the text depends
    // on the total: none for 0, one for 1, exact for anything else. Every "%d" is then replaced.
    String format = (!(exactTotalSize) ? atLeast : (totalSize == 0 ? none : (totalSize == 1 ? one : exact)));
    return format.replace("%d", String.valueOf(totalSize));
  }
}
