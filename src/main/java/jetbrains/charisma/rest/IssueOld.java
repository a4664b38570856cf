/*
 * Builds a JAXB snapshot of one issue entity as an <issue> element. The entity constructor calls
 * one private eval method per property. Each method reads the issue, its project, or a predefined
 * custom field that it gets through a Spring bean from ServiceLocator. Scalar values become XML
 * attributes. Custom fields not covered by a dedicated attribute, attachments and links become
 * child elements. All values are copied at construction, so later changes to the entity are not
 * reflected, and a null String or Long value produces no attribute.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.customfields.complex.enumeration.MultiEnumFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.predefined.IssueAffectedVersionsSubbliedField;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueBuildSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueFixVersionsSuppliedField;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueSubsystemSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * propOrder must name every mapped field, or JAXB rejects the class, so a new field needs an entry
 * here. Among the child elements it also fixes output order: <links> comes first, then
 * <attachments>, then the <field> elements.
 */
@XmlRootElement(
  name = "issue"
)
@XmlType(
  name = "IssueOld",
  propOrder = {"issueLink", "fileUrl", "field", "permittedGroup", "votes", "jiraId", "resolved", "historyUpdated", "updated", "created", "description", "summary", "numberInProject", "commentsCount", "fixedInBuild", "updaterName", "reporterName", "assigneeName", "projectShortName", "fixedVersion", "id", "affectsVersion", "subsystem", "state", "type", "priority"}
)
public class IssueOld {
  @XmlAttribute(
    name = "priority"
  )
  private String priority;
  @XmlAttribute(
    name = "type"
  )
  private String type;
  @XmlAttribute(
    name = "state"
  )
  private String state;
  @XmlAttribute(
    name = "subsystem"
  )
  private String subsystem;
  @XmlAttribute(
    name = "affectsVersion"
  )
  private String affectsVersion;
  @XmlAttribute(
    name = "id"
  )
  private String id;
  @XmlAttribute(
    name = "fixedVersion"
  )
  private String fixedVersion;
  @XmlAttribute(
    name = "projectShortName"
  )
  private String projectShortName;
  @XmlAttribute(
    name = "assigneeName"
  )
  private String assigneeName;
  @XmlAttribute(
    name = "reporterName"
  )
  private String reporterName;
  @XmlAttribute(
    name = "updaterName"
  )
  private String updaterName;
  @XmlAttribute(
    name = "fixedInBuild"
  )
  private String fixedInBuild;
  // commentsCount, numberInProject and votes are primitives, so unlike the String and Long
  // attributes they are always written, even when zero.
  @XmlAttribute(
    name = "commentsCount"
  )
  private long commentsCount;
  @XmlAttribute(
    name = "numberInProject"
  )
  private long numberInProject;
  @XmlAttribute(
    name = "summary"
  )
  private String summary;
  @XmlAttribute(
    name = "description"
  )
  private String description;
  // created, updated, historyUpdated and resolved are boxed Longs, so a null value leaves its
  // attribute out instead of writing zero.
  @XmlAttribute(
    name = "created"
  )
  private Long created;
  @XmlAttribute(
    name = "updated"
  )
  private Long updated;
  @XmlAttribute(
    name = "historyUpdated"
  )
  private Long historyUpdated;
  @XmlAttribute(
    name = "resolved"
  )
  private Long resolved;
  @XmlAttribute(
    name = "jiraId"
  )
  private String jiraId;
  @XmlAttribute(
    name = "votes"
  )
  private int votes;
  @XmlAttribute(
    name = "permittedGroup"
  )
  private String permittedGroup;
  // Written as repeated <field> children directly under <issue>, with no wrapper element.
  @XmlElements({@XmlElement(
    name = "field"
  )})
  private List<CustomField> field;
  // Serialized as an <attachments> wrapper holding one <fileUrl> per IssueAttachment. An empty
  // list still writes the wrapper, while a null list omits it.
  @XmlElementWrapper(
    name = "attachments"
  )
  @XmlElements({@XmlElement(
    name = "fileUrl"
  )})
  private List<IssueAttachment> fileUrl;
  // Serialized as a <links> wrapper holding one <issueLink> per IssueLink.
  @XmlElementWrapper(
    name = "links"
  )
  @XmlElements({@XmlElement(
    name = "issueLink"
  )})
  private List<IssueLink> issueLink;

