/*
 * Builds the token stream used for indexing. Text passes through ExtraDelimiterReader, the
 * standard analyzer and a Porter stemmer, then through a stemmer for each language added, in the
 * order they were added. When at least one language has been added, accented characters are folded
 * to ASCII at the end. The supported language names are the string constants, and each maps to a
 * factory for its stemming filter.
 */
package jetbrains.exodus.textindex.analyzing;

import java.io.Reader;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ar.ArabicStemFilter;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.de.GermanLightStemFilter;
import org.apache.lucene.analysis.el.GreekLowerCaseFilter;
import org.apache.lucene.analysis.el.GreekStemFilter;
import org.apache.lucene.analysis.es.SpanishLightStemFilter;
import org.apache.lucene.analysis.fi.FinnishLightStemFilter;
import org.apache.lucene.analysis.fr.FrenchLightStemFilter;
import org.apache.lucene.analysis.it.ItalianLightStemFilter;
import org.apache.lucene.analysis.lv.LatvianStemFilter;
import org.apache.lucene.analysis.nl.DutchStemFilter;
import org.apache.lucene.analysis.pt.PortugueseLightStemFilter;
import org.apache.lucene.analysis.ru.RussianLightStemFilter;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.sv.SwedishLightStemFilter;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class GenericAnalyzer extends Analyzer {

    @NonNls
    public static final String RUSSIAN = "Russian";
    @NonNls
    public static final String GERMAN = "German";
    @NonNls
    public static final String FRENCH = "French";
    @NonNls
    public static final String SPANISH = "Spanish";
    @NonNls
    public static final String PORTUGUESE = "Portuguese";
    @NonNls
    public static final String ITALIAN = "Italian";
    @NonNls
    public static final String DUTCH = "Dutch";
    @NonNls
    public static final String FINNISH = "Finnish";
    @NonNls
    public static final String SWEDISH = "Swedish";
    @NonNls
    public static final String NORWEGIAN = "Norwegian";
    @NonNls
    public static final String DANISH = "Danish";
    @NonNls
    public static final String CZECH = "Czech";
    @NonNls
    public static final String GREEK = "Greek";
    @NonNls
    public static final String LATVIAN = "Latvian";
    @NonNls
    public static final String ARABIC = "Arabic";

    /**
     * Maps each language constant to a factory that wraps a stream in that language's stemming
     * filter. It is filled once in the static block.
     */
    private static final HashMap<String, TokenFilterCreator> stemFilters = new HashMap<String, TokenFilterCreator>();

    static {
        stemFilters.put(RUSSIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new RussianLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(GERMAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new GermanLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(FRENCH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new FrenchLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(SPANISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new SpanishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(PORTUGUESE, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new PortugueseLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(ITALIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new ItalianLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(DUTCH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new DutchStemFilter(tokenStream);
            }
        });
        stemFilters.put(FINNISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new FinnishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(SWEDISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new SwedishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(NORWEGIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                // The Snowball filter picks its stemmer by name, and the constant is passed as
                // that name.
                return new SnowballFilter(tokenStream, NORWEGIAN);
            }
        });
        stemFilters.put(DANISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new SnowballFilter(tokenStream, DANISH);
            }
        });
        stemFilters.put(CZECH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new CzechStemFilter(tokenStream);
            }
        });
        stemFilters.put(GREEK, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                // The Greek stemmer is given text that has already passed through the Greek
                // lowercase filter.
                return new GreekStemFilter(new GreekLowerCaseFilter(tokenStream));
            }
        });
        stemFilters.put(LATVIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new LatvianStemFilter(tokenStream);
            }
        });
        stemFilters.put(ARABIC, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(TokenStream tokenStream) {
                return new ArabicStemFilter(tokenStream);
            }
        });
    }

    @NotNull
    private final Analyzer standardAnalyzer = new StandardAnalyzer(TextIndexManagerBase.LUCENE_VERSION);
    @NotNull
    private final Set<String> customStemFilters = new LinkedHashSet<String>();

    @Override
    public TokenStream tokenStream(String s, Reader reader) {
        // The delimiter-rewriting reader sits under the standard analyzer, so dots, underscores
        // and c#/f#/j# are handled before tokenizing.
        final TokenStream tokenStream = standardAnalyzer.tokenStream(s, new ExtraDelimiterReader(reader));
        // Porter stemming is applied whether or not any language has been added.
        TokenStream result = new PorterStemFilter(tokenStream);
        if (!customStemFilters.isEmpty()) {
            for (String lang : customStemFilters) {
                // Each name must be one of the constants: the lookup has no null check, so an
                // unknown name makes createFilter fail when the stream is built. Each filter wraps
                // the one before, so with German then French added, French stemming runs on
                // German-stemmed tokens.
                result = stemFilters.get(lang).createFilter(result);
            }
            // ASCII folding is added only when a language is configured. With none, tokens keep
            // their accents.
            result = new ASCIIFoldingFilter(result);
        }
        return result;
    }

    public TokenStream reusableTokenStream(String s, Reader reader) {
        // A fresh filter chain is built on every call, and nothing is reused between calls.
        return tokenStream(s, reader);
    }

    public void addLanguage(@NotNull final String lang) {
        // Adding a language that is already present changes nothing, because set semantics keep
        // its first position.
        customStemFilters.add(lang);
    }

    public void removeLanguage(@NotNull final String lang) {
        // Removing a name that was never added has no effect.
        customStemFilters.remove(lang);
    }

    /**
     * A factory that wraps a given stream in one stemming filter.
     */
    private static interface TokenFilterCreator {
        TokenFilter createFilter(TokenStream tokenStream);
    }
}
