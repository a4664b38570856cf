/*
 * Splits a comma-separated alias string into trimmed tokens, checks them, and turns them into
 * field aliases with consecutive ordinals. setValue stores the raw text and clears the token
 * cache. isValid tokenizes lazily and keeps the list only when every token passes, so invalid text
 * is checked again on each call. iterator and toFieldAliases both go through isValid, and both
 * yield nothing for invalid text.
 */
package jetbrains.charisma.persistence.customfields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.lang.StringUtils;

/**
 * Tokenizer for field aliases
 */
public class AliasTokenizer implements Iterable<String> {

  public static final String DELIMITER = ",";
  private static final Iterator<String> EMPTY_ITERATOR = new Iterator<String>() {
    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public String next() {
      return null;
    }

    @Override
    public void remove() {

    }
  };
  /**
   * Matches any token that contains at least one punctuation character anywhere, e.g. "due-date"
   * or "a.b", while "due date" passes.
   */
  private static Pattern PUNCTUATION_PATTERN = Pattern.compile("(?:.*\\p{Punct})+.*");

  private List<String> tokens = null;
  private String internalValue = null;

  public AliasTokenizer() {
    setValue(null);
  }

  public AliasTokenizer(final String input) {
    setValue(input);
  }

  @Override
  public Iterator<String> iterator() {
    // For invalid text this returns an iterator that reports no elements, so callers never see
    // part of a token list.
    return isValid() ? ListSequence.fromList(tokens).iterator() : EMPTY_ITERATOR;
  }

  public boolean isValid() {
    // Tokens are cached only after a pass where every token is accepted; a failed pass leaves
    // tokens null.
    if (tokens == null) {
      if (StringUtils.isEmpty(getValue())) {
        return true;
      }
      // StringTokenizer skips empty tokens, so a leading comma has to be rejected here. Doubled or
      // trailing commas are skipped instead: "a,,b," yields a and b.
      if (getValue().startsWith(DELIMITER)) {
        return false;
      }
      final List<String> validTokens = ListSequence.fromList(new ArrayList<String>());
      final StringTokenizer tokenizer = new StringTokenizer(getValue(), DELIMITER, false);
      String token = null;
      while (tokenizer.hasMoreTokens()) {
        token = StringUtils.trim(tokenizer.nextToken());
        final boolean isEmpty = StringUtils.isEmpty(token);
        if (isEmpty || PUNCTUATION_PATTERN.matcher(token).matches()) {
          return false;
        }
        ListSequence.fromList(validTokens).addElement(token);
      }
      if (token == null) {
        return false;
      }
      tokens = validTokens;
    }
    return true;
  }

  public Iterable<FieldAlias> toFieldAliases(int beginOrdinal) {
    final List<FieldAlias> aliases = ListSequence.fromList(new ArrayList<FieldAlias>());
    for (String alias : Sequence.fromIterable((Iterable<String>) this)) {
      // Ordinals rise by one per alias: beginOrdinal 5 with "a, b" gives a at 5 and b at 6.
      ListSequence.fromList(aliases).addElement(new FieldAlias(beginOrdinal++, alias, false, true, false, false, true, new AliasFlag[0]));
    }
    return aliases;
  }

  public String getValue() {
    return internalValue;
  }

  public void setValue(String value) {
    this.tokens = null;
    this.internalValue = value;
  }

}
