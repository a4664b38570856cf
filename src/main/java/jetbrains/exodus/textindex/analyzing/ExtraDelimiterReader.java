/*
 * Wraps a character reader and rewrites characters in place as they are read, before tokenizing.
 * Dots and underscores become spaces, so "foo_bar.baz" reads as three words. A '#' right after a
 * word-initial c, f or j becomes a letter, so the tokenizer can keep pairs like "c#" as one word.
 * State is carried across read calls, so a pair split between two buffers is still recognized.
 */
package jetbrains.exodus.textindex.analyzing;

import java.io.IOException;
import java.io.Reader;

import jetbrains.exodus.core.dataStructures.hash.IntHashSet;

import org.jetbrains.annotations.NotNull;

public final class ExtraDelimiterReader extends Reader {

    public static final char DOT = '.';
    public static final char UNDERLINE = '_';
    public static final char SPACE = ' ';

    private static final char SHARP = '#';
    private static final char SHARP_REPLACEMENT = 'Ъ';

    private static final IntHashSet CFJ = new IntHashSet(6);

    static {
        CFJ.add('c');
        CFJ.add('C');
        CFJ.add('f');
        CFJ.add('F');
        CFJ.add('j');
        CFJ.add('J');
    }

    @NotNull
    private final Reader input;
    /**
     * True when the previous character was not a letter or digit. It starts true, so the first
     * character counts as the start of a word.
     */
    private boolean lastIsDelimiter;
    /**
     * True when the previous character was a c, f or j that began a word.
     */
    private boolean lastIsCFJ;

    ExtraDelimiterReader(@NotNull final Reader input) {
        this.input = input;
        lastIsDelimiter = true;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // On end of stream read is -1, the loop is skipped, and -1 is passed on.
        final int read = input.read(cbuf, off, len);
        for (int i = 0; i < read; i++) {
            final char c = cbuf[off + i];
            if (c == DOT || c == UNDERLINE) {
                cbuf[off + i] = SPACE;
                lastIsCFJ = false;
                lastIsDelimiter = true;
            } else if (c == SHARP && lastIsCFJ) {
                cbuf[off + i] = SHARP_REPLACEMENT;
                lastIsCFJ = lastIsDelimiter = false;
            } else {
                // lastIsCFJ is computed from the old lastIsDelimiter, so this order matters.
                lastIsCFJ = lastIsDelimiter && CFJ.contains(c);
                lastIsDelimiter = !Character.isLetterOrDigit(c);
            }
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
