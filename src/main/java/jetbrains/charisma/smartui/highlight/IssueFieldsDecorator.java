/*
 * Turns issue text into HTML for display: it escapes the text, marks words that match the current
 * text search, and cuts long text down to a preview. getSummary and getDescription read the issue
 * field and take that field's search terms from the filter. With no terms they escape a plain
 * prefix; with terms they pass the text through parse and then toString. parse asks the text index
 * for match offsets and splits the text into Token runs, keeping all of it when it fits the
 * preview length, or a window that starts near the first match when it does not.
 * insertHyphenAndEscape works on its own: it escapes a summary and adds break points inside runs
 * of non-space tokens.
 */
package jetbrains.charisma.smartui.highlight;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class IssueFieldsDecorator {

  /**
   * Maximum characters shown in a preview, and the width of the snapshot window used for long
   * text.
   */
  public static final int DESCRIPTION_PREVIEW_LENGTH = 200;
  /**
   * Characters of context kept before the first match when a long text is cut to a window.
   */
  public static final int DESCRIPTION_SURROUND_LETTERS = 15;

  private IssueFieldsDecorator() {
  }

  /**
   * Escapes each token from the tokenizer and puts an invisible span between two adjacent
   * non-space tokens, which gives the browser a place to wrap. A punctuation token gets no span
   * when it is the last token or is followed by a space. For example, tokens "a", ".", "b" get
   * spans before "." and before "b", while "a", "." at the end get none before ".".
   */
  public static String insertHyphenAndEscape(String summary) {
    List<Word> words = Tokenizer.toWords(summary, false, false);
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < ListSequence.fromList(words).count(); i++) {
      boolean prepend = false;
      if (i > 0 && ListSequence.fromList(words).getElement(i - 1).getType() != Word.Type.SPACE && ListSequence.fromList(words).getElement(i).getType() != Word.Type.SPACE) {
        prepend = ListSequence.fromList(words).getElement(i).getType() != Word.Type.PUNCTUATION || (i + 1 < ListSequence.fromList(words).count() && ListSequence.fromList(words).getElement(i + 1).getType() != Word.Type.SPACE);
      }
      if (prepend) {
        builder.append("<span style='width:0'> </span>");
      }
      builder.append(BaseHtmlStringUtil.html(ListSequence.fromList(words).getElement(i).getWord()));
    }
    return builder.toString();
  }


  /**
   * Returns "" for null or empty text; otherwise the words are joined with spaces into one index
   * query, and length and space set the preview window.
   */
  public static String getHightlighed(final String text, final String[] highlightWords, final int length, final int space) {
    if (StringUtils.isEmpty(text)) {
      return "";
    }
    String highlightQuery = join(highlightWords);
    return toString(parse(text, highlightQuery, space, length), highlightQuery);
  }

  /**
   * Returns "" when the issue has no summary. Summary search terms switch to highlighted output
   * over the whole summary; with no filter or no terms, the first DESCRIPTION_PREVIEW_LENGTH
   * characters are escaped as they are.
   */
  public static String getSummary(Entity issue, FilterData filterData) {
    String summary = (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    if (summary == null) {
      return "";
    }
    if (filterData != null) {
      Iterable<String> textSearch = filterData.getFilter().getTextSearch(PredefinedField.SUMMARY);
      if (Sequence.fromIterable(textSearch).isNotEmpty()) {
        final String[] highlightWords = Sequence.fromIterable(textSearch).toGenericArray(String.class);
        final int length = DESCRIPTION_PREVIEW_LENGTH;
        final int space = DESCRIPTION_SURROUND_LETTERS;
        String highlightQuery = join(highlightWords);
        return toString(parse(summary, highlightQuery, space, length), highlightQuery);
      }
    }
    // StringUtils.substring clips the end to the string length, so a shorter summary comes back
    // whole.
    return BaseHtmlStringUtil.html(StringUtils.substring(summary, 0, DESCRIPTION_PREVIEW_LENGTH));
  }

  // maxLen == -1 means the whole description
  private static String getIssueDescription(final Entity issue, int maxLen) {
    // For a wiki description the raw markup is cut to maxLen before the markup is removed, so the
    // cut counts markup characters and the plain result can be shorter than maxLen.
    String description;
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isWikiDescription(issue)) {
      final String text = maxLen == -1 ? PrimitiveAssociationSemantics.getBlobAsString(issue, "description") : StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), 0, maxLen);
      // The stripped text is produced through a builder context, with an indent before it and a
      // newline after it.
      description = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append(((CharismaWikiProcessorRemoveMarkup) (CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(text))).setIssueLinkissue(issue).processSafe(builderContext));
          builderContext.appendNewLine();
        }
      }, false);
    } else {
      // A non-wiki description is returned as stored, cut to maxLen unless maxLen is -1.
      description = maxLen == -1 ? PrimitiveAssociationSemantics.getBlobAsString(issue, "description") : StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), 0, maxLen);
    }
    return description;
  }

  /**
   * With description search terms the whole description is loaded, so matches past the first 200
   * characters can be found, and parse then picks the window to show. Otherwise only the first
   * DESCRIPTION_PREVIEW_LENGTH characters are read and escaped.
   */
  public static String getDescription(Entity issue, FilterData filterData) {
    if (filterData != null) {
      Iterable<String> textSearch = filterData.getFilter().getTextSearch(PredefinedField.DESCRIPTION);
      if (Sequence.fromIterable(textSearch).isNotEmpty()) {
        final String[] highlightWords = Sequence.fromIterable(textSearch).toGenericArray(String.class);
        String clean = getIssueDescription(issue, -1);
        final int length = DESCRIPTION_PREVIEW_LENGTH;
        final int space = DESCRIPTION_SURROUND_LETTERS;
        String highlightQuery = join(highlightWords);
        return toString(parse(clean, highlightQuery, space, length), highlightQuery);
      }
    }
    return BaseHtmlStringUtil.html(getIssueDescription(issue, DESCRIPTION_PREVIEW_LENGTH));
  }

  private static List<Token> parse(String text, String highlightWords, int space, int maxLength) {
    // Each offset is a start/end pair that later code uses with substring, so the end is
    // exclusive.
    List<int[]> offsets = ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getOffsets(text, highlightWords);
    // With maxLength 200, a 200-character text is kept whole and a 201-character text goes to the
    // snapshot path.
    if (text.length() <= maxLength) {
      return parseFullText(text, offsets);
    }
    return parseSnapshot(text, offsets, space, maxLength);
  }

  /**
   * Alternates plain gaps and highlighted matches in offset order. Offsets must be ascending and
   * must not overlap, because each gap is cut from the end of the previous match. A plain tail is
   * always added, even when it is empty.
   */
  private static List<Token> parseFullText(String text, List<int[]> offsets) {
    List<Token> tokens = ListSequence.fromList(new ArrayList<Token>());
    int cur = 0;
    for (int[] offset : offsets) {
      int s = offset[0];
      int e = offset[1];
      if (cur < s) {
        ListSequence.fromList(tokens).addElement(Token.plain(text.substring(cur, s)));
      }
      if (s < e) {
        ListSequence.fromList(tokens).addElement(Token.highlight(text.substring(s, e)));
      }
      cur = e;
    }
    ListSequence.fromList(tokens).addElement(Token.plain(text.substring(cur)));
    return tokens;
  }

  /**
   * Shows a window of maxLength characters that starts at baseOffset. The window moves only when
   * the first match starts after space + ELLIPSIS_LENGTH characters, which is 20 with the
   * defaults. A match at 100 gives baseOffset 85 and a window from 85 to 285 behind a leading
   * ellipsis, while a match at 18 keeps the window at 0, as does having no first offset.
   */
  public static List<Token> parseSnapshot(String text, List<int[]> offsets, int space, int maxLength) {
    List<Token> tokens = ListSequence.fromList(new ArrayList<Token>());
    int baseOffset = 0;
    int[] firstOffset = ListSequence.fromList(offsets).first();
    if (firstOffset != null) {
      int firstOffsetStart = firstOffset[0];
      if (firstOffsetStart > space + Token.ELLIPSIS_LENGTH) {
        baseOffset = firstOffsetStart - space;
      }
    }
    int currentPosition = 0;
    if (baseOffset > 0) {
      ListSequence.fromList(tokens).addElement(Token.ellipsis());
      currentPosition = baseOffset;
    }
    for (int[] offset : ListSequence.fromList(offsets)) {
      int s = offset[0];
      int e = offset[1];
      if (currentPosition < s) {
        // A gap is clipped at the window end.
        int plainTextEnd = Math.min(s, baseOffset + maxLength);
        ListSequence.fromList(tokens).addElement(Token.plain(StringUtils.substring(text, currentPosition, plainTextEnd)));
        currentPosition = plainTextEnd;
      }
      // A match is kept only if it starts inside the window, but it is shown whole, so the output
      // can run past the window end by the rest of that match.
      if (s < e && s < baseOffset + maxLength) {
        ListSequence.fromList(tokens).addElement(Token.highlight(StringUtils.substring(text, s, e)));
        currentPosition = e;
      }
      // Once the window is filled, the remaining matches are skipped.
      if (currentPosition >= baseOffset + maxLength) {
        break;
      }
    }
    // Fills the rest of the window with plain text; StringUtils.substring accepts an end past the
    // text length.
    if (currentPosition < text.length()) {
      int plainTextEnd = Math.min(text.length(), baseOffset + maxLength);
      ListSequence.fromList(tokens).addElement(Token.plain(StringUtils.substring(text, currentPosition, plainTextEnd)));
      currentPosition = plainTextEnd;
    }
    // A trailing ellipsis marks text cut off after the window.
    if (currentPosition < text.length()) {
      ListSequence.fromList(tokens).addElement(Token.ellipsis());
    }
    return tokens;
  }


  /**
   * Every token receives the joined query, which HIGHLIGHT tokens write into their title
   * attribute.
   */
  private static String toString(List<Token> tokens, String highlightWords) {
    StringBuilder builder = new StringBuilder();
    for (Token it : ListSequence.fromList(tokens)) {
      it.append(builder, highlightWords);
    }
    return builder.toString();
  }

  /**
   * A null or empty array gives "", a single word is returned unchanged, and several words are
   * joined with single spaces.
   */
  private static String join(final String[] highlightWords) {
    if (highlightWords == null || highlightWords.length == 0) {
      return "";
    }
    if (highlightWords.length == 1) {
      return highlightWords[0];
    }
    return IterableUtils.join(Sequence.fromIterable(Sequence.fromArray(highlightWords)), " ");
  }
}
