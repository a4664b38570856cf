/*
 * Wraps a NamedDatePeriod as a date-period filter value and registers one DATE_PERIOD keyword for
 * each period, using the period's own name as both the keyword text and the name shown for the
 * value.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;

/**
 * A named period such as "today" or "last week".
 */
public class NamedDatePeriodFilterCreator extends DatePeriodFilterCreator<NamedDatePeriod> {
  public NamedDatePeriodFilterCreator(NamedDatePeriod period) {
    super(period);
  }

  @Override
  public String getName() {
    return getFilterValue().getName();
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    for (NamedDatePeriod period : NamedDatePeriod.getAll()) {
      installer.add(KeyWordBundle.DATE_PERIOD, period.getName(), new NamedDatePeriodFilterCreator(period), false);
    }
  }

  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, NamedDatePeriod period) {
    // The lookup uses the same name and tree as installKeyWords, and it matches on this period as
    // the filter value, so renaming a period must change both places together.
    return findKeyWord(keyWordBundle, NamedDatePeriodFilterCreator.class, period.getName(), KeyWordBundle.DATE_PERIOD, period);
  }
}
