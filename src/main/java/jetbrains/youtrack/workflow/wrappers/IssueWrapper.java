/*
 * Wraps an issue for workflow code and sends field access to one of two accessors: a project
 * custom field found by name, or an issue-link property registered in the valueResolveUtil bean.
 * get, added, removed, getOldValue and isChanged each build an accessor for the name, and fall
 * back to EntityWrapper when neither kind matches. Custom-field accessors read values through the
 * field's prototype and hand change tracking to the superclass under the prototype id. Link
 * accessors derive linked issues from the issue's issueLinks2 links, using the added and removed
 * link sets of the transient entity. Read and write checks use the same lookup.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkImpl;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.EventContext;

public class IssueWrapper extends EntityWrapper {

  protected IssueWrapper(EventContext eventContext, Entity issue) {
    super(eventContext, issue);
  }

  /**
   * A fresh accessor is looked up on every call, and a custom field takes precedence over a link
   * property with the same name.
   */
  @Override
  public Object get(String fieldName) {
    IssuePropertyAccessor propertyAccessor = getPropertyAccessor(fieldName);
    return (propertyAccessor != null ? propertyAccessor.get() : super.get(fieldName));
  }

  @Override
  public Object added(String fieldName) {
    IssuePropertyAccessor propertyAccessor = getPropertyAccessor(fieldName);
    return (propertyAccessor != null ? propertyAccessor.added() : super.added(fieldName));
  }

  @Override
  public Object removed(String fieldName) {
    IssuePropertyAccessor propertyAccessor = getPropertyAccessor(fieldName);
    return (propertyAccessor != null ? propertyAccessor.removed() : super.removed(fieldName));
  }

  @Override
  public Object getOldValue(String fieldName) {
    IssuePropertyAccessor propertyAccessor = getPropertyAccessor(fieldName);
    return (propertyAccessor != null ? propertyAccessor.getOldValue() : super.getOldValue(fieldName));
  }

  @Override
  public boolean isChanged(String fieldName) {
    IssuePropertyAccessor propertyAccessor = getPropertyAccessor(fieldName);
    return (propertyAccessor != null ? propertyAccessor.isChanged() : super.isChanged(fieldName));
  }

  /**
   * Writes go to the superclass with the issue's project as the context entity, without the
   * accessor lookup that reads use.
   */
  @Override
  public IssueWrapper set(String fieldName, Object value) {
    super.set(AssociationSemantics.<Entity>getToOne(getIssue(), "project"), fieldName, value);
    return this;
  }

  /**
   * The field is looked up first through the issue and then by name among the project's fields,
   * and null is returned when neither finds it. The value string is read for the passed entity
   * cast to Issue, even though the field was found through the wrapped issue.
   */
  @Override
  public String getString(Entity entity, String fieldName) {
    Entity field = ((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(getIssue(), "Issue")).getProjectCustomField(fieldName, getIssue());
    if (EntityOperations.<Entity>equals(field, null)) {
      field = CustomFieldPrototypeImpl.findProjectCustomField(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(getIssue(), "project"), "fields")), fieldName);
      if (EntityOperations.<Entity>equals(field, null)) {
        return null;
      }
    }
    return ((ProjectCustomFieldImpl) DnqUtils.<Entity>getPersistentClassInstance(field, "ProjectCustomField")).getValueString(DnqUtils.<Entity>cast(entity, "Issue"), field);
  }

  /**
   * Unlike getString, a missing field raises UnknownFieldException through findProjectCustomField
   * instead of yielding null, and there is no fallback to the project's field list.
   */
  public void setString(String fieldName, String value) {
    Entity field = findProjectCustomField(fieldName);
    ((ProjectCustomFieldImpl) DnqUtils.<Entity>getPersistentClassInstance(field, "ProjectCustomField")).setValueString(getIssue(), value, field);
  }

  private Entity findProjectCustomField(String fieldName) {
    Entity field = ((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(getIssue(), "Issue")).getProjectCustomField(fieldName, getIssue());
    if (EntityOperations.<Entity>equals(field, null)) {
      throw new UnknownFieldException("IssueCustomField", fieldName);
    }
    return field;
  }

  /**
   * Returns null when the name is neither a custom field of the issue nor a known link property.
   * Callers treat null as a reason to defer to the superclass, and access checks treat it as
   * allowed. A link accessor receives the resolver's property name, link type and direction.
   */
  private IssuePropertyAccessor getPropertyAccessor(String fieldName) {
    Entity field = ((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(getIssue(), "Issue")).getProjectCustomField(fieldName, getIssue());
    if (!EntityOperations.<Entity>equals(field, null)) {
      return new CustomFieldPropertyAccessor(fieldName, field);
    }
    IssueLinkValueResolver linkValueResolver = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).findLinkProperty(fieldName);
    if (linkValueResolver != null) {
      return new LinkPropertyAccessor(linkValueResolver.getPropertyName(), linkValueResolver.getIssueLinkType(), linkValueResolver.isOutward());
    }
    return null;
  }

  public boolean canBeReadBy(String fieldName, EntityWrapper user) {
    return isAccessible(fieldName, user, false);
  }

  public boolean canBeWrittenBy(String fieldName, EntityWrapper user) {
    return isAccessible(fieldName, user, true);
  }

  /**
   * The wrapper must hold an entity of type User, otherwise IllegalArgumentException is thrown. A
   * name with no accessor is reported as accessible for both reading and writing.
   */
  private boolean isAccessible(String fieldName, EntityWrapper user, boolean writeAccess) {
    if (notEqualValues(user.getEntity().getType(), "User")) {
      throw new IllegalArgumentException("'user' is an entity of type " + user.getEntity().getType() + ", should be of type User");
    }
    IssuePropertyAccessor propertyAccessor = getPropertyAccessor(fieldName);
    if (propertyAccessor == null) {
      return true;
    }
    return propertyAccessor.isAccessible(DnqUtils.<Entity>cast(user.getEntity(), "User"), writeAccess);
  }

  public Entity getIssue() {
    return DnqUtils.<Entity>cast(getEntity(), "Issue");
  }

  public static IssueWrapper create(EventContext eventContext, Entity issue) {
    return new IssueWrapper(eventContext, issue);
  }

  /**
   * Null-safe inequality: null differs from any non-null value, and two nulls are equal.
   */
  private static boolean notEqualValues(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

  private static boolean equalValues(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Accessors are inner classes, so each call reads the enclosing wrapper's issue through
   * IssueWrapper.this instead of a value captured at construction.
   */
  public abstract class IssuePropertyAccessor {
    public abstract Object get();

    public abstract Object added();

    public abstract Object removed();

    public abstract Object getOldValue();

    public abstract boolean isChanged();

    abstract boolean isAccessible(Entity user, boolean writeAccess);

  }

  public class CustomFieldPropertyAccessor extends IssuePropertyAccessor {
    private String fieldName;
    private Entity field;

    public CustomFieldPropertyAccessor(String fieldName, Entity field) {
      super();
      this.fieldName = fieldName;
      this.field = field;
    }

    /**
     * Values come from the field's prototype. A multi-value field is wrapped as the whole
     * iterable; a single-value field is wrapped as its first value, or as null when there is none.
     */
    @Override
    public Object get() {
      Iterable<Object> values = ((CustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(IssueWrapper.this.getIssue(), AssociationSemantics.<Entity>getToOne(field, "prototype"));
      if (((ProjectCustomFieldImpl) DnqUtils.<Entity>getPersistentClassInstance(field, "ProjectCustomField")).isMultivalue(field)) {
        return IssueWrapper.this.wrap(fieldName, values);
      } else {
        if (Sequence.<Object>fromIterable(values).isEmpty()) {
          return IssueWrapper.this.wrap(fieldName, null);
        } else {
          return IssueWrapper.this.wrap(fieldName, Sequence.<Object>fromIterable(values).first());
        }
      }
    }

    /**
     * Change tracking goes to the superclass keyed by the prototype id, not by the name the caller
     * used. removed, getOldValue and isChanged follow the same rule.
     */
    @Override
    public Object added() {
      return IssueWrapper.super.added(((CustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).getId(AssociationSemantics.<Entity>getToOne(field, "prototype")));
    }

    @Override
    public Object removed() {
      return IssueWrapper.super.removed(((CustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).getId(AssociationSemantics.<Entity>getToOne(field, "prototype")));
    }

    @Override
    public Object getOldValue() {
      return IssueWrapper.super.getOldValue(((CustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).getId(AssociationSemantics.<Entity>getToOne(field, "prototype")));
    }

    @Override
    public boolean isChanged() {
      return IssueWrapper.super.isChanged(((CustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).getId(AssociationSemantics.<Entity>getToOne(field, "prototype")));
    }

    /**
     * Chooses the prototype's write or read permission from the flag and checks it for the user
     * within the field's project.
     */
    @Override
    boolean isAccessible(Entity user, boolean writeAccess) {
      return ((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(user, "User")).hasPermission((writeAccess ? AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(field, "prototype"), "writePermission") : AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(field, "prototype"), "readPermission")), AssociationSemantics.<Entity>getToOne(field, "project"), user);
    }
  }

  public class LinkPropertyAccessor extends IssuePropertyAccessor {
    private String fieldName;
    private Entity issueLinkType;
    private boolean outward;

    public LinkPropertyAccessor(String fieldName, Entity issueLinkType, boolean outward) {
      super();
      this.fieldName = fieldName;
      this.issueLinkType = issueLinkType;
      this.outward = outward;
    }

    /**
     * Wraps the issues currently linked through this accessor's link type and direction, under the
     * property's name.
     */
    @Override
    public Object get() {
      Iterable<Entity> values = filterLinkedIssues(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.<Entity>getToMany(IssueWrapper.this.getIssue(), "issueLinks2")));
      return IssueWrapper.this.wrap(fieldName, values);
    }

    /**
     * Uses the links the transient issue reports as added to issueLinks2. Like removed, it wraps
     * the result with a null field name, unlike get.
     */
    @Override
    public Object added() {
      return IssueWrapper.this.wrap(null, filterLinkedIssues(AssociationSemantics.getAddedLinks((TransientEntity) IssueWrapper.this.getIssue(), "issueLinks2")));
    }

    @Override
    public Object removed() {
      return IssueWrapper.this.wrap(null, filterLinkedIssues(AssociationSemantics.getRemovedLinks((TransientEntity) IssueWrapper.this.getIssue(), "issueLinks2")));
    }

    /**
     * Rebuilds the earlier links as removed links plus current links minus added ones. For
     * example, current {L1,L2} with L2 added and L3 removed gives {L3,L1}. The linked issues are
     * returned unwrapped, unlike get.
     */
    @Override
    public Object getOldValue() {
      Entity issue = IssueWrapper.this.getIssue();
      Iterable<Entity> oldValue = QueryOperations.<Entity>concat(AssociationSemantics.getRemovedLinks((TransientEntity) issue, "issueLinks2"), QueryOperations.<Entity>exclude(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.<Entity>getToMany(issue, "issueLinks2")), AssociationSemantics.getAddedLinks((TransientEntity) issue, "issueLinks2")));
      return filterLinkedIssues(oldValue);
    }

    /**
     * Only added or removed links of this accessor's type and direction count, so changes to other
     * link types report false.
     */
    @Override
    public boolean isChanged() {
      Iterable<Entity> removedIssues = filterLinkedIssues(AssociationSemantics.getRemovedLinks((TransientEntity) IssueWrapper.this.getIssue(), "issueLinks2"));
      Iterable<Entity> addedIssues = filterLinkedIssues(AssociationSemantics.getAddedLinks((TransientEntity) IssueWrapper.this.getIssue(), "issueLinks2"));
      return !QueryOperations.<Entity>isEmpty(removedIssues) || !QueryOperations.<Entity>isEmpty(addedIssues);
    }

    /**
     * Keeps links of issueLinkType and maps each one to the issue at its other end: either end for
     * undirected types; for directed types, the target of links sourced here when outward,
     * otherwise the source of links targeting here. Results form a sequence, so duplicates are
     * kept. With no matching link, an empty Issue iterable is returned before any type is read.
     */
    private Iterable<Entity> filterLinkedIssues(Iterable<Entity> links) {
      Iterable<Entity> issueLinks = Sequence.fromIterable(links).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return equalValues(AssociationSemantics.getToOne(it, "linkType"), issueLinkType);
        }
      });
      if (QueryOperations.<Entity>isEmpty(issueLinks)) {
        return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
      }
      Entity linkType = AssociationSemantics.getToOne(QueryOperations.<Entity>getFirst(issueLinks), "linkType");
      final Iterable<Entity> values;
      // All matched links share issueLinkType, so the first link's directed flag decides the
      // branch for all of them.
      if (!((Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null))) {
        values = Sequence.fromIterable(issueLinks).select(new ISelector<Entity, Entity>() {
          public Entity select(Entity it) {
            return ((IssueLinkImpl) DnqUtils.<Entity>getPersistentClassInstance(it, "IssueLink")).getOpposite(IssueWrapper.this.getIssue(), it);
          }
        });
      } else {
        if (outward) {
          values = Sequence.fromIterable(issueLinks).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return EntityOperations.equals(AssociationSemantics.getToOne(it, "source"), IssueWrapper.this.getIssue());
            }
          }).select(new ISelector<Entity, Entity>() {
            public Entity select(Entity it) {
              return AssociationSemantics.getToOne(it, "target");
            }
          });
        } else {
          values = Sequence.fromIterable(issueLinks).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return EntityOperations.equals(AssociationSemantics.getToOne(it, "target"), IssueWrapper.this.getIssue());
            }
          }).select(new ISelector<Entity, Entity>() {
            public Entity select(Entity it) {
              return AssociationSemantics.getToOne(it, "source");
            }
          });
        }
      }
      return values;
    }

    /**
     * Link properties carry no permission check, so access checks always pass for them.
     */
    @Override
    boolean isAccessible(Entity user, boolean writeAccess) {
      return true;
    }
  }
}
