package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.LinkTypeField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Category node for one direction of an issue link type, named by that direction's name, e.g.
 * "depends on" or "is required for".
 */
public class LinkTypeFieldNode extends BaseFieldNode {
  public LinkTypeFieldNode(LinkTypeField field, FieldAlias alias) {
    super(field, alias);
  }

  @Override
  public LinkTypeField getCategory() {
    return (LinkTypeField) super.getCategory();
  }

  /**
   * Both directions of a directed type; the outward one only for an undirected type.
   */
  public static void installKeyWords() {
    for (Entity linkType : QueryOperations.queryGetAll("IssueLinkType")) {
      installKeyWords(linkType);
    }
  }

  /**
   * The keywords of one link type (also called for a link type made later).
   */
  public static void installKeyWords(Entity linkType) {
    KeyWordBundle bundle = (KeyWordBundle) ServiceLocator.getBean("keyWordBundle");
    add(bundle, new LinkTypeField(linkType, false));
    Boolean directed = (Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null);
    if (directed != null && directed) {
      add(bundle, new LinkTypeField(linkType, true));
    }
  }

  private static void add(KeyWordBundle bundle, LinkTypeField field) {
    for (final FieldAlias alias : field.getAliases()) {
      if (alias.getAlias() == null) {
        continue;
      }
      final LinkTypeFieldNode node = new LinkTypeFieldNode(field, alias);
      bundle.write(KeyWordBundle.CATEGORY, new _FunctionTypes._void_P1_E0<PrefixCollection>() {
        public void invoke(PrefixCollection tree) {
          tree.addValue(alias.getAlias().toLowerCase(), node);
        }
      });
    }
  }
}
