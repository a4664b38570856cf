/*
 * Builds completion suggestions for search values and decides what text surrounds each suggested
 * option. createSuggestion produces the suggestion, then getSuggestion applies the complex prefix
 * and suffix when RenderingUtil reports the option as a complex identifier, and the simple pair
 * otherwise. For example, VALUE_PROCESSOR puts "{" and "} " around complex options and only " "
 * after simple ones, while TEXT_ALONE_VALUE_PROCESSOR uses "#" or "#{" in front. Subclasses change
 * the suggestion text by overriding createSuggestion.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;

public class SuggestProcessor {
  public static final SuggestProcessor CATEGORY_PROCESSOR = new SuggestProcessor(null, ": ");
  public static final SuggestProcessor TEXT_ALONE_VALUE_PROCESSOR = new SuggestProcessor("#", " ", "#{", "} ");
  public static final SuggestProcessor VALUE_PROCESSOR = new SuggestProcessor(null, " ", "{", "} ");
  public static final SuggestProcessor SORT_FIELD_PROCESSOR = VALUE_PROCESSOR;
  /**
   * When the value is a field node, the suggestion shows "has " plus that field's category alias;
   * any other value gets the default suggestion.
   */
  public static final SuggestProcessor HAS_FIELD_PROCESSOR = new SuggestProcessor(null, " ", "{", "} ") {
    @Override
    protected Suggestion createSuggestion(Suggestable value, String tokenRecognized, int tokenStart, int suggestionStart) {
      if (value instanceof BaseFieldNode) {
        BaseFieldNode field = ((BaseFieldNode) value);
        return field.getSuggestion(tokenRecognized, tokenStart, suggestionStart, "has " + field.getCategoryAlias().getAlias());
      } else {
        return super.createSuggestion(value, tokenRecognized, tokenStart, suggestionStart);
      }
    }
  };
  public static final SuggestProcessor ALONE_VALUE_PROCESSOR = VALUE_PROCESSOR;

  private Context context = null;
  private String simplePrefix;
  private String simpleSuffix;
  private String complexPrefix;
  private String complexSuffix;

  /**
   * All four affixes stay null with this constructor.
   */
  public SuggestProcessor() {
  }

  /**
   * Simple and complex options get the same affixes; CATEGORY_PROCESSOR, for instance, adds no
   * prefix and appends ": " to every option.
   */
  public SuggestProcessor(String prefix, String suffix) {
    simplePrefix = prefix;
    simpleSuffix = suffix;
    complexPrefix = prefix;
    complexSuffix = suffix;
  }

  public SuggestProcessor(String simplePrefix, String simpleSuffix, String complexPrefix, String complexSuffix) {
    this.simplePrefix = simplePrefix;
    this.simpleSuffix = simpleSuffix;
    this.complexPrefix = complexPrefix;
    this.complexSuffix = complexSuffix;
  }

  public SuggestItemImpl getSuggestion(Suggestable value, String tokenRecognized, int tokenStart, int suggestionStart) {
    Suggestion suggestion = createSuggestion(value, tokenRecognized, tokenStart, suggestionStart);
    if (RenderingUtil.isComplexIdentifier(suggestion.getOption())) {
      suggestion.setPrefix(complexPrefix);
      suggestion.setSuffix(complexSuffix);
    } else {
      suggestion.setPrefix(simplePrefix);
      suggestion.setSuffix(simpleSuffix);
    }
    return suggestion;
  }

  /**
   * The value builds its own suggestion and is given this processor's context field.
   */
  protected Suggestion createSuggestion(Suggestable value, String tokenRecognized, int tokenStart, int suggestionStart) {
    return value.getSuggestion(context, tokenRecognized, tokenStart, suggestionStart);
  }
}
