/*
 * Writes wiki markup into a builder context in two stages. render cuts out block macros up to
 * their closing tags. renderLines sorts the text between macros line by line into headers, rules,
 * tables, lists, reply quotes, stack traces or plain lines, and plain lines go through inline for
 * styles, links and colors. Quote bodies and reply quotes pass through render or renderLines
 * again, so blocks nest, and inline recurses into styled content in the same way. The plain flag,
 * fixed per instance, turns off every tag write, and closing blocks become line ends instead.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

/**
 * Renders the wiki markup listed in WebrWiki's help: block macros ({code}, {noformat}, {quote},
 * {cut}), headers, rules, tables, lists, reply quotes, stack traces, and the inline styles, links
 * and colors. In plain mode the markup is dropped and only the (escaped) text is written.
 */
final class WikiTextRenderer {
  /**
   * Parameters follow a colon or whitespace, as in {code:java} or {code lang=java|title=T}; the
   * closing tag is always the bare name.
   */
  private static final Pattern MACRO = Pattern.compile("\\{(code|noformat|quote|cut)([:\\s][^}\\n]*)?\\}");
  /**
   * The closing run of equals signs must repeat the opening one, so "== Title ==" is a level-2
   * header with the text "Title".
   */
  private static final Pattern HEADER = Pattern.compile("^\\s*(={1,4})(.+?)\\1\\s*$");
  private static final Pattern RULE = Pattern.compile("^\\s*-{4,}\\s*$");
  private static final Pattern LIST_ITEM = Pattern.compile("^([*#]+)\\s+(.*)$");
  /**
   * A head line needs a dotted class name ending in Exception, Error or Throwable, for example
   * "java.lang.IllegalStateException: boom".
   */
  private static final Pattern EXCEPTION_HEAD = Pattern.compile("^\\s*(Caused by:\\s*)?([a-zA-Z_$][\\w$]*\\.)+[A-Za-z_$][\\w$]*(Exception|Error|Throwable)\\b.*$");
  /**
   * Frame lines are indented "at ..." or "... N more" lines; "Caused by:" lines also continue the
   * trace.
   */
  private static final Pattern EXCEPTION_LINE = Pattern.compile("^\\s+(at\\s+\\S.*|\\.\\.\\.\\s*\\d+\\s+more\\s*)$|^\\s*Caused by:.*$");
  /**
   * A scheme followed by :// and no spaces, angle brackets, quotes, brackets or bars. The
   * lookahead refuses the javascript, vbscript and data schemes in any letter case.
   */
  private static final String URL = "(?!(?i:javascript|vbscript|data):)[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s<>\"\\[\\]|]+";
  /**
   * Order is priority: inline takes the earliest match, and on a tie the lower index. So five
   * quotes beat three, three beat two, and a bracketed link beats the bare URL inside it.
   */
  private static final Pattern[] INLINE = new Pattern[]{
    Pattern.compile("\\{monospace\\}(.+?)\\{monospace\\}"),
    Pattern.compile("\\{\\{(.+?)\\}\\}"),
    Pattern.compile("\\{color:([#\\w]+)\\}(.*?)\\{color\\}"),
    Pattern.compile("'''''(.+?)'''''"),
    Pattern.compile("'''(.+?)'''"),
    Pattern.compile("''(.+?)''"),
    Pattern.compile("~~(.+?)\\|(.+?)~~"),
    Pattern.compile("\\[(" + URL + ")(?:\\s+([^\\]]+))?\\]"),
    Pattern.compile("\\[([^\\]|]+)\\|(" + URL + ")\\]"),
    Pattern.compile("(?<![\\w/])((?:https?|ftp)://[^\\s<>\"\\[\\]]*[^\\s<>\"\\[\\].,;:!?)'])"),
    Pattern.compile("(?<![\\w-])--(?=\\S)(.+?)(?<=\\S)--(?![\\w-])"),
    Pattern.compile("(?<![\\w+])\\+(?=\\S)(.+?)(?<=\\S)\\+(?![\\w+])"),
    Pattern.compile("(?<![\\w*])\\*(?=\\S)(.+?)(?<=\\S)\\*(?![\\w*])")
  };
  /**
   * The empty entry means a {code} without a language is highlighted as Java-like source.
   */
  private static final String[] CODE_HIGHLIGHTED = {"", "java", "c", "cpp", "c++", "c#", "cs", "csharp", "javascript", "js", "scala", "groovy", "kotlin"};

  private final TBaseBuilderContext out;
  private final boolean plain;
  private final IWikiProcessor processor;

  /**
   * processor is the one being run: {cut} bodies are rendered by its clones.
   */
  WikiTextRenderer(TBaseBuilderContext out, boolean plain, IWikiProcessor processor) {
    this.out = out;
    this.plain = plain;
    this.processor = processor;
  }

