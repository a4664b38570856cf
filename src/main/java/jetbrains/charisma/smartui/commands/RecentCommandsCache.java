/*
 * Keeps a bounded, most-recent-first list of command strings for each user and turns it into
 * completion items. A static map holds one cache per user id and is guarded by the class lock.
 * Each cache guards its own list with its instance lock. add moves a command to the front, and
 * getSuggests filters the list against the text typed so far.
 */
package jetbrains.charisma.smartui.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator;

/**
 * The last commands a user applied, most recent first, offered again as completions.
 */
public class RecentCommandsCache {
  private static final int SIZE = 10;
  private static final Map<Object, RecentCommandsCache> CACHES = new HashMap<Object, RecentCommandsCache>();

  private final LinkedList<String> commands = new LinkedList<String>();

  private RecentCommandsCache() {
  }

  public static synchronized RecentCommandsCache get(Entity user) {
    // Callers that pass a null user all share one cache under a single key.
    Object key = (user == null ? "" : user.getId());
    RecentCommandsCache cache = CACHES.get(key);
    if (cache == null) {
      cache = new RecentCommandsCache();
      CACHES.put(key, cache);
    }
    return cache;
  }

  public synchronized void add(String command) {
    // Removing the command first keeps duplicates out, so re-adding a command moves it to the
    // front. The loop then drops the oldest entries beyond SIZE.
    commands.remove(command);
    commands.addFirst(command);
    while (commands.size() > SIZE) {
      commands.removeLast();
    }
  }

  /**
   * Recent commands that start with the text before caret; each replaces the whole command line.
   */
  public synchronized Iterable<SuggestItem> getSuggests(String command, int caret) {
    String text = (command == null ? "" : command);
    // Only the text before the caret is matched, with the caret clamped to the text's length. For
    // example, caret 3 in "state Fixed" gives "sta".
    String typed = text.substring(0, Math.max(0, Math.min(caret, text.length()))).trim().toLowerCase();
    List<SuggestItem> items = new ArrayList<SuggestItem>();
    for (String recent : commands) {
      // A recent command that equals the whole current line, ignoring case and surrounding spaces,
      // is not offered.
      if (!(recent.toLowerCase().startsWith(typed)) || recent.equalsIgnoreCase(text.trim())) {
        continue;
      }
      if (items.isEmpty()) {
        items.add(new SuggestItemSeparator("Recent commands"));
      }
      SuggestItemImpl item = new SuggestItemImpl();
      item.setOption(recent);
      item.setDescription("recent command");
      item.setCompletionStart(0);
      item.setCompletionEnd(text.length());
      item.setMatchingStart(0);
      item.setMatchingEnd(typed.length());
      items.add(item);
    }
    return items;
  }
}
