/*
 * Wiki processor factory for a reduced markup set, built the same way as the main processor. It
 * strips every carriage return from input and hands the result to its own rendering or
 * markup-stripping processor. getHelp lazily builds a shorter static list of samples: the issue
 * and attachment links, picture, colour, headers and inline text styles. It leaves out block
 * constructs such as quotes, code, tables, lists and external links. The issue-id and logo samples
 * are read from live data once, on the first call, and then reused for every later call.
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkProcessor implements WikiProcessor {
  /**
   * Filled once inside getHelp and shared by all callers afterwards.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Volatile, so seeing true guarantees the writes that filled the list are visible too.
   */
  private static volatile boolean HELP_READY = false;
  private static IssueLinkProcessor INSTANCE;
  private IssueLinkProcessor() {
  }

  /**
   * Drops every '\r' and keeps all other characters in order, e.g. "x\r\ny" becomes "x\ny". Null
   * gives null. The first loop counts the survivors so the array is sized exactly.
   */
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }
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
   * The rendering result is set to wrap its output in a div; the remove-markup path below is not.
   */
  public IWikiProcessor createProcessor(String s) {
    IssueLinkProcessorMarkup result = IssueLinkProcessorMarkup.create(clean(s));
    result.setWrapWithDiv(true);
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    return IssueLinkProcessorRemoveMarkup.create(clean(s));
  }

  public List<WikiBlockHelp> getHelp() {
    if (!HELP_READY) {
      // Checked again under the class lock, so only one thread fills the list even when several
      // saw false.
      synchronized (IssueLinkProcessor.class) {
        if (!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          // The id of the first issue the current user may see after applyPermissions, found by
          // running the same query twice.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Link to issue", concat(((IssueImpl)DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())), "Issue")).getId(QueryOperations.getFirst(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())))), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Link to issue attachment", concat("[file:attachment.png]"), true));
          // Shows the logo file name between '!' marks, e.g. "/img/logo.png" gives "!logo.png!".
          // If there is no '/', index -1 + 1 = 0 keeps the whole URL.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Draw picture", concat("!" + ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity)ServiceLocator.getBean("applicationMetaData"))).substring(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity)ServiceLocator.getBean("applicationMetaData"))).lastIndexOf('/') + 1) + "!"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("You can color your text (use keyword or #RRGGBB)", concat("{color:green}green{color} and {color:#E6E6FA}another color{color}"), true));
          // The literal "\r\n" stays in the sample, because help text is not passed through clean.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 4 header", concat("====Level 4 header====\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 3 header", concat("===Level 3 header===\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 2 header", concat("==Level 2 header==\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 1 header", concat("=Level 1 header=\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold & italic", concat("\'\'\'\'\'Bold & italic\'\'\'\'\'"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat("\'\'\'Bold\'\'\'"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Italic", concat("\'\'Italic\'\'"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Strike", concat("--deleted--"), true));
          // Three arguments give three sample lines, joined by '\n'.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Line break", concat("first line", "-----", "second line"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Adds text on mouseover", concat("~~Text|Text on mouseover~~"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Underline", concat("+Underline+"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat("*Bold*"), true));
          // Published last, so no reader gets a partly filled list.
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  /**
   * Lazily creates the instance and returns the cached one once it exists.
   */
  public static IssueLinkProcessor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new IssueLinkProcessor();
    }
    return INSTANCE;
  }

  /**
   * Puts '\n' only between arguments, never after the last, e.g. ("a", "b") gives "a\nb".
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
