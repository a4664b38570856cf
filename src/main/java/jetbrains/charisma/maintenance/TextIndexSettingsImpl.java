/*
 * Persistent-class implementation for the TextIndexSettings entity type. run registers this
 * instance under that type name. constructor later fetches the registered instance and calls
 * _constructor, which creates the entity and seeds its fifteen stem flags from the text-index
 * manager's current values. getTextIndexFilesPath resolves the text index directory as a
 * "textindex" folder under the configured database location.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TextIndexSettingsImpl extends BasePersistentClassImpl {
  /**
   * This type name is used to register the instance in run and to look it up and create entities
   * in constructor. It must match the type name that TextIndexSettingsFactory queries.
   */
  private static String __ENTITY_TYPE__ = "TextIndexSettings";

  public TextIndexSettingsImpl() {
  }

  /**
   * constructor finds this object through this registration, so run has to happen before any
   * settings entity is created.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Seeding from the manager means a new settings entity holds whatever stemmer choices are active
   * when it is created. This is why getOrCreate does not push values to the manager for a new
   * entity.
   */
  protected Entity _constructor(String entityType) {
    Entity result = super._constructor(entityType);
    Entity _this_ = result;
    PrimitiveAssociationSemantics.set(_this_, "stemRussian", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseRussianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemGerman", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseGermanStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemFrench", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseFrenchStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemSpanish", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseSpanishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemItalian", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseItalianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemPortuguese", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUsePortugueseStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemDutch", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseDutchStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemSwedish", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseSwedishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemFinnish", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseFinnishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemDanish", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseDanishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemNorwegian", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseNorwegianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemCzech", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseCzechStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemLatvian", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseLatvianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemGreek", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseGreekStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "stemArabic", ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getUseArabicStemmer(), Boolean.class);
    return result;
  }

  public String getTextIndexFilesPath(Entity settings) {
    // For example, if database.location resolves to a directory named db, the result is the
    // absolute path of db/textindex.
    return new File(ServiceLocator.getResolver().parseStringValue("database.location"), "textindex").getAbsolutePath();
  }

  /**
   * Package-private entry point used by TextIndexSettingsFactory.getOrCreate. It creates a new
   * settings entity through the instance registered in run.
   */
  static Entity constructor() {
    return ((TextIndexSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
