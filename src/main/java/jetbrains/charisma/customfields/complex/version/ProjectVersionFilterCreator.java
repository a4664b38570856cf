/*
 * Lets the command and search parser recognize project version names as keywords. createInstaller
 * returns an installer that uses each version's name as its option, creates a
 * ProjectVersionFilterCreator for each match, and listens for ProjectVersion entity events.
 * installKeyWords first registers the CUSTOM_VERSION prefix tree in the shared keyword bundle,
 * then has the installer load every ProjectVersion. A matched filter becomes a
 * ProjectVersionCommandExecutor that carries the matched version.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Arrays;

import jetbrains.charisma.customfields.complex.common.BundleFieldFilterCreator;
import jetbrains.charisma.customfields.complex.common.ComplexCommandExecutor;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectVersionFilterCreator extends BundleFieldFilterCreator<Entity> {
  /**
   * Key of the keyword tree that holds version names; findKeyWord uses the same key for lookups.
   */
  public static final String CUSTOM_VERSION = "CUSTOM_VERSION";
  /**
   * The trees a version keyword may come from: the empty-field tree and the version tree.
   */
  public static final Iterable<String> CUSTOM_VERSION_TREES = new ArrayList<String>(Arrays.asList("EMPTY_CUSTOM_FIELD", CUSTOM_VERSION));

  /**
   * Private, so only the installer from createInstaller creates these filters. Each filter gets
   * the single-version field type from the service locator.
   */
  private ProjectVersionFilterCreator(Entity version, int matchingStart) {
    super(version, matchingStart, (SingleVersionFieldType) ServiceLocator.getBean("singleVersionFieldType"));
  }

  protected ComplexCommandExecutor<Entity> createCommandExecutor(CategorizedCustomField field, PredefinedCommandType commandType) {
    // Passes the version matched by this filter to the executor as its value.
    return new ProjectVersionCommandExecutor(field, commandType, getFilterValue(), this);
  }

  public static void installKeyWords(final EntityKeyWordInstaller installer) {
    ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).putTree(CUSTOM_VERSION, new WildcardPrefixCollection<Entity>(new PrefixTree<Entity>()), KeyWordBundle.TreeKeyLocation.FIRST, KeyWordBundle.TreeKeyLocation.FIRST, createComparator());
    // Loads every ProjectVersion in all bundles into the tree registered on the line above.
    installer.install(QueryOperations.<Entity>queryGetAll("ProjectVersion"));
  }

  public static EntityKeyWordInstaller createInstaller() {
    return new SpaceSeparatedInstaller<Entity>(CUSTOM_VERSION, false) {
      // Each version's keyword is its name property; a version without a name gives a null option.
      protected String getOption(Entity entity) {
        return PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, null);
      }

      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new ProjectVersionFilterCreator(entity, matchingStart);
      }

      // Registers the installer as a listener for ProjectVersion entity events.
      public void listen() {
        EventsMultiplexer.getInstance().addListener("ProjectVersion", this);
      }
    };
  }

  @Nullable
  public static IFilterField findKeyWord(final KeyWordBundle keyWordBundle, @NotNull Entity value) {
    return BundleFieldFilterCreator.<Entity>findKeyWord(keyWordBundle, value, CUSTOM_VERSION);
  }
}
