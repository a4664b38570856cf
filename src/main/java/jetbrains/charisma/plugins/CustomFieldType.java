/*
 * Abstract base for one kind of custom field. Subclasses supply the keyword installer, the
 * stand-alone field and project field creation, and they define how values are parsed, stored,
 * read, compared and used to filter issues. The constructor calls the subclass factories and
 * starts the installer listening. getPrototype and getProjectCustomField look an entity up and
 * create it when it is missing, repeating the lookup under a lock on CustomFieldType.class that
 * every field type shares. The string properties hold template and step names set from outside.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class CustomFieldType<T extends Entity, V> implements KeyWordBundleInstaller {

  /**
   * Built once in the constructor and returned by getAloneCustomField.
   */
  private AloneCustomField aloneCustomField;
  /**
   * Created and set listening in the constructor; install() later delegates to it.
   */
  protected CustomFieldKeyWordInstaller installer;
  private String myName;
  private String myEditor;
  private String myEditorMobile;
  private String myCustomCreator;
  private String myCustomFieldDefaultsTemplate;
  private String myProjectStep2;
  private String myProjectStep3;
  private String myProjectStep4;
  private String myPrototypeStep3;
  private String myPrototypeStep4;
  private String myDefaultsRenderer;

  protected CustomFieldType() {
    // These calls run while the superclass is being constructed, so a subclass's
    // createAloneCustomField and createInstaller still see its own fields at their default values.
    this.aloneCustomField = createAloneCustomField();
    this.installer = createInstaller();
    this.installer.listen();
  }

  protected Entity createPrototype(String name) {
    // Called here only from syncCreatePrototype, inside a session of its own and under the class
    // lock.
    return CustomFieldPrototypeImpl.constructor(name, this);
  }

  protected abstract CustomFieldKeyWordInstaller createInstaller();

  protected abstract T createProjectCustomField(Entity project, Entity prototype);

  public abstract V createValueFromString(String valueString);

  public DefaultFieldValueRenderer getValueRenderer(String nullValueText) {
    // The renderer is told whether this type holds several values.
    return new DefaultFieldValueRenderer(nullValueText, isMultiValue());
  }

  public abstract CustomFieldWrapper<T, V> getFieldWrapper(Entity prototype, T field);

  public boolean hasChanges(Entity issue, Entity field) {
    // The field's id, taken from its CustomFieldPrototype class, is passed with the issue to
    // EntityOperations.hasChanges, so the answer is whether the issue has pending changes under
    // that id.
    return EntityOperations.hasChanges((TransientEntity)issue, ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field));
  }

  public abstract void setValue(Entity issue, Entity field, V value);

  public abstract void setValues(Entity issue, Entity field, Iterable<Object> values);

  public abstract V getValue(Entity prototype, Entity issue);

  public abstract Iterable<Object> getValues(Entity prototype, Entity issue);

  public Iterable<Object> sortValues(Iterable<Object> values) {
    // Sorts in ascending order using the subclass's compare; for example, if compare orders
    // numbers, the values 3, 1, 2 come back as 1, 2, 3.
    return Sequence.fromIterable(values).sort(new Comparator<Object>() {
      public int compare(Object a, Object b) {
        return CustomFieldType.this.compare(a, b);
      }
    }, true);
  }

  public abstract int compare(Object a, Object b);

  public abstract boolean isMultiValue();

  public abstract Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, V value);

  public T getProjectCustomField(final Entity project, final Entity prototype) {
    // First lookup, without a lock: the first ProjectCustomField among the project's fields whose
    // prototype link equals the given prototype.
    T result = (T) QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinkEqual("prototype", prototype)));
    if (EntityOperations.equals(result, null)) {
      // create the project field on demand and apply the prototype's defaults
      synchronized (CustomFieldType.class) {
        // The query is repeated under the lock because another thread may have created the field
        // between the first lookup and taking the lock.
        result = (T) QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinkEqual("prototype", prototype)));
        if (EntityOperations.equals(result, null)) {
          result = this.createProjectCustomField(project, prototype);
          // Defaults are applied only to a field created just now, and only when the prototype has
          // a defaults entity.
          if (!EntityOperations.equals(AssociationSemantics.getToOne(prototype, "defaults"), null)) {
            ((CustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(prototype, "defaults"), "CustomFieldDefaults")).apply(result, AssociationSemantics.getToOne(prototype, "defaults"));
          }
        }
      }
    }
    return result;
  }

  public Entity getPrototype(String customFieldName) {
    // Unlocked lookup by name; only a miss goes on to the locked creation path.
    Entity result = CustomFieldPrototypeImpl.findPrototype(customFieldName);
    if (EntityOperations.equals(result, null)) {
      result = this.syncCreatePrototype(customFieldName);
    }
    return result;
  }

  public Entity syncCreatePrototype(final String customFieldName) {
    synchronized (CustomFieldType.class) {
      // Looked up again inside the lock, so a prototype created by another caller in the meantime
      // is returned rather than created a second time.
      Entity result = CustomFieldPrototypeImpl.findPrototype(customFieldName);
      if (EntityOperations.equals(result, null)) {
        // suspend the caller's session while the prototype is created in a session of its own
        final TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
        if (outerSession != null) {
          TransientStoreUtil.suspend(outerSession);
        }
        try {
          {
            final TransientStoreSession session = DnqUtils.beginTransientSession("syncCreatePrototype_0", false);
            try {
              result = this.createPrototype(customFieldName);
            } catch (Throwable ex) {
              // On failure the session is aborted and a new RuntimeException is thrown, and the
              // finally block below still reaches commit.
              TransientStoreUtil.abort(ex, session);
              throw new RuntimeException("Actual throws is inside about.");
            } finally {
              TransientStoreUtil.commit(session);
            }
          }
        } finally {
          // Runs in finally, so the caller's session is resumed whether creation succeeded or
          // threw.
          if (outerSession != null) {
            DnqUtils.resumeTransientSession(outerSession);
          }
        }
      }
      // Either the prototype found under the lock or the one just created.
      return result;
    }
  }

  public boolean isHidden() {
    return false;
  }

  public boolean permitsDefaultValue() {
    return true;
  }

  /**
   * Does nothing by default; subclasses may override it.
   */
  public void registerAssociation(Entity prototype) {
  }

  public void unregisterAssocation(Entity prototype) {
  }

  public void install() {
    // Delegates to the installer built in the constructor.
    this.installer.install();
  }

  /**
   * Ignores the map by default; subclasses may override it.
   */
  public void setDefaults(Entity prototype, Map<String, String> defaultsMap) {
  }

  public Map<String, String> getDefaults(Entity prototype) {
    // Returns a new empty map on each call. 16 and 0.75 are LinkedHashMap's usual initial capacity
    // and load factor, and false keeps insertion order rather than access order.
    return MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float)0.75, false));
  }

  /**
   * Does nothing by default; subclasses may override it.
   */
  public void checkAutoAttachedConstraints(Entity defaults) {
  }

  public AloneCustomField getAloneCustomField() {
    return this.aloneCustomField;
  }

  protected abstract AloneCustomField createAloneCustomField();


  @Deprecated
  public String getEditorTabName() {
    return "";
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getEditor() {
    return myEditor;
  }

  public void setEditor(String value) {
    myEditor = value;
  }

  public String getEditorMobile() {
    return myEditorMobile;
  }

  public void setEditorMobile(String value) {
    myEditorMobile = value;
  }

  public String getCustomCreator() {
    return myCustomCreator;
  }

  public void setCustomCreator(String value) {
    myCustomCreator = value;
  }

  public String getCustomFieldDefaultsTemplate() {
    return myCustomFieldDefaultsTemplate;
  }

  public void setCustomFieldDefaultsTemplate(String value) {
    myCustomFieldDefaultsTemplate = value;
  }

  public String getProjectStep2() {
    return myProjectStep2;
  }

  public void setProjectStep2(String value) {
    myProjectStep2 = value;
  }

  public String getProjectStep3() {
    return myProjectStep3;
  }

  public void setProjectStep3(String value) {
    myProjectStep3 = value;
  }

  public String getProjectStep4() {
    return myProjectStep4;
  }

  public void setProjectStep4(String value) {
    myProjectStep4 = value;
  }

  public String getPrototypeStep3() {
    return myPrototypeStep3;
  }

  public void setPrototypeStep3(String value) {
    myPrototypeStep3 = value;
  }

  public String getPrototypeStep4() {
    return myPrototypeStep4;
  }

  public void setPrototypeStep4(String value) {
    myPrototypeStep4 = value;
  }

  public String getDefaultsRenderer() {
    return myDefaultsRenderer;
  }

  public void setDefaultsRenderer(String value) {
    myDefaultsRenderer = value;
  }
}
