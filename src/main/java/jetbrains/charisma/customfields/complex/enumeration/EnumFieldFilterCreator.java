/*
 * Connects enumeration values to the issue-query keyword machinery. installKeyWords registers a
 * CUSTOM_ENUM prefix tree in the shared KeyWordBundle and passes every EnumField entity to an
 * installer. createInstaller supplies that installer: it uses each entity's name as the keyword
 * option and builds an EnumFieldFilterCreator for a match. The installer also subscribes to
 * EnumField events, and findKeyWord looks values up under the same CUSTOM_ENUM key, so all of
 * these parts depend on that one key.
 */
package jetbrains.charisma.customfields.complex.enumeration;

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

public class EnumFieldFilterCreator extends BundleFieldFilterCreator<Entity> {
    public static final String CUSTOM_ENUM = "CUSTOM_ENUM";
    /**
     * Names the two trees searched for custom enumeration keywords: EMPTY_CUSTOM_FIELD and the
     * CUSTOM_ENUM tree.
     */
    public static final Iterable<String> CUSTOM_ENUM_TREES = ListSequence.<String>fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", CUSTOM_ENUM);

    public EnumFieldFilterCreator(Entity enumField, int matchingStart) {
        // The superclass receives the singleEnumFieldType bean from the service locator as the
        // field type for this filter.
        super(enumField, matchingStart, (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType"));
    }

    public static void installKeyWords(EntityKeyWordInstaller installer) {
        KeyWordBundle keyWordBundle = (KeyWordBundle) ServiceLocator.getBean("keyWordBundle");
        // The CUSTOM_ENUM tree, an empty PrefixTree wrapped in a WildcardPrefixCollection, is
        // registered before the installer receives any entities.
        keyWordBundle.putTree(CUSTOM_ENUM, new WildcardPrefixCollection<>(new PrefixTree<>()), KeyWordBundle.TreeKeyLocation.FIRST, KeyWordBundle.TreeKeyLocation.FIRST, null);
        installer.install(QueryOperations.queryGetAll("EnumField"));
    }

    public static EntityKeyWordInstaller createInstaller() {
        return new SpaceSeparatedInstaller<Entity>(CUSTOM_ENUM, false) {
            @Override
            protected String getOption(Entity entity) {
                // A value's keyword text is its stored name, read with no fallback.
                return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
            }

            @Override
            protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
                return new EnumFieldFilterCreator(entity, matchingStart);
            }

            @Override
            public void listen() {
                // Subscribes this installer to events for the EnumField entity type, beyond the
                // one-time install of existing entities.
                EventsMultiplexer.getInstance().addListener("EnumField", this);
            }
        };
    }

    @Nullable
    public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
        // Delegates to the shared bundle lookup, fixed to the CUSTOM_ENUM key under which these
        // keywords were registered.
        return BundleFieldFilterCreator.findKeyWord(keyWordBundle, value, CUSTOM_ENUM);
    }
}