  // JAXB needs a no-arg constructor. This one leaves the Strings, Longs and lists null and the
  // primitives zero.
  public IssueOld() {
  }

  // Each eval method reads the entity independently, so the order of these assignments carries no
  // dependency between properties.
  public IssueOld(final Entity issue) {
    this.priority = this.evalPriority(issue);
    this.type = this.evalType(issue);
    this.state = this.evalState(issue);
    this.subsystem = this.evalSubsystem(issue);
    this.affectsVersion = this.evalAffectsVersion(issue);
    this.id = this.evalId(issue);
    this.fixedVersion = this.evalFixedVersion(issue);
    this.projectShortName = this.evalProjectShortName(issue);
    this.assigneeName = this.evalAssigneeName(issue);
    this.reporterName = this.evalReporterName(issue);
    this.updaterName = this.evalUpdaterName(issue);
    this.fixedInBuild = this.evalFixedInBuild(issue);
    this.commentsCount = this.evalCommentsCount(issue);
    this.numberInProject = this.evalNumberInProject(issue);
    this.summary = this.evalSummary(issue);
    this.description = this.evalDescription(issue);
    this.created = this.evalCreated(issue);
    this.updated = this.evalUpdated(issue);
    this.historyUpdated = this.evalHistoryUpdated(issue);
    this.resolved = this.evalResolved(issue);
    this.jiraId = this.evalJiraId(issue);
    this.votes = this.evalVotes(issue);
    this.permittedGroup = this.evalPermittedGroup(issue);
    // Each list is copied into a fresh ArrayList that this instance owns. The getters return these
    // same mutable lists.
    this.field = ListSequence.fromListWithValues(new ArrayList<CustomField>(), this.evalField(issue));
    this.fileUrl = ListSequence.fromListWithValues(new ArrayList<IssueAttachment>(), this.evalFileUrl(issue));
    this.issueLink = ListSequence.fromListWithValues(new ArrayList<IssueLink>(), this.evalIssueLink(issue));
  }

  public String getPriority() {
    return this.priority;
  }

  public String getType() {
    return this.type;
  }

  public String getState() {
    return this.state;
  }

  public String getSubsystem() {
    return this.subsystem;
  }

  public String getAffectsVersion() {
    return this.affectsVersion;
  }

  public String getId() {
    return this.id;
  }

  public String getFixedVersion() {
    return this.fixedVersion;
  }

  public String getProjectShortName() {
    return this.projectShortName;
  }

  public String getAssigneeName() {
    return this.assigneeName;
  }

  public String getReporterName() {
    return this.reporterName;
  }

  public String getUpdaterName() {
    return this.updaterName;
  }

  public String getFixedInBuild() {
    return this.fixedInBuild;
  }

  public long getCommentsCount() {
    return this.commentsCount;
  }

  public long getNumberInProject() {
    return this.numberInProject;
  }

  public String getSummary() {
    return this.summary;
  }

  public String getDescription() {
    return this.description;
  }

  public Long getCreated() {
    return this.created;
  }

  public Long getUpdated() {
    return this.updated;
  }

  public Long getHistoryUpdated() {
    return this.historyUpdated;
  }

  public Long getResolved() {
    return this.resolved;
  }

  public String getJiraId() {
    return this.jiraId;
  }

  public int getVotes() {
    return this.votes;
  }

  public String getPermittedGroup() {
    return this.permittedGroup;
  }

  public List<CustomField> getField() {
    return this.field;
  }

  public List<IssueAttachment> getFileUrl() {
    return this.fileUrl;
  }

  public List<IssueLink> getIssueLink() {
    return this.issueLink;
  }

