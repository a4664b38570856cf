package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;

/**
 * A bare issue number: the issues with that number in any project. The caller's predicate keeps
 * those of the projects in scope.
 */
public class IssueNumberPrefixIterable extends LongPrefixIterable<IFilterField> {
  public IssueNumberPrefixIterable() {
  }

  @Override
  public Iterable<IFilterField> getValues(long number) {
    return IssueIdFilterCreator.findIssues(null, number);
  }
}
