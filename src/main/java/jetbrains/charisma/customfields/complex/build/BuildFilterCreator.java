/*
 * Connects builds to the issue search keyword system. installKeyWords registers a "CUSTOM_BUILD"
 * prefix tree in the keyword bundle and then hands every Build entity to the installer. The
 * installer from createInstaller uses each build's name as the keyword and creates a
 * BuildFilterCreator for a match. It also listens for Build entity events. findKeyWord looks a
 * build's keyword up in the same tree.
 */
package jetbrains.charisma.customfields.complex.build;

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

public class BuildFilterCreator extends BundleFieldFilterCreator<Entity> {

  public static final String CUSTOM_BUILD = "CUSTOM_BUILD";
  /**
   * Names of the keyword trees a build value can be found in: the empty-custom-field tree and the
   * build tree.
   */
  public static final Iterable<String> CUSTOM_BUILD_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", CUSTOM_BUILD);

  /**
   * Private; instances come only from the installer's createFilter, and the field type passed on
   * is the "singleBuildFieldType" bean.
   */
  private BuildFilterCreator(final Entity build, int matchingStart) {
    super(build, matchingStart, (SingleBuildFieldType) ServiceLocator.getBean("singleBuildFieldType"));
  }

  public static void installKeyWords(EntityKeyWordInstaller installer) {
    ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).putTree(CUSTOM_BUILD, new WildcardPrefixCollection<IFilterField>(new PrefixTree<IFilterField>()), KeyWordBundle.TreeKeyLocation.FIRST, KeyWordBundle.TreeKeyLocation.FIRST, null);
    // The tree has to be registered before the builds are installed into it.
    installer.install(QueryOperations.queryGetAll("Build"));
  }

  public static EntityKeyWordInstaller createInstaller() {
    return new SpaceSeparatedInstaller<Entity>(CUSTOM_BUILD, false) {
      @Override
      protected String getOption(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
      }

      @Override
      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new BuildFilterCreator(entity, matchingStart);
      }

      public void listen() {
        // Subscribes this installer to events on "Build" entities through the shared multiplexer.
        EventsMultiplexer.getInstance().addListener("Build", this);
      }
    };
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    return BundleFieldFilterCreator.findKeyWord(keyWordBundle, value, CUSTOM_BUILD);
  }
}
