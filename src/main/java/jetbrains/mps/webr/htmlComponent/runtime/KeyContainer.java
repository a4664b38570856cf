/*
 * Holds the application's named keyboard shortcuts. The constructor loads each row of a fixed
 * table into a map, and getKeyStroke looks a name up and fails on any name the table lacks. Each
 * entry pairs the key text with its help description, and KeyStroke adapts the keys to the user's
 * system when they are shown.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's keyboard shortcuts by name, as the pages show them in tooltips and in the
 * shortcuts help.
 */
public class KeyContainer implements IKeyContainer {
  /**
   * Rows are {name, keys, description}, and the constructor reads indices 0, 1 and 2, so every row
   * needs all three. Keys may repeat (CancelEdit and Dismiss both use Esc), but a repeated name
   * would let the later row replace the earlier one.
   */
  private static final String[][] DEFAULTS = {
    {"AddComment", "Ctrl+Alt+C", "Add comment"},
    {"AddFile", "Ctrl+Alt+A", "Attach file"},
    {"CancelEdit", "Esc", "Cancel editing"},
    {"CollapseExpandSidebar", "Ctrl+Alt+B", "Collapse or expand the sidebar"},
    {"CollapseIssue", "Alt+Left", "Collapse issue"},
    {"CommandDialog", "Ctrl+Alt+J", "Open the command dialog for the selected issues"},
    {"DecreaseIssueVisibility", "Alt+Shift+Left", "Show less issue details in the list"},
    {"Dismiss", "Esc", "Close"},
    {"EditIssue", "F2", "Edit issue"},
    {"ExpandCollapseExceptions", "Ctrl+Alt+E", "Expand or collapse stack traces"},
    {"ExpandCollapseExceptions_IDEA", "Ctrl+Alt+O", "Open the stack trace in the IDE"},
    {"ExpandIssue", "Alt+Right", "Expand issue"},
    {"FirstPage", "Ctrl+Home", "First page"},
    {"ForceComplete", "Ctrl+Space", "Complete the query"},
    {"GoBack", "Ctrl+Alt+Left", "Go back to the issue list"},
    {"GoToFirst", "Home", "Go to the first issue on the page"},
    {"GoToLast", "End", "Go to the last issue on the page"},
    {"IncreaseIssueVisibility", "Alt+Shift+Right", "Show more issue details in the list"},
    {"LastPage", "Ctrl+End", "Last page"},
    {"MoveToIssueListFromSearchField", "Down", "Move from the search field to the issue list"},
    {"MoveToSearchFieldFromIssueList", "Ctrl+Up", "Move from the issue list to the search field"},
    {"MyWatchFolder", "Ctrl+Alt+W", "Open my saved searches and tags"},
    {"NewIssue", "Alt+Insert", "Create new issue"},
    {"NextIssue", "Ctrl+Down", "Next issue"},
    {"NextPage", "Ctrl+Right", "Next page"},
    {"PasteFromClipboard", "Ctrl+Alt+V", "Attach an image from the clipboard"},
    {"PasteFromClipboardNoPreview", "Ctrl+Alt+Shift+V", "Attach an image from the clipboard without preview"},
    {"PrevIssue", "Ctrl+Up", "Previous issue"},
    {"PrevPage", "Ctrl+Left", "Previous page"},
    {"QuickHelp", "F1", "Show keyboard shortcuts"},
    {"SelectAll", "Ctrl+A", "Select all issues on the page"},
    {"SelectIssue", "Space", "Select issue"},
    {"SelectIssueId", "Ctrl+Alt+I", "Select the issue id"},
    {"SelectIssueIdSummary", "Ctrl+Alt+Shift+I", "Select the issue id and summary"},
    {"StarIssue", "Ctrl+Alt+S", "Star or unstar issue"},
    {"Submit", "Ctrl+Enter", "Submit"},
    {"SubmitIssueEdit", "Ctrl+Enter", "Save issue changes"},
    {"SwitchToCommentsTab", "Ctrl+Alt+1", "Show comments"},
    {"SwitchToHistoryTab", "Ctrl+Alt+3", "Show history"},
    {"SwitchToLinksTab", "Ctrl+Alt+2", "Show linked issues"},
    {"TakeScreenshot", "Ctrl+Alt+P", "Take a screenshot"},
    {"ToggleSearchField", "Ctrl+Alt+F", "Move to or from the search field"}
  };

  /**
   * Filled only in the constructor and not changed afterwards.
   */
  private final Map<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();

  public KeyContainer() {
    for (String[] entry : DEFAULTS) {
      // The key text is stored as written, such as "Ctrl+Alt+C"; the Mac or Internet Explorer form
      // is worked out later by KeyStroke.getPresentation.
      keyStrokes.put(entry[0], new KeyStroke(entry[1], entry[2]));
    }
  }

  /**
   * An unknown name is a slip in the page that asks for it.
   */
  public KeyStroke getKeyStroke(String name) {
    KeyStroke result = keyStrokes.get(name);
    // Lookup is case-sensitive: "AddComment" returns Ctrl+Alt+C with "Add comment", while
    // "addcomment" or null reaches this branch and throws rather than handing null to the page.
    if (result == null) {
      throw new IllegalArgumentException("Unknown keystroke [" + name + "]");
    }
    return result;
  }
}
