/*
 * Keeps the keyword bundle's custom-field category entries in step with the CustomFieldPrototype
 * entities of one CustomFieldType. install registers a CustomFieldNode for every alias of each
 * existing prototype of that type. Once listen has registered this object for CustomFieldPrototype
 * events, the add, update and remove callbacks change the prefix tree one prototype at a time, and
 * they do nothing until the bundle reports isInited. Subclasses supply toField, which turns a
 * prototype entity into its categorized field. The tree key, the plural flag and the tree
 * add/remove overloads come from FieldKeyWordInstaller.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class CustomFieldKeyWordInstaller<F extends CategorizedCustomField> extends FieldKeyWordInstaller<F, CustomFieldNode, Entity> {

  /**
   * Only prototypes of this type are added or removed by this installer.
   */
  private CustomFieldType customFieldType;

  public CustomFieldKeyWordInstaller(CustomFieldType customFieldType) {
    this.customFieldType = customFieldType;
  }

  /**
   * The returned field's aliases become the keys under which the field is registered.
   */
  protected abstract F toField(final Entity entity);

  public void install() {
    // Queries all prototypes and keeps those of this installer's type.
    Sequence.fromIterable(CustomFieldPrototypeImpl.filterByType(QueryOperations.queryGetAll("CustomFieldPrototype"), customFieldType)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        CustomFieldKeyWordInstaller.this.add(it);
      }
    });
  }

  public void listen() {
    EventsMultiplexer.getInstance().addListener("CustomFieldPrototype", this);
  }

  @Override
  public void addedAsync(Entity added) {
    // The event is acted on only when the bundle is initialized and the new prototype has this
    // installer's type.
    if (((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).isInited() && equalOrBothNull(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(added, "CustomFieldPrototype")).getType(added), customFieldType)) {
      add(added);
    }
  }

  @Override
  public void updatedAsync(Entity old, Entity current) {
    if (((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).isInited()) {
      CustomFieldType oldType = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(old, "CustomFieldPrototype")).getType(old);
      CustomFieldType curType = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "CustomFieldPrototype")).getType(current);
      // On a type change, the entry is removed if the old type was ours and added if the new one
      // is, e.g. ours→other only removes.
      if (notEqualOrBothNull(oldType, curType)) {
        if (equalOrBothNull1(oldType, customFieldType)) {
          remove(old);
        }
        if (equalOrBothNull2(curType, customFieldType)) {
          add(current);
        }
      } else if (equalOrBothNull3(curType, customFieldType)) {
        if (notEqualOrBothNull1((String) PrimitiveAssociationSemantics.get(old, "name", String.class, null), (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null)) || notEqualOrBothNull2((String) PrimitiveAssociationSemantics.get(old, "aliases", String.class, null), (String) PrimitiveAssociationSemantics.get(current, "aliases", String.class, null))) {
          remove(old);
          add(current);
        } else if (notEqualOrBothNull3((Integer) PrimitiveAssociationSemantics.get(old, "ordinal", Integer.class, null), (Integer) PrimitiveAssociationSemantics.get(current, "ordinal", Integer.class, null))) {
          updateOrdinal(current);
        }
      }
    }
  }

  @Override
  public void removedSyncBeforeFlush(Entity removed) {
    // Called before flush, and removes keys only for prototypes of this installer's type once the
    // bundle is initialized.
    if (((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).isInited() && equalOrBothNull4(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(removed, "CustomFieldPrototype")).getType(removed), customFieldType)) {
      remove(removed);
    }
  }

  @Override
  protected CustomFieldNode createFilter(F field, int matchingStart) {
    // Uses the field's first alias, and matchingStart is not used.
    return new CustomFieldNode(field, Sequence.fromIterable(field.getAliases()).first());
  }

  private void add(Entity entity) {
    // One field object is shared by all nodes created below, so every alias leads to the same
    // field instance.
    F field = toField(entity);
    for (FieldAlias alias : Sequence.fromIterable(field.getAliases())) {
      add(treeKey, alias.getAlias(), new CustomFieldNode(field, alias), plural);
    }
  }

  private void remove(Entity entity) {
    // The keys to remove are the entity's name followed by its aliases from the prototype.
    Iterable<String> aliases = Sequence.fromIterable(Sequence.<String>singleton((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))).concat(Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(entity, "CustomFieldPrototype")).getAliases(1, entity)).select(new ISelector<FieldAlias, String>() {
      public String select(FieldAlias it) {
        return it.getAlias();
      }
    }));
    // Only nodes bound to this prototype are removed, so other fields stored under the same alias
    // text stay.
    IPredicate<BaseFieldNode> predicate = createParamPredicate(entity);
    for (String alias : Sequence.fromIterable(aliases)) {
      remove(treeKey, alias, predicate, plural);
    }
  }

  /**
   * The node is found by prototype name, and setting the ordinal on its field also updates the
   * other alias nodes, which share that field object. Nothing happens when no node is found.
   */
  private void updateOrdinal(Entity fieldPrototype) {
    CustomFieldNode node = CustomFieldNode.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), fieldPrototype);
    if (node != null) {
      node.getCategory().setOrdinal((Integer) PrimitiveAssociationSemantics.get(fieldPrototype, "ordinal", Integer.class, null));
    }
  }

  protected IPredicate<BaseFieldNode> createParamPredicate(final Entity expected) {
    // Matches only CustomFieldNodes whose prototype equals the expected entity under
    // EntityOperations.equals.
    return new IPredicate<BaseFieldNode>() {
      public boolean matches(BaseFieldNode fieldNode) {
        if (!(fieldNode instanceof CustomFieldNode)) {
          return false;
        }
        CustomFieldNode customFieldNode = (CustomFieldNode) fieldNode;
        return EntityOperations.equals(customFieldNode.getCategory().getCustomFieldPrototype(), expected);
      }
    };
  }

  /**
   * Each equalOrBothNull variant is true when both are null or equal, and each notEqualOrBothNull
   * variant is its negation.
   */
  private static boolean equalOrBothNull(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean equalOrBothNull1(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean equalOrBothNull2(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean notEqualOrBothNull(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }

  private static boolean equalOrBothNull3(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean notEqualOrBothNull1(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }

  private static boolean notEqualOrBothNull2(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }

  private static boolean notEqualOrBothNull3(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }

  private static boolean equalOrBothNull4(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
