/*
 * Defines a custom field whose value on an issue is at most one UserGroup, stored as an undirected
 * Issue-to-UserGroup link named by the field prototype's id. registerAssociation must add that
 * link to the model metadata before values can be read or written through it, and
 * unregisterAssocation removes it. Reading, writing, filtering and selecting distinct values all
 * resolve the same id and use it as the link name. Besides the keyword parser from
 * createInstaller, a second group installer is created and listening from construction and is
 * installed together with it.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleGroupFieldType extends CustomFieldType<Entity, Entity> {
  /**
   * Created and set listening in the constructor, then installed by install alongside the field's
   * own keywords.
   */
  private final EntityKeyWordInstaller additionalInstaller;

  public SingleGroupFieldType() {
    additionalInstaller = GroupFilterCreator.createInstaller();
    additionalInstaller.listen();
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserSingleGroupField>(this) {
      @Override
      protected ParserSingleGroupField toField(Entity entity) {
        return new ParserSingleGroupField(entity);
      }

    };
  }

  @Override
  public void install() {
    // Group keywords are installed before the field's own keywords in super.install.
    GroupFilterCreator.installKeyWords(additionalInstaller);
    super.install();
  }

  @Override
  public DefaultFieldValueRenderer getValueRenderer(String nullValueText) {
    return new GroupFieldValueRenderer(nullValueText, isMultiValue());
  }

  @Override
  protected AloneCustomField createAloneCustomField() {
    return new ParserAloneGroupField(this);
  }

  @Override
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Entity value) {
    // The prototype id doubles as the link name, so LinkEqual keeps only issues whose link points
    // at the given group.
    final String id = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    return QueryOperations.query(issues, "Issue", new LinkEqual(id, value));
  }

  @Override
  public int compare(final Object value1, final Object value2) {
    // a group without a name is treated as "All Users"
    String name1 = (String)PrimitiveAssociationSemantics.get(DnqUtils.cast(value1, "UserGroup"), "name", String.class, "All Users");
    String name2 = (String)PrimitiveAssociationSemantics.get(DnqUtils.cast(value2, "UserGroup"), "name", String.class, "All Users");

    // Case is ignored, so "Developers" and "developers" compare as 0; a group with no name sorts
    // as "All Users".
    return name1.compareToIgnoreCase(name2);
  }

  public String createStringFromValue(Entity value) {
    return null;
  }

  @Override
  public Entity createValueFromString(String value) {
    return null;
  }

  @Override
  protected Entity createProjectCustomField(final Entity project, final Entity prototype) {
    return GroupProjectCustomFieldImpl.constructor(project, prototype);
  }

  public Iterable<Entity> selectValues(Iterable<Entity> query, Entity customField) {
    final String id = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(customField, "CustomFieldPrototype")).getId(customField);
    // Returns the distinct groups linked through this field across the issues in the query.
    return QueryOperations.selectDistinct(query, id);
  }

  @Override
  public void registerAssociation(Entity customField) {
    String linkName;
    ModelMetaData mmd = (ModelMetaData)ServiceLocator.getBean("modelMetaData");
    linkName = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(customField, "CustomFieldPrototype")).getId(customField);
    // Returning early keeps repeated registration from adding the association twice.
    if (((ModelMetaDataImpl)mmd).hasAssociation("Issue", "UserGroup", linkName)) {
      return;
    }
    // Each issue links to at most one group through this field (0..1), while a group may be linked
    // from many issues (0..n); both ends use linkName.
    mmd.addAssociation("Issue", "UserGroup", AssociationType.Undirected, linkName, AssociationEndCardinality._0_1, false, true, false, true, linkName, AssociationEndCardinality._0_n, false, false, false, false);
  }

  @Override
  public void unregisterAssocation(final Entity customField) {
    ModelMetaData mmd = (ModelMetaData)ServiceLocator.getBean("modelMetaData");
    // The association is removed by Issue and link name alone.
    mmd.removeAssociation("Issue", ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(customField, "CustomFieldPrototype")).getId(customField));
  }

  @Override
  public boolean isMultiValue() {
    return false;
  }

  @Override
  public Iterable<Object> getValues(Entity issue, Entity field) {
    // getValue's single result is wrapped as a one-element sequence for callers expecting several
    // values.
    return Sequence.<Object>singleton(getValue(issue, field));
  }

  @Override
  public Entity getValue(Entity issue, Entity field) {
    return DnqUtils.cast(AssociationSemantics.getToOne(issue, ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field)), "UserGroup");
  }

  @Override
  public void setValues(Entity issue, Entity field, Iterable<Object> values) {
    // Only the first value is stored; any further values are ignored because the field holds one
    // group.
    setValue(issue, field, DnqUtils.cast(Sequence.fromIterable(values).first(), "UserGroup"));
  }

  @Override
  public void setValue(Entity issue, Entity field, Entity value) {
    final String id = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field);
    // The link name is used for both association ends, matching what registerAssociation sets up.
    UndirectedAssociationSemantics.setManyToOne(value, id, id, issue);
  }

  @Override
  public CustomFieldWrapper<Entity, Entity> getFieldWrapper(Entity issue, Entity field) {
    return new SingleGroupFieldWrapper(issue, field);
  }
}
