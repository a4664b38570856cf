package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.searchRequest.LegacyParser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Turns queries of the old query syntax into the current one.
 */
public class LegacyConvertUtil {
  private LegacyConvertUtil() {
  }

  public static String convertLegacyQuery(LegacyParser legacyParser, String oldQuery, Entity project) {
    if (oldQuery == null) {
      return null;
    }
    return legacyParser.convert(oldQuery, new Context(project));
  }

  /**
   * The query as the old syntax would read it, parsed in the current one; null when that reads
   * the same as the query itself.
   */
  public static ParseResult getDidYouMean(ParseResult filter, Entity project) {
    if (filter == null || filter.getInputQuery() == null) {
      return null;
    }
    LegacyParser legacyParser = (LegacyParser) ServiceLocator.getBean("legacyParser");
    Context context = new Context(project);
    String converted = legacyParser.convert(filter.getInputQuery(), context);
    if (converted == null || converted.equals(filter.getInputQuery())) {
      return null;
    }
    return ((Parser) ServiceLocator.getBean("parser")).parse(converted, context);
  }
}