  // Returns null when the issue's project has no priority field. Enum types are recognised by
  // identity (==) against the two enum type beans, so any other type object, even an equal one,
  // falls through to getValuePresentation.
  private String evalPriority(final Entity issue) {
    Entity field = ((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    CustomFieldType fieldType = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(field, "prototype"));
    // enum fields are reported by the ordinal of their first value
    if (fieldType == ((MultiEnumFieldType)ServiceLocator.getBean("multiEnumFieldType")) || fieldType == ((SingleEnumFieldType)ServiceLocator.getBean("singleEnumFieldType"))) {
      // Only the first value is read, so a multi-enum field with several values reports just that
      // one. For example, a first value with ordinal 2 yields "2".
      Entity value = DnqUtils.cast(Sequence.<Entity>fromIterable((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype")))).first(), "EnumField");
      // When the field has no value, the result is null and the attribute is omitted.
      return (!(EntityOperations.equals(value, null)) ? String.valueOf((Integer)PrimitiveAssociationSemantics.get(value, "ordinal", Integer.class, null)) : null);
    }
    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  // Type is always rendered through getValuePresentation, with no ordinal path as in evalPriority.
  // It is null only when the project lacks the field.
  private String evalType(final Entity issue) {
    Entity field = ((IssueTypeSuppliedField)ServiceLocator.getBean("issueType")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    return (EntityOperations.equals(field, null) ? null : ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field));
  }

  private String evalState(final Entity issue) {
    Entity field = ((IssueStateSuppliedField)ServiceLocator.getBean("issueState")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(field, null)) {
      return null;
    }

    // Here the branch is chosen by instanceof SingleStateFieldType, not by bean identity. The
    // first value is cast to State and its name is returned. Any other field type falls back to
    // getValuePresentation.
    if (((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(field, "prototype")) instanceof SingleStateFieldType) {
      Entity value = DnqUtils.cast(Sequence.<Entity>fromIterable((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype")))).first(), "State");
      return (!(EntityOperations.equals(value, null)) ? String.valueOf((String)PrimitiveAssociationSemantics.get(value, "name", String.class, null)) : null);
    }

    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  // Same shape as evalType: null without a subsystem field, otherwise the field's value
  // presentation.
  private String evalSubsystem(final Entity issue) {
    Entity field = ((IssueSubsystemSuppliedField)ServiceLocator.getBean("issueSubsystem")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    return (EntityOperations.equals(field, null) ? null : ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field));
  }

  // Returns null in two cases: the project has no affected-versions field, or the issue holds no
  // values for it. So an empty set produces no attribute; otherwise the presentation covers all
  // the values.
  private String evalAffectsVersion(final Entity issue) {
    Entity field = ((IssueAffectedVersionsSubbliedField)ServiceLocator.getBean("issueAffectedVersions")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    if (Sequence.<Entity>fromIterable((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype")))).isEmpty()) {
      return null;
    }

    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  // Taken from IssueImpl.getId. IssueRef uses the same id to build its URI.
  private String evalId(final Entity issue) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  // Follows the same two null cases as evalAffectsVersion, applied to the fix-versions field.
  private String evalFixedVersion(final Entity issue) {
    Entity field = ((IssueFixVersionsSuppliedField)ServiceLocator.getBean("issueFixVersions")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    if (Sequence.<Entity>fromIterable((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype")))).isEmpty()) {
      return null;
    }

    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  // Reads shortName straight from the issue's project entity, not through a custom field.
  private String evalProjectShortName(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null);
  }

  // The assignee field comes from the static IssueAssigneeService lookup rather than a
  // supplied-field bean. The result is null when the field is absent or holds no value.
  private String evalAssigneeName(final Entity issue) {
    Entity field = IssueAssigneeService.getAssigneeField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    if (Sequence.<Entity>fromIterable((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype")))).isEmpty()) {
      return null;
    }

    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  // Reads the reporter's login, with "<no user>" passed as the default argument to the dnq getter.
  private String evalReporterName(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>");
  }

  // Works like evalReporterName, but uses the updatedBy association.
  private String evalUpdaterName(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "login", String.class, "<no user>");
  }

  // Unlike the other optional fields, a missing build field or an empty one yields the literal
  // "Next build" instead of null. In both of those cases the attribute is written.
  private String evalFixedInBuild(final Entity issue) {
    Entity field = ((IssueBuildSuppliedField)ServiceLocator.getBean("issueFixBuild")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(field, null)) {
      return "Next build";
    }

    if (Sequence.<Entity>fromIterable((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype")))).isEmpty()) {
      return "Next build";
    }

    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  private long evalCommentsCount(final Entity issue) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getCommentsCount(issue);
  }

  private long evalNumberInProject(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null);
  }

  private String evalSummary(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
  }

  // Description is stored as a blob, so it is read with getBlobAsString rather than the typed
  // primitive getter.
  private String evalDescription(final Entity issue) {
    return PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
  }

  // The timestamp getters use the untyped get overload with null as the last argument and cast the
  // result to Long.
  private Long evalCreated(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "created", null);
  }

  private Long evalUpdated(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "updated", null);
  }

  private Long evalHistoryUpdated(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "historyUpdated", null);
  }

  private Long evalResolved(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "resolved", null);
  }

  private String evalJiraId(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(issue, "jiraId", String.class, null);
  }

  private int evalVotes(final Entity issue) {
    return (Integer)PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null);
  }

  // Returns null when no group is attached, so the attribute is omitted. Otherwise it returns the
  // group's name, with "All Users" passed as the default.
  private String evalPermittedGroup(final Entity issue) {
    return (!(EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), null)) ? (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "permittedGroup"), "name", String.class, "All Users") : null);
  }

  // Rebuilds, on every call, a set of the prototypes of all eight supplied-field beans used by the
  // dedicated attributes. If a new dedicated attribute is added, its prototype must be added here,
  // or that field would appear both as an attribute and as a <field>.
  private List<CustomField> evalField(final Entity issue) {
    // prototypes already exposed as dedicated attributes are left out of the field list
    final Set<Entity> oldPredefinedPrototype = SetSequence.fromSet(new HashSet<Entity>());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((IssueTypeSuppliedField)ServiceLocator.getBean("issueType")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((IssueStateSuppliedField)ServiceLocator.getBean("issueState")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((IssueSubsystemSuppliedField)ServiceLocator.getBean("issueSubsystem")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((IssueAffectedVersionsSubbliedField)ServiceLocator.getBean("issueAffectedVersions")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((IssueFixVersionsSuppliedField)ServiceLocator.getBean("issueFixVersions")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((IssueBuildSuppliedField)ServiceLocator.getBean("issueFixBuild")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((IssueAssigneeSuppliedField)ServiceLocator.getBean("issueAssignee")).getPrototype());
    // Only fields returned by getAccessibleCustomFields are considered. Each surviving field is
    // wrapped as CustomField(issue, field) in that sequence's order.
    return ListSequence.fromListWithValues(new ArrayList<CustomField>(), Sequence.<Entity>fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.contains(oldPredefinedPrototype, AssociationSemantics.getToOne(it, "prototype")));
      }
    }).select(new ISelector<Entity, CustomField>() {
      public CustomField select(Entity it) {
        return new CustomField(issue, it);
      }
    }));
  }

  // Attachments pass through IssueAttachmentImpl.applyPermissions before wrapping, so only what
  // that call returns is serialized, in its order.
  private List<IssueAttachment> evalFileUrl(final Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<IssueAttachment>(), Sequence.<Entity>fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))).select(new ISelector<Entity, IssueAttachment>() {
      public IssueAttachment select(Entity it) {
        return new IssueAttachment(it);
      }
    }));
  }

  // Reads the to-many issueLinks2 association, typed as IssueLink entities, and wraps each link in
  // iteration order.
  private List<IssueLink> evalIssueLink(final Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))).select(new ISelector<Entity, IssueLink>() {
      public IssueLink select(Entity it) {
        return new IssueLink(it);
      }
    }));
  }
}
