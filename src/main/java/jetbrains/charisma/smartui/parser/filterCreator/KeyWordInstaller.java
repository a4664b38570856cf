package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Puts the keywords of objects of type T into a tree of the keyword bundle: every key that
 * getKey gives maps to the value createFilter builds. Keys are stored lower-cased; with plural
 * the plural forms of the key's last word are stored as well.
 */
public abstract class KeyWordInstaller<T, V> {
  protected final String treeKey;
  protected final boolean plural;

  public KeyWordInstaller(String treeKey, boolean plural) {
    this.treeKey = treeKey;
    this.plural = plural;
  }

  /**
   * Keys of the object with the offset of each key inside the object's full name.
   */
  protected abstract Iterable<Tuples._2<String, Integer>> getKey(T entity);

  protected abstract V createFilter(T entity, int matchingStart);

  /**
   * Told of the values that a removal took out of the tree.
   */
  protected abstract void processRemoved(Iterable<V> values);

  public KeyWordBundle getKeyWordBundle() {
    return (KeyWordBundle) ServiceLocator.getBean("keyWordBundle");
  }

  /**
   * Subscribes to changes of the objects; nothing by default.
   */
  public void listen() {
  }

  public void install(Iterable<? extends T> entities) {
    if (entities == null) {
      return;
    }
    for (T entity : entities) {
      add(entity);
    }
  }

  protected void add(T entity) {
    Iterable<Tuples._2<String, Integer>> keys = getKey(entity);
    if (keys == null) {
      return;
    }
    for (Tuples._2<String, Integer> key : keys) {
      if (!(isTabooWord(key._0()))) {
        add(treeKey, key._0(), createFilter(entity, key._1()), plural);
      }
    }
  }

  /**
   * True for a key that must not become a keyword of an object: here a missing or blank one;
   * installers add their own reserved words.
   */
  protected boolean isTabooWord(String key) {
    return key == null || key.trim().length() == 0;
  }

  public void add(String treeKey, String key, final Object value, boolean plural) {
    if (key == null || value == null) {
      return;
    }
    final List<String> keys = getKeys(key, plural);
    getKeyWordBundle().write(treeKey, new _FunctionTypes._void_P1_E0<PrefixCollection>() {
      public void invoke(PrefixCollection tree) {
        for (String k : keys) {
          tree.addValue(k, value);
        }
      }
    });
  }

  public void remove(String treeKey, String key, final IPredicate predicate, boolean plural) {
    if (key == null) {
      return;
    }
    final List<String> keys = getKeys(key, plural);
    final List<V> removed = new ArrayList<V>();
    getKeyWordBundle().write(treeKey, new _FunctionTypes._void_P1_E0<PrefixCollection>() {
      public void invoke(PrefixCollection tree) {
        for (String k : keys) {
          Iterable<V> values = tree.removeValues(k, predicate);
          if (values != null) {
            for (V v : values) {
              removed.add(v);
            }
          }
        }
      }
    });
    if (!(removed.isEmpty())) {
      processRemoved(removed);
    }
  }

  private static List<String> getKeys(String key, boolean plural) {
    List<String> keys = new ArrayList<String>();
    String lower = key.trim().toLowerCase();
    keys.add(lower);
    if (plural) {
      int lastSpace = lower.lastIndexOf(' ');
      String head = lower.substring(0, lastSpace + 1);
      String[] plurals = PluralUtil.getPlurals(lower.substring(lastSpace + 1));
      if (plurals != null) {
        for (String p : plurals) {
          if (!(keys.contains(head + p))) {
            keys.add(head + p);
          }
        }
      }
    }
    return keys;
  }

  /**
   * Every suffix of option that starts a word, with its offset: "fixed in build" gives "fixed in
   * build" at 0, "in build" at 6 and "build" at 9 (offsets are counted from start).
   */
  public static Iterable<Tuples._2<String, Integer>> splitWords(String option, int start) {
    List<Tuples._2<String, Integer>> result = new ArrayList<Tuples._2<String, Integer>>();
    if (option == null) {
      return result;
    }
    boolean wordStart = true;
    for (int i = 0; i < option.length(); i++) {
      char c = option.charAt(i);
      if (Character.isWhitespace(c)) {
        wordStart = true;
      } else {
        if (wordStart) {
          result.add(MultiTuple.<String, Integer>from(option.substring(i), start + i));
        }
        wordStart = false;
      }
    }
    return result;
  }
}
