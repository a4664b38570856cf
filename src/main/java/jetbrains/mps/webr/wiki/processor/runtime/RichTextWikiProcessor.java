/*
 * Supplies processors for rich wiki text, feeding them input stripped of carriage returns, along
 * with a help list of formatting examples. The list is filled once under a class-wide lock and
 * then returned from static fields to every caller; getInstance creates the single instance on
 * first use.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class RichTextWikiProcessor implements WikiProcessor {
  private static List<WikiBlockHelp> HELP;
  /**
   * Because the flag is volatile, a true value seen outside the lock also guarantees that the list
   * entries written before it are visible.
   */
  private static volatile boolean HELP_READY = false;
  private static RichTextWikiProcessor INSTANCE;

  private RichTextWikiProcessor() {
  }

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
    RichTextWikiProcessorMarkup result = RichTextWikiProcessorMarkup.create(clean(s));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    RichTextWikiProcessorRemoveMarkup result = RichTextWikiProcessorRemoveMarkup.create(clean(s));
    return result;
  }

  public List<WikiBlockHelp> getHelp() {
    if (!HELP_READY) {
      // Locking the class object matches the static fields, which are shared no matter which
      // instance calls.
      synchronized(RichTextWikiProcessor.class) {
        if (!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("You can color your text (use keyword or #RRGGBB)", concat("{color:green}green{color} and {color:#E6E6FA}another color{color}"), true));
          // Header samples keep their "\r\n" endings because concat does not pass through clean;
          // entries stay in insertion order, from level 4 down to level 1.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 4 header", concat("====Level 4 header====\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 3 header", concat("===Level 3 header===\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 2 header", concat("==Level 2 header==\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 1 header", concat("=Level 1 header=\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold & italic", concat("'''''Bold & italic'''''"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat("'''Bold'''"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Italic", concat("''Italic''"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Strike", concat("--deleted--"), true));
          // Three arguments produce "first line\n-----\nsecond line", showing the separator on its
          // own line.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Line break", concat("first line", "-----", "second line"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Adds text on mouseover", concat("~~Text|Text on mouseover~~"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Underline", concat("+Underline+"), true));
          // A second Bold entry documents the asterisk form next to the triple-quote form above.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat("*Bold*"), true));
          // Set only after all entries are added, so a caller that passes the unlocked check gets
          // the full list.
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  public static RichTextWikiProcessor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new RichTextWikiProcessor();
    }
    return INSTANCE;
  }

  /**
   * An empty argument list returns an empty string, and a trailing '\n' is never added.
   */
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
