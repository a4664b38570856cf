/*
 * Implements the MatrixReportAxis persistent class: an axis of a report, defined either by a
 * stored predefined-field presentation string or by a link to a custom field prototype. setField
 * writes one of the two and clears the other, and getField turns the stored value back into a
 * BaseField. Before each flush, the trigger checks that an axis field is set and that the axis
 * belongs to an X or Y report. For axes that already existed, the trigger also touches the owning
 * report.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({"NullableProblems", "UnusedDeclaration"})
public class MatrixReportAxisImpl extends BasePersistentClassImpl {

  public MatrixReportAxisImpl() {
    super();

  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__,this);

  }

  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    return entity;
  }

  // The presentation is stored in the property spelled "predefindFieldPresentation"; every read
  // and write in this class uses that spelling.
  protected Entity _constructor(String predefinedFieldPresentation, String entityType) {
    Entity entity = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(entity, "predefindFieldPresentation", predefinedFieldPresentation, String.class);
    return entity;
  }

  protected Entity _constructor(Entity customFieldPrototype, String entityType) {
    Entity entity = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(entity, "customFieldPrototype", customFieldPrototype);
    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Fails when both the presentation and the prototype are absent. For a removed entity the
    // exception is built without the entity itself.
    if (PrimitiveAssociationSemantics.<String>get(entity, "predefindFieldPresentation", String.class, null) == null && EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "customFieldPrototype"), null)) {
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Axis field is required")) : new ConstraintsValidationException(new UserConstraintValidationException("Axis field is required", (TransientEntity) entity)));
    };
    // An axis must be attached as an X axis or a Y axis of some report.
    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "asXReport"), null) && EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "asYReport"), null)) {
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("No containing report set for the axis")) : new ConstraintsValidationException(new UserConstraintValidationException("No containing report set for the axis", (TransientEntity) entity)));
    };
    // Skipped for new axes. For existing ones, asXReport is used when set, otherwise asYReport,
    // and touch is called on that IssueReport.
    if (!(EntityOperations.isNew(entity))) {
      Entity report = (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "asXReport"), null) ? AssociationSemantics.<Entity>getToOne(entity, "asYReport") : AssociationSemantics.<Entity>getToOne(entity, "asXReport"));
      ((IssueReportImpl) DnqUtils.getPersistentClassInstance(report, "IssueReport")).touch(report);
    }

  }

  // Any BaseField that is neither a PredefinedField nor a CategorizedCustomField leaves the entity
  // unchanged.
  public void setField(BaseField field, Entity entity) {
    if (field instanceof PredefinedField) {
      PrimitiveAssociationSemantics.set(entity, "predefindFieldPresentation", (((PredefinedField) field).getPresentation()), String.class);
      DirectedAssociationSemantics.setToOne(entity, "customFieldPrototype", null);
    } else if (field instanceof CategorizedCustomField) {
      PrimitiveAssociationSemantics.set(entity, "predefindFieldPresentation", null, String.class);
      DirectedAssociationSemantics.setToOne(entity, "customFieldPrototype", ((CategorizedCustomField) field).getCustomFieldPrototype());
    }
  }

  public BaseField getField(final Entity entity) {
    // An empty presentation string counts as unset here and falls through to the prototype branch,
    // although the flush check only rejects null.
    if (StringUtils.isNotEmpty(PrimitiveAssociationSemantics.<String>get(entity, "predefindFieldPresentation", String.class, null))) {
      // Returns the first PredefinedField whose presentation equals the stored string, or null
      // when none matches.
      return Sequence.fromIterable(((Iterable<PredefinedField>) PredefinedField.values())).findFirst(new IWhereFilter<PredefinedField>() {
        public boolean accept(PredefinedField it) {
          return isEqual(it.getPresentation(), PrimitiveAssociationSemantics.<String>get(entity, "predefindFieldPresentation", String.class, null));
        }
      });
    } else if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "customFieldPrototype"), null)) {
      // Looks up the keyword node for the prototype in the "keyWordBundle" bean and returns its
      // category, or null when no node is found.
      CustomFieldNode node = CustomFieldNode.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), AssociationSemantics.<Entity>getToOne(entity, "customFieldPrototype"));
      return (node != null ? node.getCategory() : null);
    } else {
      return null;
    }
  }

  public static Entity constructor() {
    return ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String predefinedFieldPresentation) {
    return ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(predefinedFieldPresentation, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity customFieldPrototype) {
    return ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(customFieldPrototype, __ENTITY_TYPE__);
  }

  @SuppressWarnings({"UnnecessaryBoxing"})
  private static boolean isEqual(Object value, Object other) {
    // Null-safe equality: null equals only null.
    return (value != null ? value.equals(other) : value == other);
  }


  private static String __ENTITY_TYPE__ = "MatrixReportAxis";
}
