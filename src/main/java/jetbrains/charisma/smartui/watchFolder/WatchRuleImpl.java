/*
 * Implements WatchRule entities, which tie an owner entity to a watch folder and keep their
 * settings in an integer "mask" property. RuleType values read and change that mask through set,
 * toggle and is, and merge combines another rule's mask into this one. A new rule starts with mask
 * 0, which isEmpty reports as empty. getOrCreate finds the owner's rule in a folder or creates
 * one. A per-thread flag lets callers switch notifications off and on again.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

/**
 * <WatchRule> entity
 */
public class WatchRuleImpl extends BasePersistentClassImpl {

  /**
   * Entity type name, used both to register this instance in run and to look it up again in
   * constructor.
   */
  private static String __ENTITY_TYPE__ = "WatchRule";
  /**
   * Holds a marker object while notifications are off for the current thread; no marker means
   * enabled, so every thread starts enabled.
   */
  private static final ThreadLocal<Object> NOTIFICATION_DISABLED = new ThreadLocal<Object>();


  @Override
  public void run() {
    // Registration lets the static constructor fetch this instance later through
    // getPersistentClassInstance.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  //construction

  protected Entity _constructor(Entity owner, Entity watchFolder, String className) {
    // The rule joins the owner's watchRules and is aggregated into the folder's watchRules. Its
    // mask starts at 0, so isEmpty is true until some type is set.
    Entity wr = super._constructor(className);
    UndirectedAssociationSemantics.setManyToOne(owner, "watchRules", "owner", wr);
    AggregationAssociationSemantics.setManyToOne(watchFolder, "watchRules", "watchFolder", wr);
    PrimitiveAssociationSemantics.set(wr, "mask", 0, Integer.class);
    return wr;
  }


  //business logic

  public void set(RuleType type, boolean isSet, Entity __this__) {
    // RuleType computes the new mask from the stored one. The stored value is unboxed, which
    // relies on a non-null mask, and that holds for rules built by _constructor.
    PrimitiveAssociationSemantics.set(__this__, "mask", type.set((Integer) PrimitiveAssociationSemantics.get(__this__, "mask", Integer.class, null), isSet), Integer.class);
  }

  public void toggle(RuleType type, Entity __this__) {
    PrimitiveAssociationSemantics.set(__this__, "mask", type.toggle((Integer) PrimitiveAssociationSemantics.get(__this__, "mask", Integer.class, null)), Integer.class);
  }

  public void merge(Entity wr, Entity __this__) {
    // Bitwise OR keeps every flag set in either rule, e.g. masks 5 (0b101) and 3 (0b011) give 7
    // (0b111); wr's own mask is left unchanged.
    PrimitiveAssociationSemantics.set(__this__, "mask", (Integer) PrimitiveAssociationSemantics.get(__this__, "mask", Integer.class, null) | (Integer) PrimitiveAssociationSemantics.get(wr, "mask", Integer.class, null), Integer.class);
  }


  //queries

  public boolean is(RuleType type, Entity __this__) {
    return type.is((Integer) PrimitiveAssociationSemantics.get(__this__, "mask", Integer.class, null));
  }

  public boolean isEmpty(Entity __this__) {
    return ((Integer) PrimitiveAssociationSemantics.get(__this__, "mask", Integer.class, null)) == 0;
  }


  //construction

  private static Entity constructor(Entity owner, Entity watchFolder) {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, watchFolder, __ENTITY_TYPE__);
  }

  @SuppressWarnings("ConstantConditions")
  public static Entity getOrCreate(Entity owner, @NotNull Entity watchFolder) {
    Entity result = null;
    // Loops until a rule is found or created. A creation that fails only on unique-index
    // violations leaves result null, so the query runs again and picks up the rule that already
    // exists.
    while (EntityOperations.equals(result, null)) {
      result = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(watchFolder, "watchRules")), "WatchRule", new LinkEqual("owner", owner)));
      if (EntityOperations.equals(result, null)) {
        // For a folder that is still new, the rule list is scanned directly for this owner, and if
        // none matches the rule is created in the current session.
        if (EntityOperations.isNew(watchFolder)) {
          for (Entity rule : new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(watchFolder, "watchRules"))) {
            if (EntityOperations.equals(AssociationSemantics.getToOne(rule, "owner"), owner)) {
              return rule;
            }
          }
          //if were here then no rule found
          result = WatchRuleImpl.constructor(owner, watchFolder);
        } else {
          // For a stored folder, the rule is created in a separate transient session. The caller's
          // session, if any, is suspended first and resumed in the finally block whether creation
          // succeeds or fails.
          try {
            TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
            if (superSession != null) {
              TransientStoreUtil.suspend(superSession);
            }
            Entity created;
            try {
              TransientStoreSession transientSession = DnqUtils.beginTransientSession("getOrCreate_0", false);
              try {
                created = WatchRuleImpl.constructor(owner, watchFolder);
              } catch (Throwable t2) {
                TransientStoreUtil.abort(t2, transientSession);
                throw new RuntimeException("Actual throws is inside about.");
              } finally {
                TransientStoreUtil.commit(transientSession);
              }
            } finally {
              if (superSession != null) {
                DnqUtils.resumeTransientSession(superSession);
              }
            }
            result = created;
          } catch (ConstraintsValidationException t) {
            // Any cause other than UniqueIndexViolationException makes the exception propagate; a
            // null cause list or one with only unique-index causes is swallowed and the loop
            // repeats.
            boolean rethrowFlag = false;
            Iterable<DataIntegrityViolationException> causes2 = t.getCauses();
            if (causes2 != null) {
              for (DataIntegrityViolationException cause : causes2) {
                if (!(cause instanceof UniqueIndexViolationException)) {
                  rethrowFlag = true;
                  break;
                }
              }
            }
            if (rethrowFlag) {
              throw t;
            }
          }
        }
      }
    }
    return result;
  }


  //notification

  public static void setNotificationEnabled(boolean enabled) {
    // Enabling removes the marker and disabling stores a fresh one. The setting affects only the
    // calling thread, which is what isNotificationEnabled reports.
    if (enabled) {
      NOTIFICATION_DISABLED.remove();
    } else {
      NOTIFICATION_DISABLED.set(new Object());
    }
  }

  public static boolean isNotificationEnabled() {
    return NOTIFICATION_DISABLED.get() == null;
  }
}
