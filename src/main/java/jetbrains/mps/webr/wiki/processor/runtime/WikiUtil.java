/*
 * Holds static wiki help text and samples, plus two output helpers. An instance wraps one builder
 * context. appendCutMarkup writes a collapsible section into it: a clickable title, an ellipsis,
 * and a hidden part that holds the processed text. newLine picks a line break depending on the
 * user's browser.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;

public class WikiUtil {
  /**
   * Three lines joined by "\n"; getSampleStackTrace returns it unchanged.
   */
  private static final String SAMPLE_STACKTRACE = "java.lang.NullPointerException\n" +
          "\tat com.SomeClass.someMethod(SomeClass.java:20)\n" +
          "\tat com.SomeClass.someMethod2(SomeClass.java:10)";
  /**
   * Three fragments used in order: before the title, between the title and the hidden body, and
   * after the body, which closes the hidden span.
   */
  private static String[] cutMarkup = new String[]{
    "<span class=\"wiki-plus\" onclick=\"WikiUtil.wikiCollapse(this)\"></span><span class=\"wiki-cut-title\">", "</span><span class=\"wiki-hellip\">&hellip;</span><span class=\"wiki-hidden\">", "</span>"
  };
  /**
   * HTML markup, not wiki markup: it carries br, div and em tags and escaped angle brackets.
   */
  public static final String codeHelpText1 = "Code highlighter<br/><br/><div style=\"font-size: x-small;\">By default, code highlighter supports C, C++, C#, " +
          "Java, JavaScript, Perl, Python, Ruby and SH languages. To enable highlighting for additional languages, " +
          "use <em>'lang=&lt;langname&gt;'</em> parameter for the <em>code</em> tag. Supported additional " +
          "languages: apollo (AGC/AEA Assembly Language), css, hs (Haskell), lisp, lua, ml, scala, sql, " +
          "vb, vhdl, wiki, yaml.</div>";
  public static final String codeHelpSample1 = "{code lang=hs}\n" +
          "-- Point-free style\n" +
          "fib :: Integer -> Integer\n" +
          "fib = (fibs !!)\n" +
          "       where fibs = 0 : scanl (+) 1 fibs\n" +
          " \n" +
          "-- Explicit\n" +
          "fib :: Integer -> Integer\n" +
          "fib n = fibs !! n\n" +
          "        where fibs = 0 : scanl (+) 1 fibs\n" +
          "{code}";
  /**
   * Uses the colon and pipe form for parameters (lang and title), while the sample above passes
   * lang after a space.
   */
  public static final String codeHelpSample2 = "{code:lang=scala|title=Code}object HelloWorld {\n" +
          "  def main(args: Array[String]) {\n" +
          "    println(\"Hello, world!\")\n" +
          "  }\n" +
          "}{code}";
  private TBaseBuilderContext builderContext;

  public WikiUtil(TBaseBuilderContext builderContext) {
    this.builderContext = builderContext;
  }

  /**
   * cutTitle is appended without HTML escaping; the body is processed by a clone of the given
   * processor made from text.
   */
  public void appendCutMarkup(String cutTitle, String text, IWikiProcessor processor) {
    TBaseBuilderContext context = builderContext;
    context.append(WikiUtil.cutMarkup[0]);
    context.append(cutTitle);
    context.append(WikiUtil.cutMarkup[1]);
    // The cloned processor runs against the same builder context, so its output falls between the
    // second and third fragments.
    processor.clone(text).processSafe(builderContext);
    context.append(WikiUtil.cutMarkup[2]);
  }

  public static String getSampleStackTrace() {
    return WikiUtil.SAMPLE_STACKTRACE;
  }

  public static String newLine() {
    // Internet Explorer gets "\r\n" and every other browser gets a br tag.
    return UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER ? "\r\n" : "<br/>";
  }
}
