/*
 * A WikiProcessor that builds wiki-markup and markup-removing processors from text with carriage
 * returns stripped out, and supplies a fixed list of syntax help entries. The help list is built
 * once, under a lock, on the first getHelp call, and is published through a volatile flag. Callers
 * get the shared instance from getInstance, which creates it on first use.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class WebrWiki implements WikiProcessor {
  /**
   * Filled once by getHelp and returned as is on each later call.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Set only after every entry is added, so a reader that sees true also sees the whole list.
   */
  private static volatile boolean HELP_READY;
  private static WebrWiki INSTANCE;

  private WebrWiki() {
  }

  // removes all carriage return characters
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }
    // First pass counts the characters to keep, so the array below is sized exactly.
    int s = 0;
    {
      int i = 0;
      while (i < arg.length()) {
        s += (arg.charAt(i) == ((char) 0x0d) ? 0 : 1);
        i++;
      }
    }
    char[] ar = new char[s];
    s = 0;
    {
      int i = 0;
      while (i < arg.length()) {
        if (arg.charAt(i) != ((char) 0x0d)) {
          ar[s++] = arg.charAt(i);
        }
        i++;
      }
    }
    // Example: "a\r\nb" counts 3 kept characters and yields "a\nb"; a string of only carriage
    // returns yields "".
    return new String(ar);
  }

  public IWikiProcessor createProcessor(String s) {
    WebrWikiMarkup result = WebrWikiMarkup.create(clean(s));
    // Only the markup processor gets wrap-with-div set; the remove-markup processor below is
    // returned as created.
    result.setWrapWithDiv(true);
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    WebrWikiRemoveMarkup result = WebrWikiRemoveMarkup.create(clean(s));
    return result;
  }

  public List<WikiBlockHelp> getHelp() {
    // First check without the lock; once the flag is true, callers skip synchronization.
    if (!(HELP_READY)) {
      synchronized (WebrWiki.class) {
        // The second check inside the lock keeps two threads that passed the first check from
        // building the list twice.
        if (!(HELP_READY)) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Reply quotation", concat(">Text to", ">reply on", "Your reply"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Quotation", concat("{quote}", "Text", "{quote}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Monospace text", concat("{monospace}test{monospace}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Monospace text with bracket", concat("{{text}}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Text without wiki formatting", concat("{noformat}*link* [http://www.ya.ru]{noformat}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Collapsible block", concat("{cut Head of block} Internal block{cut}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("You can color your text (use keyword or #RRGGBB)", concat("{color:green}green{color} and {color:#E6E6FA}another color{color}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Code markup with parameters", concat("{code:lang=scala|title=Code}", "object HelloWorld {", "  def main(args: Array[String]) {", "    println(\"Hello, world!\")", "  }", "}{code}"), true));
          // This is the only entry that passes false for toEscape; all the others pass true.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Code highlighter<br/><br/><div style=\"font-size: x-small;\">By default, code highlighter supports C, C++, C#, Java, JavaScript, Perl, Python, Ruby and SH languages. To enable highlighting for additional languages, use <em>'lang=&lt;langname&gt;'</em> parameter for the <em>code</em> tag. Supported additional languages: apollo (AGC/AEA Assembly Language), css, hs (Haskell), lisp, lua, ml, scala, sql, vb, vhdl, wiki, yaml.</div>", concat(("{code lang=hs}"), "-- Point-free style", "fib :: Integer -> Integer", "fib = (fibs !!)", "       where fibs = 0 : scanl (+) 1 fibs", " ", "-- Explicit", "fib :: Integer -> Integer", "fib n = fibs !! n", "        where fibs = 0 : scanl (+) 1 fibs", "{code}"), false));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Tables", concat("||a||b||", "|a|b|"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Exception", concat(WikiUtil.getSampleStackTrace()), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Lists", concat("* first", "* second", "* third", "# first", "# second", "# third", "* first", "*# second", "*# third"), true));
          // Both "External link with alias" entries have the same title but show the two bracket
          // forms, space-separated and pipe-separated.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link with alias", concat(("[" + "http://acme.example" + " " + "Acme Widgets" + "]")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link with alias", concat(("[" + "Acme Widgets" + "|" + "http://acme.example" + "]")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link", concat((("http://acme.example")), (("[http://acme.example]"))), true));
          // A single argument to concat comes back unchanged, so these header samples keep their
          // trailing "\r\n".
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 4 header", concat(("====Level 4 header====\r\n")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 3 header", concat(("===Level 3 header===\r\n")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 2 header", concat(("==Level 2 header==\r\n")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 1 header", concat(("=Level 1 header=\r\n")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold & italic", concat(("'''''Bold & italic'''''")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat(("'''Bold'''")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Italic", concat(("''Italic''")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Strike", concat(("--deleted--")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Line break", concat(("first line"), ("-----"), ("second line")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Adds text on mouseover", concat(("~~Text|Text on mouseover~~")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Underline", concat(("+Underline+")), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat(("*Bold*")), true));
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  /**
   * Creates the instance on the first call and returns the same one afterwards.
   */
  public static WebrWiki getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new WebrWiki();
    }
    return INSTANCE;
  }

  // joins the given lines with '\n'
  private static String concat(String... strings) {
    // Example: concat("a", "b", "c") gives "a\nb\nc", with no trailing separator; with no
    // arguments it gives "".
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < strings.length) {
      sb.append(strings[i]);
      if (i < strings.length - 1) {
        sb.append('\n');
      }
      i++;
    }
    return sb.toString();
  }
}
