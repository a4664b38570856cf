/*
 * Implements a custom field whose issue value is at most one User. The value is stored as an
 * undirected association named by the prototype's id: Issue to User is 0..1, and User to Issue is
 * 0..n. Reads and writes go through that association, and registerAssociation adds it to the model
 * metadata only when it is not there yet. install sets up search keywords for users before the
 * base installation.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleUserFieldType extends UserFieldType<Entity> {

  /**
   * Created and listening from construction, before install passes it to UserFilterCreator.
   */
  private final EntityKeyWordInstaller additionalInstaller;

  public SingleUserFieldType() {
    additionalInstaller = UserFilterCreator.createInstaller();
    additionalInstaller.listen();
  }

  @Override
  public void install() {
    KeyWordBundle bundle = (KeyWordBundle) ServiceLocator.getBean("keyWordBundle");
    // Adds an empty prefix tree under the "USER" key of the shared keyword bundle.
    bundle.putTree("USER", new PrefixTree<>(), KeyWordBundle.TreeKeyLocation.SECOND, KeyWordBundle.TreeKeyLocation.SECOND, null);

    // User keywords go to the listening installer, while the "my" and empty-user keywords go to
    // the bundle's simple installer. super.install runs after all of these.
    UserFilterCreator.installKeyWords(additionalInstaller);
    MyFilterCreator.installKeyWords(bundle.simpleInstaller);
    EmptyUserFilterCreator.installKeyWords(bundle.simpleInstaller);

    super.install();
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return createInstaller(false);
  }

  @Override
  public Entity getValue(Entity issue, Entity prototype) {
    // The prototype's id is also the association name, so each prototype owns a separate
    // Issue→User link. The target is cast to "User".
    String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    return DnqUtils.cast(AssociationSemantics.getToOne(issue, id), "User");
  }

  @Override
  public Iterable<Object> getValues(final Entity issue, final Entity prototype) {
    Entity value = getValue(issue, prototype);
    Iterable<Object> values;
    // Returns a sequence of zero or one element: empty when no user is set, otherwise the single
    // user.
    if (EntityOperations.equals(value, null)) {
      values = Sequence.fromIterable(Collections.<Object>emptyList());
    } else {
      values = Sequence.singleton(value);
    }
    return values;
  }

  @Override
  public void setValue(Entity issue, Entity prototype, Entity value) {
    String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    // The user is the "one" end and the issue the "many" end. The same id names both association
    // ends, matching registerAssociation.
    UndirectedAssociationSemantics.setManyToOne(value, id, id, issue);
  }

  @Override
  public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
    // Only the first element is stored; any further values are ignored.
    setValue(issue, prototype, DnqUtils.cast(Sequence.fromIterable(values).first(), "User"));
  }

  @Override
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Entity value) {
    return filter(issues, prototype, value);
  }

  @Override
  public CustomFieldWrapper<Entity, Entity> getFieldWrapper(final Entity issue, final Entity field) {
    return new SingleUserFieldWrapper(issue, field);
  }

  @Override
  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    // Collects the distinct users reached through this prototype's association across the given
    // issues.
    return QueryOperations.selectDistinct(issues, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype));
  }

  @Override
  public void registerAssociation(Entity prototype) {
    ModelMetaData modelMetaData = (ModelMetaData) ServiceLocator.getBean("modelMetaData");
    String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    // The existence check keeps repeated registration from adding a duplicate association. The
    // Issue end is 0..1, so each issue has at most one user; the User end is 0..n.
    if (!((ModelMetaDataImpl) modelMetaData).hasAssociation("Issue", "User", id)) {
      modelMetaData.addAssociation("Issue", "User", AssociationType.Undirected, id, AssociationEndCardinality._0_1, false, true, false, true, id, AssociationEndCardinality._0_n, false, false, false, false);
    }
  }

  @Override
  public void unregisterAssocation(Entity prototype) {
    // Removes the Issue-side association by the prototype's id, the reverse of
    // registerAssociation.
    String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", id);
  }

  @Override
  public DefaultFieldValueRenderer getValueRenderer(String nullValueText) {
    // The renderer receives the empty-value text and the single-value flag, which is false here.
    return new UserFieldValueRenderer(nullValueText, isMultiValue());
  }

  @Override
  public boolean isMultiValue() {
    // A constant false marks the field as single-valued; it feeds the value renderer and the
    // step's "multivalue" parameter.
    return false;
  }

}
