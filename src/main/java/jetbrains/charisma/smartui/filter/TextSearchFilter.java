/*
 * Collects the text nodes of a search request and joins them into a cached query string.
 * getUnsecured limits issues to the context's project, or takes all issues when there is none, and
 * runs a text index search with that query. append renders the query after "Search: ".
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.parser.parseTreeNode.NodeType;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;

public class TextSearchFilter extends AbstractFilter<Entity> {
  /**
   * This cache is cleared by every addTextNode and rebuilt lazily by getQuery.
   */
  private String query;
  private List<TextNode> textNodes;

  public void addTextNode(TextNode genTextSearchModifier, TextNode textNode) {
    if (textNodes == null) {
      textNodes = ListSequence.fromList(new ArrayList<TextNode>());
    }
    // A modifier node, when present, is stored just before its text node.
    if (genTextSearchModifier != null) {
      ListSequence.fromList(textNodes).addElement(genTextSearchModifier);
    }
    ListSequence.fromList(textNodes).addElement(textNode);
    query = null;
  }

  public Iterable<String> getWords() {
    return ListSequence.fromList(textNodes).select(new ISelector<TextNode, String>() {
      public String select(TextNode it) {
        return it.getText();
      }
    });
  }

  public String getQuery() {
    if (query == null) {
      // A single node's text is used as is, even when its type is not TEXT. With more nodes, only
      // TEXT nodes are joined, with a space only where a gap separates them: nodes at 0-3 and 4-7
      // give "abc def", while nodes at 0-3 and 3-6 give "abcdef". With several nodes and none of
      // type TEXT, the query is empty.
      if (ListSequence.fromList(textNodes).count() == 1) {
        query = ListSequence.fromList(textNodes).first().getText();
      } else if (ListSequence.fromList(textNodes).count() > 1) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        int previousTextNodeEndPosition = 0;
        for (TextNode textNode : ListSequence.fromList(textNodes)) {
          if (textNode.getType() == NodeType.TEXT) {
            if (!(first)) {
              if (previousTextNodeEndPosition < textNode.getStartPosition()) {
                sb.append(" ");
              }
            } else
            {
              first = false;
            }
            sb.append(textNode.getText());
            previousTextNodeEndPosition = textNode.getEndPosition();
          }
        }
        query = sb.toString();
      }
    }
    return query;
  }

  @Override
  public Iterable<Entity> getUnsecured(Context context, Entity following) {
    Entity project = context.getProject();
    Iterable<Entity> result;
    if (!(EntityOperations.equals(project, null))) {
      result = QueryOperations.query(null, "Issue", new LinkEqual("project", project));
    } else
    {
      result = QueryOperations.queryGetAll("Issue");
    }
    Iterable<Entity> stateFilteredIssues = null;
    if (stateFilteredIssues != null) {
      result = QueryOperations.intersect(result, stateFilteredIssues);
    }
    // The text search runs over the project-limited issue set, not over all issues.
    return TextIndexOperations.search(result, this.getQuery());
  }

  public boolean isEmpty() {
    return ListSequence.fromList(textNodes).isEmpty();
  }

  @Override
  public void append(StringBuilder builder) {
    builder.append("Search: ").append(getQuery());
  }
}
