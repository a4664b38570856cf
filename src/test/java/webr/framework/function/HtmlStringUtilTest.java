/*
 * Rough throughput comparison of HtmlStringUtil.singleLineAnddoubleToSingleQuotesOld and
 * singleLineAnddoubleToSingleQuotes. Each test calls its method 1,000,000 times on the same input
 * and prints calls per second, without asserting anything.
 */
package webr.framework.function;

import junit.framework.TestCase;

public class HtmlStringUtilTest extends TestCase {

  public void test1() {
    int t = 1000000;
    long t1 = System.currentTimeMillis();
    for (int i = 0; i < t; i++) {
      HtmlStringUtil.singleLineAnddoubleToSingleQuotesOld("tegofijhe4r3 po45p45jkhp45\nhkp65 hk p65jk45p\nkh45p k45p hk45 hpk45p\nhkh45phk45p\"hk45phk45\"hpk45\"hpk45h4p5h 45h 45h ");
    }
    // Elapsed seconds; a run of 2.5 seconds prints 1000000 / 2.5 = 400000.0.
    double d = (System.currentTimeMillis() - t1) / 1000d;
    System.out.println(t / d);
  }

  public void test2() {
    int t = 1000000;
    long t1 = System.currentTimeMillis();
    for (int i = 0; i < t; i++) {
      HtmlStringUtil.singleLineAnddoubleToSingleQuotes("tegofijhe4r3 po45p45jkhp45\nhkp65 hk p65jk45p\nkh45p k45p hk45 hpk45p\nhkh45phk45p\"hk45phk45\"hpk45\"hpk45h4p5h 45h 45h ");
    }
    double d = (System.currentTimeMillis() - t1) / 1000d;
    System.out.println(t / d);

  }

}
