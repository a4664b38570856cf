package jetbrains.youtrack.checkUpdate;

import org.apache.commons.lang.StringUtils;

/**
 * Compares build numbers such as "2503" or "3.1.2600" part by part as numbers.
 */
public class BuildCompareUtil {
  private BuildCompareUtil() {
  }

  /**
   * True when build has a number greater than oldBuild. A missing build or number is never newer.
   */
  public static boolean isNewer(Build build, String oldBuild) {
    if (build == null || StringUtils.isEmpty(build.getNumber())) {
      return false;
    }
    return compare(build.getNumber(), oldBuild) > 0;
  }

  public static int compare(String a, String b) {
    String[] pa = StringUtils.defaultString(a).trim().split("[.\\-]");
    String[] pb = StringUtils.defaultString(b).trim().split("[.\\-]");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      long x = (i < pa.length ? part(pa[i]) : 0);
      long y = (i < pb.length ? part(pb[i]) : 0);
      if (x != y) {
        return x < y ? -1 : 1;
      }
    }
    return 0;
  }

  private static long part(String s) {
    String digits = s.replaceAll("[^0-9]", "");
    return digits.length() == 0 ? 0 : Long.parseLong(digits);
  }
}
