/*
 * Holds a map of named keyword prefix trees together with two slot lists that say which trees act
 * as filter trees, and a comparator per tree where one is given. The constructor registers every
 * built-in tree without locking. init() then fills the trees under the write lock inside a
 * transient store session by running each installer in turn. Callers read through read(...)
 * callbacks under the read lock, using a Data view or a single tree, and change trees through
 * write(...) or putTree(...) under the write lock. The Data view lists slot-0 keys before slot-1
 * keys and sorts or picks a minimum with the tree's comparator.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.plugins.KeyWordBundleInstallerManager;
import jetbrains.charisma.smartui.commands.CommandKeyWords;
import jetbrains.charisma.smartui.commands.CommandType;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.DateLiteralPeriodFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.DoNothingFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.HasAttachmentFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IssueIdFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IssueNumberPrefixIterable;
import jetbrains.charisma.smartui.parser.filterCreator.KeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.LinkTypeFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.NamedDatePeriodFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.SavedQueryFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.TagFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.TextSearchFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.UntaggedFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.ViewedFilterCreator;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.ConcatVariableSuffix;
import jetbrains.mps.parser.runtime.prefixTree.DateLiteral;
import jetbrains.mps.parser.runtime.prefixTree.DatePrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTreeEx;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// a grouping of different kinds of gardens
public class KeyWordBundle {

    //////////////////////////////////////////////
    // keyword types ids, used in keywords trees
    //////////////////////////////////////////////
    public static final String CATEGORY = "CATEGORY";//field on entity
    public static final String CUSTOM = "CUSTOM";//custom field on project with name
    public static final String DATE_TIME = "DATE_TIME";//date filter, e.g. 1 - 31 march
    public static final String DATE_PERIOD = "DATE_PERIOD";//date filter, e.g. this week, last month
    public static final String ISSUE_ID = "ISSUE_ID";
    public static final String ISSUE_NUMBER = "ISSUE_NUMBER";
    public static final String PROJECT = "PROJECT";
    public static final String TAG = "TAG";//tag name
    public static final String SAVED_QUERY = "SAVED_QUERY";
    public static final String TEXT = "TEXT";
    public static final String COMMAND = "COMMAND";
    public static final String EMPTY_CUSTOM_FIELD = "EMPTY_CUSTOM_FIELD";

    /**
     * Iterable with the CATEGORY key as its only element.
     */
    public static final Iterable<String> CATEGORY_TREES = Sequence.<String>singleton(KeyWordBundle.CATEGORY);
    protected static Log log = LogFactory.getLog(KeyWordBundle.class);
    /**
     * Guards prefixTrees, both slot arrays and comparators: read(...) and hasTree take the read
     * lock, while init, write and putTree take the write lock.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    //trees
    private Map<String, PrefixIterable> prefixTrees;
    //in:filter keywords
    private final List<String>[] aloneFilterTrees = new List[2];
    //usual filters
    private final List<String>[] filterTrees = new List[2];
    /**
     * Only trees registered with a non-null comparator have an entry here, so a missing key makes
     * Data.sort leave the order as given and Data.min fall back to the first element.
     */
    private final Map<String, Comparator> comparators = MapSequence.fromMap(new HashMap<String, Comparator>());

    /**
     * Uses an installer whose key and filter hooks return null and whose removal hook does
     * nothing; init() passes it to the installers that take an installer argument.
     */
    public KeyWordBundle() {
        this(new SimpleKeyWordInstaller());
    }

    /**
     * Passes null and false to the KeyWordInstaller constructor and overrides its three hooks with
     * no-op bodies.
     */
    private static class SimpleKeyWordInstaller extends KeyWordInstaller {
        private SimpleKeyWordInstaller() {
            super(null, false);
        }

        protected Iterable<Tuples._2<String, Integer>> getKey(Object entity) {
            return null;
        }

        protected Object createFilter(Object entity, int matchingStart) {
            return null;
        }

        protected void processRemoved(Iterable values) {
        }
    }

    /**
     * Handed to the installers in init(), and in test instances it holds a back-reference to this
     * bundle.
     */
    public final KeyWordInstaller simpleInstaller;

    /**
     * Registers the built-in trees lockless, which is possible because no other thread can reach
     * the object during construction. Traced through putToFilterTrees, CUSTOM, DATE_TIME,
     * DATE_PERIOD and PROJECT land in slot 0 and TAG, SAVED_QUERY, ISSUE_ID, ISSUE_NUMBER and
     * EMPTY_CUSTOM_FIELD land in slot 1, with the same slots in both arrays. CATEGORY, TEXT and
     * COMMAND are in neither. Only CATEGORY, TEXT and DATE_PERIOD get comparators.
     */
    private KeyWordBundle(KeyWordInstaller simpleInstaller) {
        this.simpleInstaller = simpleInstaller;
        this.prefixTrees = MapSequence.fromMap(new HashMap<String, PrefixIterable>());
        DatePrefixIterable<DateLiteralPeriodFilterCreator> dateTimePrefixIterable = this.createDateTimeTree();
        this.putTreeLockless(KeyWordBundle.CATEGORY, new PrefixTree(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, createCategoryComparator());
        this.putTreeLockless(KeyWordBundle.TEXT, TextSearchFilterCreator.createPrefixIterable(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, TextSearchFilterCreator.createComparator());
        this.putTreeLockless(KeyWordBundle.CUSTOM, new PrefixTree(), TreeKeyLocation.FIRST, TreeKeyLocation.FIRST, null);
        this.putTreeLockless(KeyWordBundle.DATE_TIME, dateTimePrefixIterable, TreeKeyLocation.FIRST, TreeKeyLocation.FIRST, null);
        this.putTreeLockless(KeyWordBundle.DATE_PERIOD, new PrefixTree(), TreeKeyLocation.FIRST, TreeKeyLocation.FIRST, createDatePeriodComparator());
        this.putTreeLockless(KeyWordBundle.PROJECT, new PrefixTree(), TreeKeyLocation.FIRST, TreeKeyLocation.FIRST, null);
        this.putTreeLockless(KeyWordBundle.TAG, new PrefixTreeEx(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
        this.putTreeLockless(KeyWordBundle.SAVED_QUERY, new PrefixTree(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
        this.putTreeLockless(KeyWordBundle.ISSUE_ID, new ConcatVariableSuffix(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
        this.putTreeLockless(KeyWordBundle.ISSUE_NUMBER, new IssueNumberPrefixIterable(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
        this.putTreeLockless(KeyWordBundle.EMPTY_CUSTOM_FIELD, new PrefixTree(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
        this.putTreeLockless(KeyWordBundle.COMMAND, new PrefixTree(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, null);
    }

    /**
     * Becomes true only at the end of an init() whose install block finished without throwing; it
     * stays false if any installer fails.
     */
    private boolean inited;

    /**
     * Holds the write lock for the whole run, so any read(...) call blocks until every installer
     * has filled its trees.
     */
    public void init() {
        Lock lock = this.rwLock.writeLock();
        lock.lock();
        try {
            if (log.isInfoEnabled()) {
                log.info("Create keywords index");
            }
            // Free heap before the run. The logged difference is only an estimate, since a garbage
            // collection during installation can shrink it or make it negative.
            long freeMemoryBefore = Runtime.getRuntime().freeMemory();
            long startTime = System.currentTimeMillis();
            // True when no transient session was current on entry. Only in that case does this
            // method abort or commit txn; otherwise the session belongs to the outer caller.
            boolean needCommit = DnqUtils.getCurrentTransientSession() == null;
            TransientStoreSession txn = DnqUtils.beginTransientSession("init_0");
            try {
                KeyWordInstaller simple = this.simpleInstaller;
                // Installers that take simple register fixed keywords through the no-op installer,
                // while the argument-free ones are called as static steps. The last step hands
                // over to the installer manager bean from ServiceLocator.
                PredefinedFieldNode.installKeyWords(simple);
                LinkTypeFieldNode.installKeyWords();
                DoNothingFilterCreator.installKeyWords(simple);
                TagFilterCreator.installKeyWords();
                UntaggedFilterCreator.installKeyWords(simple);
                SavedQueryFilterCreator.installKeyWords();
                NamedDatePeriodFilterCreator.installKeyWords(simple);
                ProjectFilterCreator.installKeyWords();
                IssueIdFilterCreator.installKeyWords();
                HasAttachmentFilterCreator.installKeyWords(simple);
                ViewedFilterCreator.installKeyWords(simple);
                CommandKeyWords.install(simple);
                EmptyCustomFieldFilterCreator.installKeyWords();
                ((KeyWordBundleInstallerManager) ServiceLocator.getBean("keyWordBundleInstallerManager")).install();
            } catch (Throwable throwable) {
                // On failure the session is aborted only if it was opened here.
                if (needCommit) {
                    TransientStoreUtil.abort(throwable, txn);
                }
                // Runtime exceptions pass through unchanged; errors and checked throwables are
                // wrapped in a RuntimeException.
                if (throwable instanceof RuntimeException) {
                    throw (RuntimeException) throwable;
                }
                throw new RuntimeException(throwable);
            } finally {
                // Runs after success and after failure alike whenever the session was opened here.
                if (needCommit) {
                    TransientStoreUtil.commit(txn);
                }
            }
            this.inited = true;
            if (log.isInfoEnabled()) {
                log.info("------------------------------------------------");
            }
            if (log.isInfoEnabled()) {
                log.info("Finish creating keyword index in [" + (System.currentTimeMillis() - startTime) + " ms]");
            }
            if (log.isInfoEnabled()) {
                log.info("Takes [" + (freeMemoryBefore - Runtime.getRuntime().freeMemory()) / (1024 * 1024) + " Mb]");
            }
            // Logs the node count of every registered tree, including trees added by the
            // bean-driven installers.
            for (IMapping<String, PrefixIterable> pairs : MapSequence.fromMap(this.prefixTrees)) {
                if (log.isInfoEnabled()) {
                    log.info("Tree " + pairs.key() + " contains " + pairs.value().getNodesCount() + " nodes");
                }
            }
            if (log.isInfoEnabled()) {
                log.info("------------------------------------------------");
            }


        } finally {
            lock.unlock();
        }

    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Runs the callback under the read lock with a fresh Data view and returns its result after
     * unlocking. Data hands out the live map and lists, not copies, so whatever the callback gets
     * from it is only covered by the lock until the callback returns.
     */
    public <T> T read(_FunctionTypes._return_P1_E0<? extends T, ? super KeyWordBundle.Data> read) {
        Lock lock = this.rwLock.readLock();
        lock.lock();
        T result = null;
        try {
            result = read.invoke(new KeyWordBundle.Data());
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * An unknown treeKey makes the map return null, and that null is passed to the callback.
     */
    public <T> T read(String treeKey, _FunctionTypes._return_P1_E0<? extends T, ? super PrefixIterable> read) {
        Lock lock = this.rwLock.readLock();
        lock.lock();
        T result = null;
        try {
            result = read.invoke(MapSequence.fromMap(this.prefixTrees).get(treeKey));
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * An unknown key does nothing. A known tree is cast to PrefixCollection, so it must implement
     * that type or the cast throws. The callback runs under the write lock, so readers never see a
     * tree mid-update.
     */
    public void write(String treeKey, _FunctionTypes._void_P1_E0<? super PrefixCollection> write) {
        Lock lock = this.rwLock.writeLock();
        lock.lock();
        try {
            PrefixIterable iterable = MapSequence.fromMap(this.prefixTrees).get(treeKey);
            if (iterable != null) {
                write.invoke((PrefixCollection) iterable);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Calling this again with the same key replaces the tree. It replaces the comparator only when
     * the new one is non-null, and it appends the key to the chosen slot lists again, so the key
     * then shows up twice in Data's filter tree lists.
     */
    public void putTree(String key, PrefixIterable tree, TreeKeyLocation putToAloneFilterTrees, TreeKeyLocation putToFilterTrees, Comparator comparator) {
        Lock lock = this.rwLock.writeLock();
        lock.lock();
        try {
            this.putTreeLockless(key, tree, putToAloneFilterTrees, putToFilterTrees, comparator);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only reports whether a key is registered. The answer can change once the read lock is
     * released.
     */
    public boolean hasTree(String treeKey) {
        Lock lock = this.rwLock.readLock();
        lock.lock();
        boolean result = false;
        try {
            result = MapSequence.fromMap(prefixTrees).containsKey(treeKey);
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Callers must hold the write lock or be the constructor. The slot lists are updated before
     * the tree itself is stored.
     */
    private void putTreeLockless(String key, PrefixIterable tree, TreeKeyLocation putToAloneFilterTrees, TreeKeyLocation putToFilterTrees, Comparator comparator) {
        putToFilterTrees(key, aloneFilterTrees, putToAloneFilterTrees);
        putToFilterTrees(key, filterTrees, putToFilterTrees);
        if (comparator != null) {
            MapSequence.fromMap(comparators).put(key, comparator);
        }
        MapSequence.fromMap(prefixTrees).put(key, tree);
    }

    /**
     * The parameter shadows the field of the same name, so the array passed in is the one updated.
     * FIRST maps to index 0, SECOND to index 1, and NONE returns without change. A slot list is
     * created the first time a key needs it.
     */
    private void putToFilterTrees(String key, List<String>[] filterTrees, KeyWordBundle.TreeKeyLocation location) {
        int index;
        switch (location) {
            case FIRST:
                index = 0;
                break;
            case SECOND:
                index = 1;
                break;
            default:
                return;
        }

        if (filterTrees[index] == null) {
            filterTrees[index] = ListSequence.fromList(new ArrayList<String>());
        }
        ListSequence.fromList(filterTrees[index]).addElement(key);

    }

    /**
     * Reads the comparator map without taking the lock and returns null for trees registered
     * without a comparator.
     */
    public Comparator getComparator(String treeKey) {
        return MapSequence.fromMap(comparators).get(treeKey);
    }

    /**
     * View handed to read(Data) callbacks. Its methods take no lock themselves, because read()
     * holds the read lock around the callback that receives it.
     */
    public class Data {
        public Data() {
        }

        public Map<String, PrefixIterable> getPrefixGarden() {
            return KeyWordBundle.this.prefixTrees;
        }

        /**
         * Yields slot-0 keys, then slot-1 keys, each in registration order.
         */
        public Iterable<String> getAloneFilterTrees() {
            return ListSequence.fromList(KeyWordBundle.this.aloneFilterTrees[0]).concat(ListSequence.fromList(KeyWordBundle.this.aloneFilterTrees[1]));
        }

        /**
         * Same ordering as getAloneFilterTrees but over the usual filter slots. For the built-in
         * trees it yields CUSTOM, DATE_TIME, DATE_PERIOD and PROJECT, then TAG, SAVED_QUERY,
         * ISSUE_ID, ISSUE_NUMBER and EMPTY_CUSTOM_FIELD.
         */
        public Iterable<String> getFilterTrees() {
            return ListSequence.fromList(KeyWordBundle.this.filterTrees[0]).concat(ListSequence.fromList(KeyWordBundle.this.filterTrees[1]));
        }

        public Comparator getComparator(String treeKey) {
            return MapSequence.fromMap(comparators).get(treeKey);
        }

        /**
         * Reorders the values only when the tree has a comparator; otherwise the same iterable is
         * returned.
         */
        public <T> Iterable<T> sort(String treeKey, Iterable<T> values) {
            if (MapSequence.fromMap(comparators).containsKey(treeKey)) {
                values = Sequence.fromIterable(values).sort(MapSequence.fromMap(comparators).get(treeKey), true);
            }
            return values;
        }

        /**
         * Linear scan that replaces the current best only on a strictly smaller value, so among
         * equal values the first one wins. For values b, a1, a2 where a1 and a2 compare equal, it
         * returns a1. Without a comparator it returns the first element.
         */
        public <T> T min(String treeKey, Iterable<T> values) {
            if (MapSequence.fromMap(comparators).containsKey(treeKey)) {
                Comparator comparator = MapSequence.fromMap(comparators).get(treeKey);
                T res = null;
                for (T value : Sequence.fromIterable(values)) {
                    if (res == null) {
                        res = value;
                    } else if (comparator.compare(value, res) < 0) {
                        res = value;
                    }
                }
                return res;
            } else {
                return Sequence.fromIterable(values).first();
            }
        }
    }

    /**
     * Chooses the slot list for a tree key: FIRST is slot 0, SECOND is slot 1, and NONE keeps the
     * key out of both lists.
     */
    public enum TreeKeyLocation {
        FIRST,
        SECOND,
        NONE
    }

    /**
     * The installer is built before the bundle, and the back-reference is set afterwards, so the
     * installer can reach its bundle through getKeyWordBundle.
     */
    public static KeyWordBundle createTestInstance() {
        KeyWordBundle.TestOnlySimpleKeyWordInstaller installer = new KeyWordBundle.TestOnlySimpleKeyWordInstaller();
        KeyWordBundle result = new KeyWordBundle(installer);
        installer.setKeyWordBundle(result);
        return result;
    }

    private static class TestOnlySimpleKeyWordInstaller extends KeyWordBundle.SimpleKeyWordInstaller {
        private KeyWordBundle bundle;

        private TestOnlySimpleKeyWordInstaller() {
            super();
        }

        public KeyWordBundle getKeyWordBundle() {
            return this.bundle;
        }

        private void setKeyWordBundle(KeyWordBundle bundle) {
            this.bundle = bundle;
        }
    }

    // methods to help search
    public static PrefixTree<CommandType> getCommandsTree(Map<String, PrefixIterable> prefixGarden) {
        // Unchecked cast of the COMMAND entry; if the map has no such key the result is null.
        return (PrefixTree<CommandType>) MapSequence.fromMap(prefixGarden).get(KeyWordBundle.COMMAND);
    }

    /**
     * Unchecked cast of the CATEGORY entry, which the constructor registers as a plain PrefixTree.
     */
    public static PrefixTree<BaseFieldNode> getCategoryTree(Map<String, PrefixIterable> prefixGarden) {
        return (PrefixTree<BaseFieldNode>) MapSequence.fromMap(prefixGarden).get(KeyWordBundle.CATEGORY);
    }

    /**
     * Both hooks wrap the given DateLiteral in a new DateLiteralPeriodFilterCreator, and the
     * descendant values are that single creator.
     */
    private static DatePrefixIterable<DateLiteralPeriodFilterCreator> createDateTimeTree() {
        return new DatePrefixIterable<DateLiteralPeriodFilterCreator>() {
            public DateLiteralPeriodFilterCreator getValue(DateLiteral data) {
                return new DateLiteralPeriodFilterCreator(data);
            }

            public Iterable<DateLiteralPeriodFilterCreator> getDescendantValues(DateLiteral data) {
                return Sequence.singleton(new DateLiteralPeriodFilterCreator(data));
            }
        };
    }

    /**
     * Orders BaseFieldNodes by category ordinal difference: ordinals 2 and 5 give -3, so the first
     * sorts earlier. Distinct category objects with equal ordinals fall back to a case-insensitive
     * comparison of their alias text. With the same category, alias ordinals decide. Anything
     * else, including values that are not BaseFieldNodes, compares as 0.
     */
    private static Comparator createCategoryComparator() {
        return new Comparator() {
            public int compare(Object a, Object b) {
                if (a == b) {
                    return 0;
                }
                if (a instanceof BaseFieldNode && b instanceof BaseFieldNode) {
                    BaseFieldNode afc = (BaseFieldNode) a;
                    BaseFieldNode bfc = (BaseFieldNode) b;
                    if (afc.getCategory() != bfc.getCategory()) {
                        int cmp = afc.getCategory().getOrdinal() - bfc.getCategory().getOrdinal();
                        if (cmp == 0) {
                            cmp = afc.getCategoryAlias().getAlias().compareToIgnoreCase(bfc.getCategoryAlias().getAlias());
                        }
                        return cmp;
                    } else if (afc.getCategoryAlias() != bfc.getCategoryAlias()) {
                        return afc.getCategoryAlias().getOrdinal() - bfc.getCategoryAlias().getOrdinal();
                    }
                }
                return 0;
            }

        };
    }

    /**
     * Orders named-period creators by the natural order of their NamedDatePeriod values. Any pair
     * that is not two such creators compares as 0.
     */
    private static Comparator createDatePeriodComparator() {
        return new Comparator() {
            public int compare(Object a, Object b) {
                if (a == b) {
                    return 0;
                }
                if (a instanceof NamedDatePeriodFilterCreator && b instanceof NamedDatePeriodFilterCreator) {
                    NamedDatePeriod aPeriod = ((NamedDatePeriodFilterCreator) a).getFilterValue();
                    NamedDatePeriod bPeriod = ((NamedDatePeriodFilterCreator) b).getFilterValue();
                    return aPeriod.compareTo(bPeriod);
                }
                return 0;
            }

        };
    }
}
