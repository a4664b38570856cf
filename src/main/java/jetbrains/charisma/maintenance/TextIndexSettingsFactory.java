/*
 * Provides the stored text-index settings entity and pushes its stemmer flags into the shared
 * text-index manager. getOrCreate takes the first TextIndexSettings entity. If none exists, it
 * builds one through TextIndexSettingsImpl.constructor, whose flags start as copies of the
 * manager's current values, so nothing needs to be pushed back. If an entity exists,
 * initTextIndexManager copies each of its fifteen stored language flags onto the manager.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class TextIndexSettingsFactory {
  public TextIndexSettingsFactory() {
  }

  /**
   * Returns the existing settings after applying them to the manager, or a newly created entity
   * seeded from the manager. Either way, the manager and the returned entity agree on the flags
   * when this returns.
   */
  public Entity getOrCreate() {
    // If several settings entities exist, only the first one the query returns is used.
    Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll("TextIndexSettings"));
    if (EntityOperations.equals(result, null)) {
      result = TextIndexSettingsImpl.constructor();
    } else {
      initTextIndexManager(result);
    }
    return result;
  }

  /**
   * Reads each of the fifteen stem flags from settings as a Boolean, with null as the default, and
   * passes it to the matching manager setter. The manager bean is looked up again for every call.
   * The order of the calls does not matter because each setter handles a separate language.
   */
  public static void initTextIndexManager(Entity settings) {
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseRussianStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemRussian", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseGermanStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemGerman", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseFrenchStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemFrench", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseSpanishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemSpanish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseItalianStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemItalian", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUsePortugueseStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemPortuguese", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseDutchStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemDutch", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseSwedishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemSwedish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseFinishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemFinnish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseDanishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemDanish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseNorwegianStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemNorwegian", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseCzechStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemCzech", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseLatvianStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemLatvian", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseGreekStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemGreek", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseArabicStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemArabic", Boolean.class, null));
  }
}
