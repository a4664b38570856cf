package jetbrains.charisma.smartui.commands;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * Stands for a comment added with the commands; it covers no text of the command line.
 */
public class CommentCell extends AbstractCell {
  public CommentCell() {
  }

  public int getStart() {
    return 0;
  }

  public int getEnd() {
    return 0;
  }

  public boolean containsPos(int pos) {
    return false;
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    return SuggestItem.EMPTY;
  }

  public String getDebugDescription() {
    return "comment";
  }
}
