/*
 * Turns wiki text into rendering or markup-stripping processors after removing every carriage
 * return, and serves a help list describing color markup. getInstance hands out one shared object,
 * and the help list is built lazily on the first getHelp call and kept in static fields.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class HighlightProcessor implements WikiProcessor {
  private static List<WikiBlockHelp> HELP;
  private static boolean HELP_READY = false;
  private static HighlightProcessor INSTANCE;

  private HighlightProcessor() {
  }

  /**
   * Works in two passes: the first counts characters other than '\r' to size the array exactly,
   * and the second copies them. For example, "a\r\nb" gives a count of 3 and returns "a\nb". Null
   * input returns null.
   */
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }
    int s = 0;
    for (int i = 0; i < arg.length(); i++) {
      s += (arg.charAt(i) == '\r' ? 0 : 1);
    }
    char[] ar = new char[s];
    s = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) == '\r') {
        continue;
      }

      ar[s++] = arg.charAt(i);
    }
    return new String(ar);
  }

  public IWikiProcessor createProcessor(String s) {
    HighlightProcessorMarkup result = HighlightProcessorMarkup.create(clean(s));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    HighlightProcessorRemoveMarkup result = HighlightProcessorRemoveMarkup.create(clean(s));
    return result;
  }

  public List<WikiBlockHelp> getHelp() {
    // The flag is checked again inside the lock so that two first callers cannot both build the
    // list.
    if (!HELP_READY) {
      synchronized(this) {
        if (!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("You can color your text (use keyword or #RRGGBB)", concat("{color:green}green{color} and {color:#E6E6FA}another color{color}"), true));
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  public static HighlightProcessor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new HighlightProcessor();
    }
    return INSTANCE;
  }

  private static String concat(java.lang.String... strings) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < strings.length; i++) {
      sb.append(strings[i]);
      if (i < strings.length - 1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
