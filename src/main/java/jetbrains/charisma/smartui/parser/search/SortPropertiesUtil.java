/*
 * Reads, rewrites and applies the sort clauses of a parsed search query. getSortFieldsRecursive
 * finds sort pairs in the tree, and when there are none it follows saved-query values into their
 * parsed queries, keeping a set of visited saved queries so that reference cycles end.
 * hasExplicitSort and getSortProperties are built on that lookup, and getSortProperties falls back
 * to the updated field when nothing is found. setSortProperties edits a copy of the tree so that
 * one sort term holds the given pairs, then renders the copy as text. The sort overloads apply at
 * most four fields to a sequence of issues, in reverse order.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples._2;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SortPropertiesUtil {
  protected static Log log = LogFactory.getLog(SortPropertiesUtil.class);

  /**
   * The result also counts sort pairs found in saved queries that the request refers to, not only
   * pairs written in the request itself.
   */
  public static boolean hasExplicitSort(ASTNode st) {
    Set<Entity> passed = SetSequence.fromSet(new HashSet<Entity>());
    return Sequence.fromIterable(SortPropertiesUtil.getSortFieldsRecursive(st, passed)).isNotEmpty();
  }

  /**
   * Each result pair is a field and a direction: the "asc" flag of the pair's "d" child, or null
   * when the pair has no direction. If no sort is found anywhere, the result is a single pair of
   * the updated field with a null direction.
   */
  public static Iterable<_2<BaseField, Boolean>> getSortProperties(ASTNode st) {
    Set<Entity> passed = SetSequence.fromSet(new HashSet<Entity>());

    Iterable<PredefinedParser.SortPairASTNode> sorts = SortPropertiesUtil.getSortFieldsRecursive(st, passed);
    return Sequence.fromIterable(sorts).isNotEmpty() ? Sequence.fromIterable(sorts).select(new ISelector<PredefinedParser.SortPairASTNode, _2<BaseField, Boolean>>() {
      public _2<BaseField, Boolean> select(PredefinedParser.SortPairASTNode it) {
        PredefinedParser.SortDirASTNode dir = (PredefinedParser.SortDirASTNode) Sequence.fromIterable(ASTNode.getChildren(it, "d")).first();
        return MultiTuple.<BaseField,Boolean>from(it.field, (dir != null ? dir.asc : null));
      }
    }).toListSequence() : Sequence.<_2<BaseField, Boolean>>singleton(MultiTuple.<BaseField,Boolean>from(PredefinedField.UPDATED, null));
  }

  /**
   * Sort pairs whose field is null are ignored. Saved queries are searched only when this tree has
   * no usable pair. They are visited in the order their values are first collected, and the first
   * one whose own lookup is non-empty wins. If none yields pairs, the empty filtered sequence from
   * this tree is returned. The passed set is shared by every level of the recursion.
   */
  private static Iterable<PredefinedParser.SortPairASTNode> getSortFieldsRecursive(ASTNode st, Set<Entity> passedSavedQueries) {
    Iterable<PredefinedParser.SortPairASTNode> sorts = Sequence.fromIterable(st.descendants(PredefinedParser.SORT_PAIR)).where(new IWhereFilter<PredefinedParser.SortPairASTNode>() {
      public boolean accept(PredefinedParser.SortPairASTNode it) {
        return it.field != null;
      }
    });

    if (Sequence.fromIterable(sorts).isNotEmpty()) {
      return sorts;
    } else {
      Set<IFilterField> innerSavedQueryLikeValue = SetSequence.fromSet(new LinkedHashSet<IFilterField>());
      SearchedValuesAnalyzer.collectSearchedValues(st, PredefinedField.SAVED_QUERY, innerSavedQueryLikeValue);
      for (IFilterField filterValue : SetSequence.fromSet(innerSavedQueryLikeValue)) {
        if (DnqUtils._instanceOf(filterValue.getFilterValue(), "SavedQuery")) {
          Entity savedQuery = DnqUtils.cast(filterValue.getFilterValue(), "SavedQuery");
          if (!(QueryOperations.contains(passedSavedQueries, savedQuery))) {
            Context context = new Context();
            Parser smartUIParser = (Parser) ServiceLocator.getBean("parser");
            ParseResult parsedQuery = smartUIParser.parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery), context);
            // The saved query is marked before the recursive call, so a chain such as A referring
            // to B and B referring back to A parses each query only once and then stops.
            SetSequence.fromSet(passedSavedQueries).addElement(savedQuery);
            Iterable<PredefinedParser.SortPairASTNode> innerSorts = SortPropertiesUtil.getSortFieldsRecursive(parsedQuery.getAST(), passedSavedQueries);
            if (Sequence.fromIterable(innerSorts).isNotEmpty()) {
              return innerSorts;
            }
          }
        }
      }
      return sorts;
    }
  }

  /**
   * The caller's tree is never changed, because every edit is made on the copy. With no pairs,
   * every sort term item is deleted. Otherwise only the last sort term survives, and its pairs are
   * replaced. If a field repeats, only its first pair is kept: (priority, true) followed by
   * (priority, false) gives one ascending priority pair.
   */
  public static String setSortProperties(ASTNode st, Iterable<_2<BaseField, Boolean>> pairs, KeyWordBundle snapShotLocale) {
    ASTNode resultSt = st.copy();
    Iterable<ASTNode> sorts = Sequence.fromIterable(resultSt.descendants(SearchRequestParser.TERM_ITEM)).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "categorized"), "sortEnd")).isNotEmpty();
      }
    }).toListSequence();
    if (Sequence.fromIterable(pairs).isEmpty()) {
      Sequence.fromIterable(sorts).visitAll(new IVisitor<ASTNode>() {
        public void visit(ASTNode it) {
          ASTNode.delete(it);
        }
      });
    } else {
      // This null check covers the case of no sort term: when there is none, sortTerm stays null
      // and a new sort term is built below.
      ASTNode sortTerm = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(Sequence.fromIterable(sorts).last(), "categorized")).first();
      int sortsCount = Sequence.fromIterable(sorts).count();
      if (sortsCount > 1) {
        // Every sort term except the last is deleted. With three sort terms, the first two go and
        // the last is reused.
        Sequence.fromIterable(sorts).take(sortsCount - 1).visitAll(new IVisitor<ASTNode>() {
          public void visit(ASTNode it) {
            ASTNode.delete(it);
          }
        });
      }
      if (sortTerm == null) {
        sortTerm = SortPropertiesUtil.createSortCategorized(resultSt);
      } else {
        // The old head and tail pairs are removed so that the new pairs replace them rather than
        // being appended after them.
        Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(sortTerm, "sortEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(sortTerm, "sortEnd"), "tail"))).toListSequence().visitAll(new IVisitor<PredefinedParser.SortPairASTNode>() {
          public void visit(PredefinedParser.SortPairASTNode it) {
            ASTNode.delete(it);
          }
        });
      }
      Set<BaseField> added = SetSequence.fromSet(new HashSet<BaseField>());
      for (_2<BaseField, Boolean> pair : Sequence.fromIterable(pairs)) {
        if (!(SetSequence.fromSet(added).contains(pair._0()))) {
          SortPropertiesUtil.createSortPair(sortTerm, pair._0(), pair._1());
          SetSequence.fromSet(added).addElement(pair._0());
        }
      }
    }
    return RenderingUtil.print(resultSt);
  }

  /*package*/ static ASTNode createSortCategorized(ASTNode st) {
    // The new item is added under the term chosen by getOrCreateTerm. Its head gets the first
    // alias of the sort-by field, and its sortEnd starts empty. The categorized node is returned
    // so that createSortPair can fill it.
    ASTNode sortTerm = ASTNode.addChild(SortPropertiesUtil.getOrCreateTerm(st), "item", new ASTNode(SearchRequestParser.TERM_ITEM));
    sortTerm = ASTNode.addChild(sortTerm, "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
    SearchRequestParser.CategoryHeadASTNode head = ASTNode.addChild(sortTerm, "head", new SearchRequestParser.CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD));
    head.fieldAlias = ((FieldAlias) Sequence.fromIterable(PredefinedField.SORT_BY.getAliases()).first()).getAlias();
    ASTNode.addChild(sortTerm, "sortEnd", new ASTNode(PredefinedParser.SORT_END));
    return sortTerm;
  }

  private static ASTNode getOrCreateTerm(ASTNode st) {
    // The last tail term is preferred, then the last head term; only when both are absent is a new
    // term added as the head of st.
    ASTNode currentTerm = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(st, "tail")).last();
    if (currentTerm == null) {
      currentTerm = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(st, "head")).last();
      if (currentTerm == null) {
        currentTerm = ASTNode.addChild(st, "head", new ASTNode(SearchRequestParser.TERM));
      }
    }

    return currentTerm;
  }

  /*package*/ static PredefinedParser.SortPairASTNode createSortPair(ASTNode st, BaseField baseField, Boolean asc) {
    // The first pair goes into the sortEnd head and each later one into its tail, which keeps the
    // pairs in the order they are added. A direction node is created only for a non-null asc, so a
    // pair with a null direction is written without one.
    if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(st, "sortEnd"), "head")).isEmpty()) {
      st = ASTNode.addChild(ASTNode.getChildren(st, "sortEnd"), "head", new PredefinedParser.SortPairASTNode(PredefinedParser.SORT_PAIR));
    } else {
      st = ASTNode.addChild(ASTNode.getChildren(st, "sortEnd"), "tail", new PredefinedParser.SortPairASTNode(PredefinedParser.SORT_PAIR));
    }
    ValueParser.ValueASTNode value = ASTNode.addChild(st, "value", new ValueParser.ValueASTNode(ValueParser.VALUE));
    value.identifier = baseField.getSortName();
    value.badIdentifier = false;
    if (asc != null) {
      PredefinedParser.SortDirASTNode dir = ASTNode.addChild(st, "d", new PredefinedParser.SortDirASTNode(PredefinedParser.SORT_DIR));
      dir.asc = asc;
    }
    return ((PredefinedParser.SortPairASTNode) st);
  }

  public static Iterable<Entity> sort(Iterable<Entity> issues, ASTNode searchRequest) {
    // The pairs include the updated-field default when the request has no sort of its own.
    Iterable<_2<BaseField, Boolean>> pairs = getSortProperties(searchRequest);
    return sort(issues, pairs);
  }

  public static Iterable<Entity> sort(Iterable<Entity> issues, Iterable<_2<BaseField, Boolean>> sortProperies) {
    // Only the first four properties are used. When there are exactly four and the issues form a
    // persistent iterable or query tree whose count is between 0 and 999, the issues are first
    // copied into an in-memory list. A negative count skips that copy.
    List<_2<BaseField, Boolean>> propertiesLimited = Sequence.fromIterable(sortProperies).take(4).toListSequence();
    if (ListSequence.fromList(propertiesLimited).count() == 4 && QueryOperations.isPersistentIterableOrQueryTree(issues)) {
      int count = QueryOperations.count(issues);
      if (count >= 0 && count < 1000) {
        issues = Sequence.fromIterable(issues).toListSequence();
        if (log.isWarnEnabled()) {
          log.warn("Forcing in-memory sorting");
        }
      }
    }
    // The properties are applied in reverse: with fields A, B, C, D, D sorts first and A last.
    // Each field's sort receives the current issues and that pair's direction, which may be null.
    for (_2<BaseField, Boolean> property : ListSequence.fromList(propertiesLimited).reversedList()) {
      issues = property._0().sort(issues, property._1());
    }
    return issues;
  }
}
