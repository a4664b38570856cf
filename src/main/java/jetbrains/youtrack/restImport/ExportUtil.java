/*
 * Builds the exported field list for one issue: first the project's custom fields in their sorted
 * order, then a fixed sequence of built-in fields such as number, summary, dates, reporter,
 * voters, watchers and group. addFieldBean decides what enters the list: a required field is
 * always added, and an optional one only when its values are non-empty and contain no null. The
 * work runs in a transient session that is opened, aborted and committed here only when no session
 * was active on entry.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExportUtil {
  public static List<FieldBean> getFields(final Entity issue) {
    List<FieldBean> fieldBeans = ListSequence.fromList(new ArrayList<FieldBean>());

    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("getFields_0");

    try {
      // The project's getSortedFields supplies the custom fields, and each becomes a FieldBean
      // bound to this issue, so their order in the result follows that sort.
      ListSequence.fromList(fieldBeans).addSequence(Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project")).getSortedFields(AssociationSemantics.getToOne(issue, "project"))).select(new ISelector<Entity, FieldBean>() {
        public FieldBean select(Entity it) {
          return new FieldBean(it, issue);
        }
      }));

      // number
      addFieldBean(fieldBeans, "numberInProject", Sequence.singleton((Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null)), true);
      // summary
      addFieldBean(fieldBeans, "summary", Sequence.singleton((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)), true);
      // description
      addFieldBean(fieldBeans, "description", Sequence.singleton(PrimitiveAssociationSemantics.getBlobAsString(issue, "description")), false);
      // created
      addFieldBean(fieldBeans, "created", Sequence.singleton((Long) PrimitiveAssociationSemantics.get(issue, "created", null)), true);
      // updated
      addFieldBean(fieldBeans, "updated", Sequence.singleton((Long) PrimitiveAssociationSemantics.get(issue, "updated", null)), false);
      // reporterName
      addFieldBean(fieldBeans, "reporterName", Sequence.singleton((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>")), true);
      // updaterName
      addFieldBean(fieldBeans, "updaterName", Sequence.singleton((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "login", String.class, "<no user>")), false);
      // resolved
      addFieldBean(fieldBeans, "resolved", Sequence.singleton((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)), false);
      // voterName
      addFieldBean(fieldBeans, "voterName", Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(issue, "voters"))).select(new ISelector<Entity, String>() {
        // Each voter becomes its login, with "<no user>" as the fallback; an issue without voters
        // gives an empty sequence, so the optional voterName field is left out.
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
        }
      }), false);
      // watcherName
      addFieldBean(fieldBeans, "watcherName", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTagWatchers(new RuleType[]{RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE}, issue), false);
      // permittedGroup
      addFieldBean(fieldBeans, "permittedGroup", Sequence.singleton((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "permittedGroup"), "name", String.class, "All Users")), false);

      // For example, an unresolved issue with no description yields singleton(null) for both, so
      // both optional fields are skipped, while a null numberInProject is still added because it
      // is required. Reporter and updater logins fall back to "<no user>", so those values are
      // never null.
      return fieldBeans;

    } catch (Throwable ex) {
      // Only a session opened here is aborted; a caller's session is left for its owner to handle.
      if (isNewSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      // Checked throwables are wrapped so the method needs no throws clause.
      throw new RuntimeException(ex);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * A null or empty value, or one holding any null element, counts as absent; required overrides
   * that, so a required field may carry a null element.
   */
  private static <T> void addFieldBean(List<FieldBean> fieldBeans, String name, Iterable<T> value, boolean required) {
    if (((value != null && Sequence.fromIterable(value).isNotEmpty() && Sequence.fromIterable(value).all(new IWhereFilter<T>() {
      public boolean accept(T it) {
        return it != null;
      }
    })) || required)) {
      ListSequence.fromList(fieldBeans).addElement(new FieldBean(name, value));
    }
  }
}
