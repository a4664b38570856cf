/*
 * Wiki processor factory for the main text markup. Input text loses every carriage return in clean
 * before it is handed to either the rendering processor or the markup-stripping processor. getHelp
 * builds a static list of caption and sample-markup pairs on its first call and returns that same
 * list afterwards. Building it uses a class-level lock guarded by a volatile flag. Two samples are
 * taken from live data: the id of an issue the current user can see, and the application logo file
 * name. Both are fixed by whoever triggers the first build.
 */
package jetbrains.charisma.wiki;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiBlockHelp;
import jetbrains.mps.webr.wiki.processor.runtime.WikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CharismaWikiProcessor implements WikiProcessor {
  /**
   * Shared by every caller; filled once inside getHelp and returned as is after that.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Volatile, so a thread that reads true also sees the fully filled list, because that list was
   * written before the flag.
   */
  private static volatile boolean HELP_READY = false;
  private static CharismaWikiProcessor INSTANCE;
  private CharismaWikiProcessor() {
  }

  /**
   * Removes every '\r' and keeps all other characters in order, e.g. "a\r\nb" becomes "a\nb". Null
   * passes through as null, and a string of only carriage returns becomes "".
   */
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }
    // The first pass counts the characters to keep, so the array in the second pass is sized
    // exactly.
    int s = 0;
    for (int i = 0; i < arg.length(); i++) {
      s += arg.charAt(i) == '\r' ? 0 : 1;
    }
    char[] ar = new char[s];
    s = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) != '\r') {
        ar[s++] = arg.charAt(i);
      }
    }
    return new String(ar);
  }

  /**
   * The rendering result is set to wrap its output in a div; the remove-markup processor below
   * gets no such setting.
   */
  public IWikiProcessor createProcessor(String s) {
    CharismaWikiProcessorMarkup result = CharismaWikiProcessorMarkup.create(clean(s));
    result.setWrapWithDiv(true);
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    return CharismaWikiProcessorRemoveMarkup.create(clean(s));
  }

  public List<WikiBlockHelp> getHelp() {
    // Double-checked: the unlocked read skips the lock once the list exists, and the second check
    // inside the lock stops two threads that both saw false from filling it twice.
    if (!HELP_READY) {
      synchronized (CharismaWikiProcessor.class) {
        if (!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          // Each entry pairs a caption with sample markup. Passing concat several arguments turns
          // them into separate sample lines.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Reply quotation", concat(">Text to\n>reply on\nYour reply"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Quotation", concat("{quote}\nText\n{quote}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Monospace text", concat("{monospace}test{monospace}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Monospace text with bracket", concat("{{text}}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Text without wiki formatting", concat("{noformat}*link* [http://www.ya.ru]{noformat}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Collapsible block", concat("{cut Head of block} Internal block{cut}"), true));
          ListSequence.fromList(HELP)
              .addElement(new WikiBlockHelp("Code markup with parameters", concat("{code:lang=scala|title=Code}object HelloWorld {\n" + "  def main(args: Array[String]) {\n" + "    println(\"Hello, world!\")\n" + "  }\n" + "}{code}"), true));
          // Only this entry passes false as the third argument, and its caption contains HTML of
          // its own.
          ListSequence.fromList(HELP)
              .addElement(new WikiBlockHelp("Code highlighter<br/><br/><div style=\"font-size: x-small;\">By default, code highlighter supports C, C++, C#, Java, JavaScript, Perl, Python, Ruby and SH languages. To enable highlighting for additional languages, use <em>\'lang=&lt;langname&gt;\'</em> parameter for the <em>code</em> tag. Supported additional languages: apollo (AGC/AEA Assembly Language), css, hs (Haskell), lisp, lua, ml, scala, sql, vb, vhdl, wiki, yaml.</div>",
                  concat("{code lang=hs}\n" + "-- Point-free style\n" + "fib :: Integer -> Integer\n" + "fib = (fibs !!)\n" + "       where fibs = 0 : scanl (+) 1 fibs\n" + " \n" + "-- Explicit\n" + "fib :: Integer -> Integer\n" + "fib n = fibs !! n\n" + "        where fibs = 0 : scanl (+) 1 fibs\n" + "{code}"), false));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("You can color your text (use keyword or #RRGGBB)", concat("{color:green}green{color} and {color:#E6E6FA}another color{color}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Tables", concat("||a||b||\n|a|b|"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Exception", concat(WikiUtil.getSampleStackTrace()), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Lists", concat("* first", "* second", "* third", "# first", "# second", "# third", "* first", "*# second", "*# third"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link with alias", concat("[http://vendor.example Vendor, Inc.]"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link with alias", concat("[Vendor, Inc.|http://vendor.example]"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link", concat("http://vendor.example", "[http://vendor.example]"), true));
          // These header samples keep their literal "\r\n", because help text does not pass
          // through clean.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 4 header", concat("====Level 4 header====\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 3 header", concat("===Level 3 header===\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 2 header", concat("==Level 2 header==\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 1 header", concat("=Level 1 header=\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold & italic", concat("\'\'\'\'\'Bold & italic\'\'\'\'\'"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat("\'\'\'Bold\'\'\'"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Italic", concat("\'\'Italic\'\'"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Strike", concat("--deleted--"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Line break", concat("first line", "-----", "second line"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Adds text on mouseover", concat("~~Text|Text on mouseover~~"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Underline", concat("+Underline+"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat("*Bold*"), true));
          // Sample issue link: the id of the first issue left after applyPermissions filters all
          // issues for the current user. The same query is run twice, once to get the persistent
          // class and once for getId.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Link to issue", concat(((IssueImpl)DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())), "Issue")).getId(QueryOperations.getFirst(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())))), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Link to issue attachment", concat("[file:attachment.png]"), true));
          // Picture sample: the logo URL after its last '/', wrapped in '!'. For example
          // "/img/logo.png" gives "!logo.png!"; with no '/' at all, lastIndexOf gives -1, so the
          // whole URL is used.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Draw picture", concat("!" + ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity)ServiceLocator.getBean("applicationMetaData"))).substring(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity)ServiceLocator.getBean("applicationMetaData"))).lastIndexOf('/') + 1) + "!"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Link to query", concat("[query:for: me #unresolved]"), true));
          // Set only after every entry is added, so readers never see a partly built list.
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  /**
   * Creates the instance on the first call and returns the cached one once it exists.
   */
  public static CharismaWikiProcessor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new CharismaWikiProcessor();
    }
    return INSTANCE;
  }

  /**
   * Joins the arguments with '\n' between them and adds no trailing newline. For example ("a",
   * "b", "c") gives "a\nb\nc", a single argument comes back unchanged, and no arguments give "".
   */
  private static String concat(String... strings) {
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
