/*
 * Runs a block with the DateTimeOperations current time zone set to the given zone. The previous
 * zone is put back in the finally step, so it is restored even when the block throws.
 */
package jetbrains.mps.baseLanguage.dates.runtime;

import jetbrains.mps.baseLanguage.closures.runtime.Result;
import jetbrains.mps.baseLanguage.closures.runtime._UnrestrictedFunctionTypes;

import org.joda.time.DateTimeZone;

public class DateTimeUtil {
  public static void withTimeZone(DateTimeZone tz, _UnrestrictedFunctionTypes._void_void_P0_E0 block) {
    DateTimeZone currenttz = DateTimeOperations.getCurrentTimeZone();
    try {
      DateTimeOperations.withTimeZone(tz);
      Result<?, ?> __result__ = block.invokeUnrestricted();
      switch (__result__.getOutcome()) {
        case RETURN_VOID:
        case RETURN_VALUE:
          return;
      }
    } finally {
      DateTimeOperations.withTimeZone(currenttz);
    }
  }
}
