/*
 * Pairs an ordinal and an alias string with a bitmask of AliasFlag values, and answers each
 * per-flag question by testing that flag against the mask.
 */
package jetbrains.charisma.smartui.keyword;

public class FieldAlias {
  /**
   * ALL is the mask of every AliasFlag value and NONE the mask of none. ALL is the default used by
   * the two-argument constructor.
   */
  public static int ALL = AliasFlag.toMask(AliasFlag.values());
  public static int NONE = AliasFlag.toMask();

  private final int ordinal;
  private final String alias;
  private int mask;

  public FieldAlias(int ordinal, String alias, int mask) {
    this.ordinal = ordinal;
    this.alias = alias;
    this.mask = mask;
  }

  public FieldAlias(int ordinal, String alias) {
    this(ordinal, alias, ALL);
  }

  public FieldAlias(int ordinal, String alias, AliasFlag... flags) {
    this(ordinal, alias, AliasFlag.toMask(flags));
  }

  @Deprecated
  public FieldAlias(int ordinal, String alias, boolean presentation, boolean filter, boolean sort, boolean visibility, boolean command, AliasFlag ... flags) {
    this(ordinal, alias, AliasFlag.toMask(presentation ? AliasFlag.PRESENTATION : null, filter ? AliasFlag.FILTER : null,
        sort ? AliasFlag.SORT : null,
        visibility ? AliasFlag.VISIBILITY : null,
        command ? AliasFlag.COMMAND : null) | AliasFlag.toMask(flags));
  }

  public int getOrdinal() {
    return ordinal;
  }

  public String getAlias() {
    return alias;
  }

  public boolean is(AliasFlag flag) {
    return flag.is(mask);
  }

  public boolean isSort() {
    return AliasFlag.SORT.is(mask);
  }

  public boolean isPresentation() {
    return AliasFlag.PRESENTATION.is(mask);
  }

  public boolean isFilter() {
    return AliasFlag.FILTER.is(mask);
  }

  public boolean isVisibility() {
    return AliasFlag.VISIBILITY.is(mask);
  }

  public boolean isCommand() {
    return AliasFlag.COMMAND.is(mask);
  }

  public boolean isHas() {
    return AliasFlag.HAS.is(mask);
  }
}
