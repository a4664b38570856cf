/*
 * Supplies a multi-version custom field whose values live in a shared bundle named "Versions". The
 * field type is a Spring bean, and new values are created through the bundle's FieldBundle
 * behaviour. getFieldBundle looks the bundle up in the caller's session. If the bundle is absent,
 * it suspends that session, checks again under the instance lock, creates the bundle in a session
 * of its own, and then resumes the caller. insertMissingValues moves old version entities into
 * elements of each project's bundle, copying release data and order. checkValue accepts an old
 * value only when it belongs to the same project as the issue.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.version.MultiVersionFieldType;
import jetbrains.charisma.customfields.complex.version.ProjectVersionImpl;
import jetbrains.charisma.customfields.complex.version.ProjectVersionsBundleImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueVersionsSuppliedField extends BaseBundleSuppliedField {

  @Override
  protected CustomFieldType getCustomFieldType() {
    // The bean is fetched by name on every call and cast to MultiVersionFieldType, so a bean of
    // any other class under that name throws ClassCastException.
    return ((MultiVersionFieldType) ServiceLocator.getBean("multiVersionFieldType"));
  }

  @Override
  protected Entity createValue(String value, Entity bundle) {
    // The bundle is passed both as the behaviour's receiver and as its argument, so the new
    // element is created in the given bundle.
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(value, bundle);
  }

  @Override
  public String getDefaultValueName() {
    // Returns null, so this field names no default value.
    return null;
  }

  @Override
  public Entity getFieldBundle() {
    // The first lookup runs in the caller's session without the lock, so when the bundle already
    // exists the cost is one query.
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", BUNDLE_NAME)));
    if (EntityOperations.equals(bundle, null)) {
      // Look up again under the lock and create the bundle in a separate session if still missing
      synchronized (this) {
        // The caller's session is suspended so that creation commits on its own, and the outer
        // finally resumes it even when creation fails.
        TransientStoreSession currentExternal = DnqUtils.getCurrentTransientSession();
        if (currentExternal != null) {
          TransientStoreUtil.suspend(currentExternal);
        }
        try {
          TransientStoreSession session = DnqUtils.beginTransientSession("getFieldBundle_0", false);
          try {
            // The query is repeated under the lock because another thread using this instance may
            // have created the bundle after the first check; without it a second "Versions" bundle
            // could be made.
            bundle = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", BUNDLE_NAME)));
            if (EntityOperations.equals(bundle, null)) {
              bundle = ProjectVersionsBundleImpl.constructor(BUNDLE_NAME);
            }
          } catch (Throwable e) {
            // Control reaches the following throw only if abort returns without throwing.
            TransientStoreUtil.abort(e, session);
            throw new RuntimeException("Actual throws is inside about.");
          } finally {
            TransientStoreUtil.commit(session);
          }
        } finally {
          if (currentExternal != null) {
            DnqUtils.resumeTransientSession(currentExternal);
          }
        }
      }
    }

    return bundle;
  }

  @Override
  public byte getAttachBundlePolicy() {
    return 1;
  }

  @Override
  protected boolean canHaveNullValue() {
    // Returning true lets this field hold an empty value.
    return true;
  }

  @Override
  public void insertMissingValues(String oldEntityNameProperty, Iterable<Entity> oldValues) {
    {
      // This counter is both the count of entities handled and the skip offset for the next batch.
      int entitesProcessed = 0;
      boolean goon = true;
      // Old values are processed in batches of 1000 with an intermediate commit after each one
      while (goon) {
        // The flag is set again only when a batch yields an entity, so the loop ends after the
        // first empty pass, and an empty input costs one query.
        goon = false;
        // For example, with 2000 handled this skips 2000 and takes 2000 + 1000 - 2000 = 1000,
        // which are entities 2000 to 2999, copied into a list.
        for (Entity version : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(oldValues, entitesProcessed), entitesProcessed + 1000 - entitesProcessed)).toListSequence()) {
          Entity project = AssociationSemantics.getToOne(version, "project");
          Entity field = DnqUtils.cast(getProjectField(project, true), "BundleProjectCustomField");
          String oldValueName = (String) PrimitiveAssociationSemantics.get(version, oldEntityNameProperty, String.class, null);
          String newValueName = getNewValueName(oldValueName);
          // Looks for an element with the mapped name in the project's bundle; when one exists
          // nothing is copied, so a rerun does not duplicate versions.
          Entity correspondingField = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children")), "Field", new PropertyEqual("name", newValueName)));
          if (EntityOperations.equals(correspondingField, null)) {
            // The new version first gets the bundle's highest ordinal plus one, so a highest of 4
            // gives 5; the ordinal is then overwritten below with the old element order, or 0 when
            // that is unset.
            Entity projectVersion = ProjectVersionImpl.constructor(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getHighestOrdinal(AssociationSemantics.getToOne(field, "bundle")) + 1, newValueName, DnqUtils.cast(AssociationSemantics.getToOne(field, "bundle"), "ProjectVersionsBundle"));
            PrimitiveAssociationSemantics.set(projectVersion, "releaseDate", (Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null));
            // Missing flags become false and a missing description becomes an empty string;
            // releaseDate is copied as it is and may be null.
            PrimitiveAssociationSemantics.set(projectVersion, "released", (Boolean) PrimitiveAssociationSemantics.get(version, "released", Boolean.valueOf(false)), Boolean.class);
            PrimitiveAssociationSemantics.set(projectVersion, "archived", (Boolean) PrimitiveAssociationSemantics.get(version, "archived", Boolean.valueOf(false)), Boolean.class);
            PrimitiveAssociationSemantics.set(projectVersion, "description", (String) PrimitiveAssociationSemantics.get(version, "description", ""), String.class);
            PrimitiveAssociationSemantics.set(projectVersion, "ordinal", (Integer) PrimitiveAssociationSemantics.get(version, "_int_element_order_Project_versions", Integer.valueOf(0)), Integer.class);
          }
          goon = true;
          entitesProcessed++;
          // The commit runs after every entity, not once per batch, so work already done is
          // persisted if a later entity fails.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
      }
    }
  }

  @Override
  public boolean checkValue(Entity issue, Entity oldEntity) {
    // The two values match when the issue and the old value point to the same project entity.
    return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(oldEntity, "project"));
  }

  private static final String BUNDLE_NAME = "Versions";
}
