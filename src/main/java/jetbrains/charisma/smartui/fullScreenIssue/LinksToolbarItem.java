/*
 * Holds a toolbar link's query and label, and counts the issues the query matches once, when the
 * item is built.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class LinksToolbarItem {

  /**
   * -1 means not counted yet, and getSize shows "?" until a count is stored.
   */
  private int _count = -1;

  private String myQuery;
  private String myText;

  public LinksToolbarItem(String query, String text) {
    this.setQuery(query);
    this.setText(text);
    isReady();
  }

  public boolean isReady() {
    if (_count >= 0) {
      return true;
    }

    // Runs the query through secure() and counts its issues. Later calls return early with the
    // cached count instead of querying again.
    Iterable<Entity> results = new RequestBuilder(getQuery(), null).secure().issues();
    _count = QueryOperations.count(results);
    return _count >= 0;
  }

  public String getQuery() {
    return myQuery;
  }

  private void setQuery(String myJql) {
    this.myQuery = myJql;
  }

  public String getText() {
    return myText;
  }

  private void setText(String myText) {
    this.myText = myText;
  }

  public String getSize() {
    String sizeText = "?";
    if (_count >= 0) {
      sizeText = String.valueOf(_count);
    }
    return sizeText;
  }
}