  void render(String text) {
    int pos = 0;
    int from = 0;
    Matcher m = MACRO.matcher(text);
    while (from < text.length() && m.find(from)) {
      String name = m.group(1);
      String closeTag = "{" + name + "}";
      // The body ends at the first bare closing tag after the opener, so a body can't contain its
      // own closing tag. With no closing tag, the search moves past the opener, and the opener is
      // later rendered as ordinary text.
      int close = text.indexOf(closeTag, m.end());
      if (close < 0) {
        from = m.end();
        continue;
      }
      String before = text.substring(pos, m.start());
      // Only in HTML mode, and only for code and quote, are the newlines around the macro
      // swallowed; noformat and cut keep them.
      boolean block = !plain && (name.equals("code") || name.equals("quote"));
      // a block starts on its own line: the line ends around it are not breaks
      renderLines(block && before.endsWith("\n") ? before.substring(0, before.length() - 1) : before);
      // Parameters lose the colon or space that introduced them, so "{code: java}" gives "java".
      renderMacro(name, m.group(2) == null ? "" : m.group(2).substring(1).trim(), trimNewLines(text.substring(m.end(), close)));
      pos = close + closeTag.length();
      // For example, "x\n{code}y{code}\nz" writes x, the code block and then z, with no break on
      // either side.
      if (block && pos < text.length() && text.charAt(pos) == '\n') {
        pos++;
      }
      from = pos;
    }
    renderLines(text.substring(Math.min(pos, text.length())));
  }

  /**
   * Removes at most one newline at each end, so a body of "\nx\n\n" becomes "x\n".
   */
  private static String trimNewLines(String s) {
    int b = 0;
    int e = s.length();
    if (b < e && s.charAt(b) == '\n') {
      b++;
    }
    if (e > b && s.charAt(e - 1) == '\n') {
      e--;
    }
    return s.substring(b, e);
  }

  private void renderMacro(String name, String params, String body) {
    if (name.equals("code")) {
      if (plain) {
        escaped(body);
        return;
      }
      String lang = param(params, "lang");
      String title = param(params, "title");
      out.append("<div class=\"wiki code\">");
      if (title != null) {
        out.append("<div class=\"wiki code-title\">");
        escaped(title);
        out.append("</div>");
      }
      out.append("<pre>");
      if (isHighlighted(lang)) {
        // Highlighting writes into the same context as this renderer.
        JavaHighlighterProcessorMarkup.create(body).processSafe(out);
      } else {
        escaped(body);
      }
      out.append("</pre></div>");
    } else if (name.equals("noformat")) {
      // A single-line noformat stays inline in a span; a multi-line one becomes a pre block.
      if (plain || body.indexOf('\n') < 0) {
        if (!plain) {
          out.append("<span class=\"wiki noformat\">");
        }
        escaped(body);
        if (!plain) {
          out.append("</span>");
        }
      } else {
        out.append("<pre class=\"wiki noformat\">");
        escaped(body);
        out.append("</pre>");
      }
    } else if (name.equals("quote")) {
      if (!plain) {
        out.append("<blockquote class=\"wiki quote\">");
      }
      // The body goes through render, so macros and line markup work inside a quote.
      render(body);
      if (!plain) {
        out.append("</blockquote>");
      }
    } else {
      if (plain) {
        // In plain mode the cut's parameters and its rendered body are written as text.
        escaped(params);
        out.append(" ");
        render(body);
      } else {
        // The parameters are escaped here before being passed on; the body is passed unrendered.
        new WikiUtil(out).appendCutMarkup(BaseHtmlStringUtil.html(params), body, processor);
      }
    }
  }

