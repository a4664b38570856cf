/*
 * Connects owned fields to the issue-query keyword machinery. installKeyWords registers an empty
 * wildcard prefix tree under the CUSTOM_OWNED_FIELD key in the shared KeyWordBundle, then feeds
 * every stored OwnedField to the given installer. The installer from createInstaller takes each
 * field's name as its keyword option and builds an OwnedFieldFilterCreator for a match. It also
 * subscribes to OwnedField entity events. Each filter creator is bound to the field type held by
 * the "singleOwnedFieldType" bean.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.common.BundleFieldFilterCreator;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OwnedFieldFilterCreator extends BundleFieldFilterCreator<Entity> {

  public OwnedFieldFilterCreator(Entity value, int matchingStart) {
    // The field type is fetched from the service locator on every construction, so that bean must
    // be available whenever a filter is created.
    super(value, matchingStart, ((SingleOwnedFieldType) ServiceLocator.getBean("singleOwnedFieldType")));
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle result, @NotNull Entity ownedField) {
    // Keyword lookups for an owned field are always made under the CUSTOM_OWNED_FIELD tree key.
    return BundleFieldFilterCreator.findKeyWord(result, ownedField, CUSTOM_OWNED_FIELD);
  }

  public static void installKeyWords(EntityKeyWordInstaller installer) {
    // Install common key word tree
    KeyWordBundle keyWordBundle = (KeyWordBundle) ServiceLocator.getBean("keyWordBundle");
    // The tree is registered before any field is installed, so the owned-field keywords start from
    // a fresh, empty wildcard tree under CUSTOM_OWNED_FIELD.
    keyWordBundle.putTree(CUSTOM_OWNED_FIELD, new WildcardPrefixCollection<>(new PrefixTree<>()), KeyWordBundle.TreeKeyLocation.FIRST, KeyWordBundle.TreeKeyLocation.FIRST, null);

    // Install key words of all owned fields
    Iterable<Entity> ownedFields = QueryOperations.queryGetAll("OwnedField");
    // All OwnedField entities are passed in at once, whatever bundle they belong to.
    installer.install(ownedFields);
  }

  public static EntityKeyWordInstaller createInstaller() {
    return new SpaceSeparatedInstaller<Entity>(CUSTOM_OWNED_FIELD, false) {

      protected String getOption(Entity ownedField) {
        // The option text is the field's "name" property as stored, so renaming a field changes
        // the keyword that matches it.
        return (java.lang.String) PrimitiveAssociationSemantics.get(ownedField, "name", String.class, null);
      }

      protected BaseIssueFilterCreator<Entity> createFilter(Entity ownedField, int matchingStart) {
        return new OwnedFieldFilterCreator(ownedField, matchingStart);
      }

      @Override
      public void listen() {
        // The installer receives OwnedField events from the shared multiplexer only after listen
        // has been called.
        EventsMultiplexer.getInstance().addListener("OwnedField", this);
      }

    };
  }

  public final static String CUSTOM_OWNED_FIELD = "CUSTOM_OWNED_FIELD";
  /**
   * Lists the tree keys that concern owned fields, in this order: the shared "EMPTY_CUSTOM_FIELD"
   * tree, then CUSTOM_OWNED_FIELD.
   */
  public final static Iterable<String> CUSTOM_OWNED_FIELD_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"EMPTY_CUSTOM_FIELD", CUSTOM_OWNED_FIELD});
}
