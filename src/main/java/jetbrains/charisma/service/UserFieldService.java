/*
 * Static helpers for user and group entities used by search keywords and commands. The find
 * methods hand keyword lookup to the user, MyFilterCreator and empty-user filter creators. Two
 * small methods give a user's display name and a command executor factory.
 * processUserFieldsBeforeGroupMerge moves references to a group that is being merged away onto the
 * surviving group, both in user bundles and in the issue values of group custom fields.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.customfields.complex.user.EmptyUserFilterCreator;
import jetbrains.charisma.customfields.complex.user.MyFilterCreator;
import jetbrains.charisma.customfields.complex.user.UserFilterCreator;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserFieldService {
  public static IFilterField findUserField(KeyWordBundle _this, Entity user) {
    return UserFilterCreator.findKeyWord(_this, user);
  }

  public static IFilterField findMyField(KeyWordBundle _this) {
    return MyFilterCreator.findKeyWord(_this);
  }

  public static IFilterField findEmptyUserField(KeyWordBundle _this) {
    return EmptyUserFilterCreator.findKeyWord(_this);
  }

  /**
   * Returns the user's login, or "<no user>" when the login property has no value; a null user
   * gives "No User".
   */
  public static String getFilterFieldName(Entity _this) {
    return (!(EntityOperations.equals(_this, null)) ? (String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>") : "No User");
  }

  public static ICommandExecutorFactory createExecutorFactory(Entity _this) {
    return new UserFilterCreator(_this, 0);
  }

  /**
   * Moves references from merged to _this in two passes. The first pass relinks the groups of
   * every UsersBundle that contains merged. The second pass rewrites the values of issues whose
   * group custom fields hold merged. The method itself changes only these references and leaves
   * the merged entity as it is.
   */
  public static void processUserFieldsBeforeGroupMerge(final Entity _this, final Entity merged) {
    Iterable<Entity> bundles = QueryOperations.query(null, "UsersBundle", new LinkEqual("groups", merged));
    Sequence.fromIterable(bundles).visitAll(new IVisitor<Entity>() {
      public void visit(Entity b) {
        DirectedAssociationSemantics.removeToMany(b, "groups", merged);
        DirectedAssociationSemantics.createToMany(b, "groups", _this);
      }
    });
    // Each distinct prototype behind a GroupProjectCustomField is handled once, even when several
    // project fields share it.
    Iterable<Entity> fieldTypes = QueryOperations.selectDistinct(QueryOperations.<Entity>queryGetAll("GroupProjectCustomField"), "prototype");
    Sequence.fromIterable(fieldTypes).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        // Issues are matched by a link, named by the prototype's id, that points to merged.
        Iterable<Entity> issues = QueryOperations.query(QueryOperations.<Entity>queryGetAll("Issue"), "Issue", new LinkEqual(((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(it, "CustomFieldPrototype")).getId(it), merged));
        Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {
          public void visit(Entity issue) {
            List<Object> values = Sequence.fromIterable((((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(it, "CustomFieldPrototype")).getValues(issue, it))).toListSequence();
            // merged is removed, and _this is added only when absent, so an issue that held both
            // ends up holding _this once. For example, [merged, B] becomes [B, _this], and [_this,
            // merged] becomes [_this].
            ListSequence.fromList(values).removeElement(merged);
            if (!(ListSequence.fromList(values).contains(_this))) {
              ListSequence.fromList(values).addElement(_this);
            }
            ((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(it, "CustomFieldPrototype")).setValues(issue, values, it);
          }
        });
      }
    });
  }
}