  /**
   * Reads "key=value" out of "key=value|other=..." (also split by spaces before a key, so a value may hold
   * spaces); a bare first word is the language.
   */
  private static String param(String params, String key) {
    // Splits at bars, and at whitespace that comes just before a key=, so values may contain
    // spaces. For example, "java title=My code" gives ["java", "title=My code"]: lang "java" and
    // title "My code".
    for (String part : params.split("\\s*\\|[|\\s]*|\\s+(?=[^\\s=|]+=)")) {
      int eq = part.indexOf('=');
      if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key)) {
        return part.substring(eq + 1).trim();
      }
      // Parts are tried in order, so for lang a bare word earlier in the list wins over a later
      // lang=. Empty parameters give null.
      if (eq < 0 && key.equals("lang") && part.length() > 0) {
        return part;
      }
    }
    return null;
  }

  private static boolean isHighlighted(String lang) {
    // Null counts as the empty entry, and the test ignores case, so "Java" is highlighted.
    String l = lang == null ? "" : lang.toLowerCase();
    for (String h : CODE_HIGHLIGHTED) {
      if (h.equals(l)) {
        return true;
      }
    }
    return false;
  }

  private void renderLines(String segment) {
    if (segment.length() == 0) {
      return;
    }
    // The -1 limit keeps a trailing empty line. The tests below run in order, and the first one
    // that fits decides what the line is.
    String[] lines = segment.split("\n", -1);
    boolean previousText = false;
    int i = 0;
    while (i < lines.length) {
      String line = lines[i];
      Matcher header = HEADER.matcher(line);
      if (header.matches()) {
        int level = header.group(1).length();
        block("<h" + level + ">");
        inline(header.group(2).trim());
        block("</h" + level + ">");
        previousText = false;
        i++;
      } else if (RULE.matcher(line).matches()) {
        block("<hr/>");
        previousText = false;
        i++;
      } else if (line.startsWith("|")) {
        int end = i;
        while (end < lines.length && lines[end].startsWith("|")) {
          end++;
        }
        table(lines, i, end);
        previousText = false;
        i = end;
      } else if (LIST_ITEM.matcher(line).matches()) {
        int end = i;
        while (end < lines.length && LIST_ITEM.matcher(lines[end]).matches()) {
          end++;
        }
        list(lines, i, end);
        previousText = false;
        i = end;
      } else if (line.startsWith(">")) {
        StringBuilder quoted = new StringBuilder();
        int end = i;
        while (end < lines.length && lines[end].startsWith(">")) {
          if (end > i) {
            quoted.append('\n');
          }
          quoted.append(lines[end].substring(1));
          end++;
        }
        block("<blockquote class=\"wiki reply\">");
        renderLines(quoted.toString());
        block("</blockquote>");
        previousText = false;
        i = end;
      } else if (EXCEPTION_HEAD.matcher(line).matches() && i + 1 < lines.length && EXCEPTION_LINE.matcher(lines[i + 1]).matches()) {
        int end = i + 1;
        while (end < lines.length && EXCEPTION_LINE.matcher(lines[end]).matches()) {
          end++;
        }
        block("<pre class=\"wiki exception\">");
        for (int k = i; k < end; k++) {
          escaped(lines[k]);
          // In HTML mode the last line is ended by </pre> instead; in plain mode every line ends
          // with a newline.
          if (k < end - 1 || plain) {
            out.append("\n");
          }
        }
        block("</pre>");
        previousText = false;
        i = end;
      } else {
        // Breaks go only between consecutive text lines, so none follows a block. An empty line is
        // a text line that writes nothing, so "a\n\nb" gives a, break, break, b.
        if (previousText) {
          out.append(plain ? "\n" : WikiUtil.newLine());
        }
        inline(line);
        previousText = true;
        i++;
      }
    }
  }

  /**
   * Block markup: dropped in plain mode, where a line break keeps the blocks apart.
   */
  private void block(String html) {
    // An opening tag writes nothing in plain mode and a closing tag writes a newline. So a header
    // gives its text and a newline, while a rule, which has no closing tag, writes nothing.
    if (plain) {
      if (!html.startsWith("</")) {
        return;
      }
      out.append("\n");
    } else {
      out.append(html);
    }
  }

  private void table(String[] lines, int from, int to) {
    block("<table class=\"wiki table\">");
    for (int r = from; r < to; r++) {
      String row = lines[r].trim();
      // Each row chooses header or data cells on its own, by a leading "||".
      boolean head = row.startsWith("||");
      String separator = head ? "\\|\\|" : "\\|";
      String cellTag = head ? "th" : "td";
      if (!plain) {
        out.append("<tr>");
      }
      // For example, "| a | b |" gives the cells a and b, and a row of a single "|" gives none.
      String[] cells = row.split(separator, -1);
      // cells[0] is before the first bar; a trailing bar leaves an empty last cell
      int last = cells.length - 1;
      if (last > 0 && cells[last].trim().length() == 0) {
        last--;
      }
      for (int c = 1; c <= last; c++) {
        if (!plain) {
          out.append("<" + cellTag + ">");
        } else if (c > 1) {
          out.append(" ");
        }
        inline(cells[c].trim());
        if (!plain) {
          out.append("</" + cellTag + ">");
        }
      }
      if (plain) {
        out.append("\n");
      } else {
        out.append("</tr>");
      }
    }
    if (!plain) {
      out.append("</table>");
    }
  }

  private void list(String[] lines, int from, int to) {
    // One ul or ol per open nesting depth, the innermost last.
    List<String> open = new ArrayList<String>();
    for (int i = from; i < to; i++) {
      Matcher m = LIST_ITEM.matcher(lines[i]);
      // matches() has to run before group() can be read.
      m.matches();
      String marks = m.group(1);
      int common = 0;
      // The depth shared with the previous item is the prefix of marks that still agree with the
      // open tags. For example, "* a\n** b\n* c" writes <ul><li>a<ul><li>b. On "* c" it closes
      // "</li></ul>", then "</li>" before <li>c, and at the end it writes "</li></ul>".
      while (common < open.size() && common < marks.length() && open.get(common).equals(listTag(marks.charAt(common)))) {
        common++;
      }
      while (open.size() > common) {
        if (!plain) {
          out.append("</li></" + open.remove(open.size() - 1) + ">");
        } else {
          open.remove(open.size() - 1);
        }
      }
      // At the same depth, the previous sibling's li is closed before the new one.
      if (open.size() == marks.length() && !plain) {
        out.append("</li>");
      }
      while (open.size() < marks.length()) {
        String tag = listTag(marks.charAt(open.size()));
        open.add(tag);
        if (!plain) {
          out.append("<" + tag + " class=\"wiki list\">");
        }
      }
      if (!plain) {
        out.append("<li>");
      }
      inline(m.group(2));
      if (plain) {
        out.append("\n");
      }
    }
    // Closes the open levels that remain after the last item.
    while (!open.isEmpty()) {
      String tag = open.remove(open.size() - 1);
      if (!plain) {
        out.append("</li></" + tag + ">");
      }
    }
  }

  private static String listTag(char mark) {
    return mark == '#' ? "ol" : "ul";
  }

  private void inline(String text) {
    int pos = 0;
    while (pos < text.length()) {
      Matcher best = null;
      int bestIndex = -1;
      // Every pattern is searched from pos; the earliest start wins, and the strict < gives ties
      // to the lower index.
      for (int k = 0; k < INLINE.length; k++) {
        Matcher m = INLINE[k].matcher(text);
        if (m.find(pos) && (best == null || m.start() < best.start())) {
          best = m;
          bestIndex = k;
        }
      }
      if (best == null) {
        break;
      }
      escaped(text.substring(pos, best.start()));
      inlineToken(bestIndex, best);
      // Every pattern matches at least one character, so pos always advances.
      pos = best.end();
    }
    escaped(text.substring(Math.min(pos, text.length())));
  }

  private void inlineToken(int kind, Matcher m) {
    switch (kind) {
      // Monospace content is escaped but not parsed further.
      case 0:
      case 1:
        markup("<code class=\"wiki monospace\">");
        escaped(m.group(1));
        markup("</code>");
        break;
      case 2:
        if (!plain) {
          // In plain mode only the color body is written.
          out.append("<font color=\"" + BaseHtmlStringUtil.html(m.group(1)) + "\">");
        }
        inline(m.group(2));
        markup("</font>");
        break;
      case 3:
        styled("<strong><em>", m.group(1), "</em></strong>");
        break;
      case 4:
        styled("<strong>", m.group(1), "</strong>");
        break;
      case 5:
        styled("<em>", m.group(1), "</em>");
        break;
      // "~~text|tip~~" gives text inside a span whose title is "tip".
      case 6:
        if (!plain) {
          out.append("<span title=\"" + BaseHtmlStringUtil.html(m.group(2).trim()) + "\">");
        }
        inline(m.group(1));
        markup("</span>");
        break;
      case 7:
        link(m.group(1), m.group(2) == null ? m.group(1) : m.group(2).trim());
        break;
      case 8:
        link(m.group(2), m.group(1).trim());
        break;
      case 9:
        link(m.group(1), m.group(1));
        break;
      // Strike, underline and the default bold need non-space just inside the marks and no word
      // character or repeated mark just outside, so "a*b*c" and "x--y" stay plain text.
      case 10:
        styled("<del>", m.group(1), "</del>");
        break;
      case 11:
        styled("<u>", m.group(1), "</u>");
        break;
      default:
        styled("<strong>", m.group(1), "</strong>");
        break;
    }
  }

  private void styled(String open, String content, String close) {
    markup(open);
    inline(content);
    markup(close);
  }

  /**
   * Unlike block, this writes nothing at all in plain mode, not even a newline.
   */
  private void markup(String html) {
    if (!plain) {
      out.append(html);
    }
  }

  /**
   * In plain mode only the escaped alias is written; otherwise the URL is escaped into the href
   * attribute.
   */
  private void link(String url, String alias) {
    if (plain) {
      escaped(alias);
      return;
    }
    out.append("<a href=\"" + BaseHtmlStringUtil.html(url) + "\" rel=\"nofollow\" target=\"_blank\">");
    escaped(alias);
    out.append("</a>");
  }

  private void escaped(String s) {
    out.append(BaseHtmlStringUtil.html(s));
  }

  /**
   * Runs the renderer as a processor's whole scan.
   */
  static void run(StringScanner scanner, boolean plain) throws IOException {
    // Uses the scanner's current builder context and whole input, so it has to be called while the
    // scanner's process call is running.
    new WikiTextRenderer(scanner.builderContext, plain, scanner).render(scanner.input);
  }
}
