/*
 * Splits the input into tokens in one left-to-right pass, choosing the kind by the first
 * character: comment, quoted literal, number, identifier or a run of other characters. Each token
 * is written escaped, wrapped in a span of its kind when it has one. Every branch sets end past
 * pos, so the loop always advances and all of the input is written. Keywords are matched
 * case-sensitively.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Highlights Java-like source (also C, C++, C#, JavaScript, Scala): keywords, literals and
 * comments are put in spans with the classes wiki-keyword, wiki-string, wiki-number and
 * wiki-comment; everything is escaped and line ends are kept, for use inside a pre element.
 */
public class JavaHighlighterProcessorMarkup extends StringScanner {
  private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
    "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue",
    "def", "default", "delete", "do", "double", "else", "enum", "extends", "false", "final", "finally", "float",
    "for", "function", "goto", "if", "implements", "import", "in", "instanceof", "int", "interface", "let", "long",
    "namespace", "native", "new", "null", "object", "override", "package", "private", "protected", "public",
    "return", "short", "static", "struct", "super", "switch", "synchronized", "this", "throw", "throws",
    "trait", "transient", "true", "try", "typeof", "using", "val", "var", "void", "volatile", "while", "with"));

  protected JavaHighlighterProcessorMarkup(String text) {
    super(text);
  }

  public static JavaHighlighterProcessorMarkup create(String text) {
    return new JavaHighlighterProcessorMarkup(text);
  }

  @Override
  public IWikiProcessor clone(String text) {
    return create(text);
  }

  protected boolean isRemoveMarkup() {
    return false;
  }

  @Override
  public Void yylex() throws IOException {
    int n = input.length();
    int pos = 0;
    while (pos < n) {
      char c = input.charAt(pos);
      int end;
      String kind = null;
      // A line comment stops before the newline, which then starts an other-run.
      if (c == '/' && pos + 1 < n && input.charAt(pos + 1) == '/') {
        end = input.indexOf('\n', pos);
        end = end < 0 ? n : end;
        kind = "wiki-comment";
      } else if (c == '/' && pos + 1 < n && input.charAt(pos + 1) == '*') {
        end = input.indexOf("*/", pos + 2);
        // An unclosed block comment runs to the end of the text.
        end = end < 0 ? n : end + 2;
        kind = "wiki-comment";
      } else if (c == '"' || c == '\'') {
        end = pos + 1;
        while (end < n && input.charAt(end) != c && input.charAt(end) != '\n') {
          // A backslash skips the next character, so "a\"b" is one literal. The scan also stops at
          // a line end, and an unclosed literal then includes that newline.
          end += input.charAt(end) == '\\' && end + 1 < n ? 2 : 1;
        }
        // end + 1 takes in the closing quote; Math.min covers a literal cut off at the end of the
        // input.
        end = Math.min(n, end + 1);
        kind = "wiki-string";
      } else if (Character.isDigit(c)) {
        end = pos + 1;
        // Letters, dots and underscores continue a number, so 0x1F, 3.14f and 1_000L are each one
        // token, while 1e-5 splits at the minus.
        while (end < n && (Character.isLetterOrDigit(input.charAt(end)) || input.charAt(end) == '.' || input.charAt(end) == '_')) {
          end++;
        }
        kind = "wiki-number";
      } else if (Character.isJavaIdentifierStart(c)) {
        end = pos + 1;
        while (end < n && Character.isJavaIdentifierPart(input.charAt(end))) {
          end++;
        }
        if (KEYWORDS.contains(input.substring(pos, end))) {
          kind = "wiki-keyword";
        }
      } else {
        end = pos + 1;
        while (end < n && !Character.isJavaIdentifierStart(input.charAt(end)) && !Character.isDigit(input.charAt(end)) && "/\"'".indexOf(input.charAt(end)) < 0) {
          end++;
        }
      }
      tokenStart = pos;
      tokenEnd = end;
      // In remove mode every token is written escaped, without a span.
      if (kind != null && !isRemoveMarkup()) {
        builderContext.append("<span class=\"" + kind + "\">");
        appendEscaped(yytext());
        builderContext.append("</span>");
      } else {
        appendEscaped(yytext());
      }
      pos = end;
    }
    return null;
  }
}
