/*
 * Each constant pairs a single bit with a one-letter code, so a set of flags can be held in an int
 * mask or parsed from a string of letters; toMask builds a mask, is tests one flag against it, and
 * decodeFromString turns letters back into constants.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.lang.StringUtils;

public enum AliasFlag {
  SORT(1, 's'),
  PRESENTATION(2, 'p'),
  FILTER(3, 'f'),
  VISIBILITY(4, 'v'),
  COMMAND(5, 'c'),
  HAS(6, 'h');
  
  private final int flag;
  private final char code;
  
  AliasFlag(int bit, char code) {
    // Bits start at position 1, so SORT is 2, PRESENTATION 4 and HAS 64; no constant uses the
    // value 1.
    this.flag = 1 << bit;
    this.code = code;
  }

  public boolean is(int mask) {
    return (mask & flag) != 0;
  }

  public static int toMask(AliasFlag... flags) {
    if (flags == null) {
      return 0;
    }
    int res = 0;
    for (AliasFlag flag : flags) {
      res |= (flag != null ? flag.flag : 0);
    }
    return res;
  }

  public static AliasFlag[] decodeFromString(String flags) {
    List<AliasFlag> res = ListSequence.fromList(new ArrayList<AliasFlag>());
    if (StringUtils.isNotEmpty(flags)) {
      for (AliasFlag flag : AliasFlag.values()) {
        // Letters may appear in any order and repeats add a flag once; results follow declaration
        // order, e.g. "fsx" gives SORT then FILTER, with 'x' ignored.
        if (flags.indexOf(flag.code) != -1) {
          ListSequence.fromList(res).addElement(flag);
        }
      }
    }
    return ListSequence.fromList(res).toGenericArray(AliasFlag.class);
  }
}
