/*
 * Describes one step of an issue's history as a JAXB "change" element. It compares a before
 * snapshot (prevIssue) with an after snapshot (nextIssue) and records who made the change, when,
 * and which comments go with it. The constructor fills every field through its own eval method;
 * each gets the same six arguments and uses only the ones it needs. currentIssue is the viewpoint
 * for access checks on custom fields and links, while the two snapshots supply the compared
 * values. The link and attachment parts stay null when nothing differs, so JAXB leaves them out of
 * the output.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.CustomFieldChange;
import jetbrains.charisma.smartui.fullScreenIssue.IssueChangeUtil;
import jetbrains.charisma.smartui.fullScreenIssue.LegacyFieldChange;
import jetbrains.charisma.smartui.fullScreenIssue.MergedFieldChange;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

/**
 * propOrder sets the serialized sequence: attachment changes, comments, link changes, the
 * changed-field list, the updated timestamp and last the updater name. All of these except the
 * comments share the element name "field", so in the XML they differ only by position and content.
 */
@XmlRootElement(
  name = "change"
)
@XmlType(
  name = "IssueChange",
  propOrder = {"field4", "comment", "field3", "field2", "field1", "field"}
)
public class IssueChange {
  // Login of the user who made the change.
  @XmlElement(
    name = "field"
  )
  private SingleField field;
  // Time of the change, held as text.
  @XmlElement(
    name = "field"
  )
  private SingleField field1;
  // Attribute changes in the order evalField2 appends them; empty rather than null when built by
  // the six-argument constructor.
  @XmlElements(
    @XmlElement(
      name = "field"
    )
  )
  private List<ChangeField> field2;
  // Links on either side of the step; null when neither computed set has entries.
  @XmlElement(
    name = "field"
  )
  private LinkChangeField field3;
  // Comments tied to this step that passed the access check.
  @XmlElements(
    @XmlElement(
      name = "comment"
    )
  )
  private List<Comment> comment;
  // Attachments present on only one side of the step; null when neither set has entries.
  @XmlElement(
    name = "field"
  )
  private AttachmentChangeField field4;


  // JAXB creates instances through a no-argument constructor; objects built this way have every
  // field null.
  public IssueChange() {
    super();
  }

  // The order of the eval calls has no effect, because each reads only its arguments and never
  // another field. The list results are copied into fresh ArrayLists.
  public IssueChange(final Entity prevIssue, final Entity nextIssue, final Entity currentIssue, final Long changeUpdated, final Entity changeUpdater, final List<Entity> addComments) {
    super();
    this.field = this.evalField(prevIssue, nextIssue, currentIssue, changeUpdated, changeUpdater, addComments);
    this.field1 = this.evalField1(prevIssue, nextIssue, currentIssue, changeUpdated, changeUpdater, addComments);
    this.field2 = ListSequence.fromListWithValues(new ArrayList<ChangeField>(), this.evalField2(prevIssue, nextIssue, currentIssue, changeUpdated, changeUpdater, addComments));
    this.field3 = this.evalField3(prevIssue, nextIssue, currentIssue, changeUpdated, changeUpdater, addComments);
    this.comment = ListSequence.fromListWithValues(new ArrayList<Comment>(), this.evalComment(prevIssue, nextIssue, currentIssue, changeUpdated, changeUpdater, addComments));
    this.field4 = this.evalField4(prevIssue, nextIssue, currentIssue, changeUpdated, changeUpdater, addComments);
  }

  public SingleField getField() {
    return this.field;
  }

  public SingleField getField1() {
    return this.field1;
  }

  public List<ChangeField> getField2() {
    return this.field2;
  }

  public LinkChangeField getField3() {
    return this.field3;
  }

  public List<Comment> getComment() {
    return this.comment;
  }

  public AttachmentChangeField getField4() {
    return this.field4;
  }

  private SingleField evalField(final Entity prevIssue, final Entity nextIssue, final Entity currentIssue, final Long changeUpdated, final Entity changeUpdater, final List<Entity> addComments) {
    // "<no user>" is passed as the default for the updater's login property.
    return new SingleField("updaterName", (String) PrimitiveAssociationSemantics.get(changeUpdater, "login", String.class, "<no user>"));
  }

  private SingleField evalField1(final Entity prevIssue, final Entity nextIssue, final Entity currentIssue, final Long changeUpdated, final Entity changeUpdater, final List<Entity> addComments) {
    // String.valueOf on a null Long yields the text "null", so a missing timestamp is still
    // emitted as a value.
    return new SingleField("updated", String.valueOf(changeUpdated));
  }

  // Checks built-in attributes in a fixed sequence: project, number, summary, description,
  // resolved, votes and permitted group. Custom fields come next, then legacy fields. Each
  // difference is appended through ChangeUtil.add with the before value first, so the output list
  // follows this sequence.
  private List<ChangeField> evalField2(final Entity prevIssue, final Entity nextIssue, final Entity currentIssue, final Long changeUpdated, final Entity changeUpdater, final List<Entity> addComments) {
    List<ChangeField> fields = ListSequence.fromList(new ArrayList<ChangeField>());
    // Projects are compared as entities but reported by short name, so two distinct projects with
    // equal short names still produce an entry.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(prevIssue, "project"), AssociationSemantics.getToOne(nextIssue, "project")))) {
      ChangeUtil.add(fields, "projectShortName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(prevIssue, "project"), "shortName", String.class, (String) null), ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(nextIssue, "project"), "shortName", String.class, (String) null)));
    }
    // differs treats two nulls as equal and null against a value as a change. For example, null
    // and 5 gives true, while 5 and 5 gives false.
    if (differs((Long) PrimitiveAssociationSemantics.get(prevIssue, "numberInProject", Long.class, (Long) null), (Long) PrimitiveAssociationSemantics.get(nextIssue, "numberInProject", Long.class, (Long) null))) {
      ChangeUtil.add(fields, "numberInProject", ((Long) PrimitiveAssociationSemantics.get(prevIssue, "numberInProject", Long.class, (Long) null)), ((Long) PrimitiveAssociationSemantics.get(nextIssue, "numberInProject", Long.class, (Long) null)));
    }
    if (differs((String) PrimitiveAssociationSemantics.get(prevIssue, "summary", String.class, (String) null), ((String) PrimitiveAssociationSemantics.get(nextIssue, "summary", String.class, (String) null)))) {
      ChangeUtil.add(fields, "summary", ((String) PrimitiveAssociationSemantics.get(prevIssue, "summary", String.class, (String) null)), ((String) PrimitiveAssociationSemantics.get(nextIssue, "summary", String.class, (String) null)));
    }
    // The description is read as blob text on both sides before comparing.
    if (differsText(PrimitiveAssociationSemantics.getBlobAsString(prevIssue, "description"), PrimitiveAssociationSemantics.getBlobAsString(nextIssue, "description"))) {
      ChangeUtil.add(fields, "description", PrimitiveAssociationSemantics.getBlobAsString(prevIssue, "description"), PrimitiveAssociationSemantics.getBlobAsString(nextIssue, "description"));
    }
    // Resolution timestamps go through the date library's not-equal comparison rather than through
    // differs.
    if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(prevIssue, "resolved", (Long) null), CompareType.NE, ((Long) PrimitiveAssociationSemantics.get(nextIssue, "resolved", (Long) null)), DateTimeFieldType.millisOfSecond())) {
      ChangeUtil.add(fields, "resolved", ((Long) PrimitiveAssociationSemantics.get(prevIssue, "resolved", (Long) null)), ((Long) PrimitiveAssociationSemantics.get(nextIssue, "resolved", (Long) null)));
    }
    if (differs((Integer) PrimitiveAssociationSemantics.get(prevIssue, "votes", Integer.class, (Integer) null), (Integer) PrimitiveAssociationSemantics.get(nextIssue, "votes", Integer.class, (Integer) null))) {
      ChangeUtil.add(fields, "votes", ((Integer) PrimitiveAssociationSemantics.get(prevIssue, "votes", Integer.class, (Integer) null)), ((Integer) PrimitiveAssociationSemantics.get(nextIssue, "votes", Integer.class, (Integer) null)));
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(prevIssue, "permittedGroup"), AssociationSemantics.getToOne(nextIssue, "permittedGroup")))) {
      // A missing group is reported as null; for a present group, "All Users" is passed as the
      // default for its name.
      ChangeUtil.add(fields, "permittedGroup", (!(EntityOperations.equals(AssociationSemantics.getToOne(prevIssue, "permittedGroup"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(prevIssue, "permittedGroup"), "name", String.class, "All Users") : null), (!(EntityOperations.equals(AssociationSemantics.getToOne(nextIssue, "permittedGroup"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(nextIssue, "permittedGroup"), "name", String.class, "All Users") : null));
    }
    // Computed once and shared: every merged custom field change receives this same map, and the
    // second loop below also reports its entries.
    final Map<String, LegacyFieldChange> legacyFieldChanges = IssueChangeUtil.getLegacyFieldChanges(prevIssue, nextIssue);
    // Only custom fields accessible on currentIssue are considered. For each one, the field's
    // prototype is compared between the two snapshots and wrapped together with the legacy map,
    // and only changes with visible differences are kept.
    for (MergedFieldChange change : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(currentIssue, "Issue")).getAccessibleCustomFields(currentIssue)).select(new ISelector<Entity, MergedFieldChange>() {
      public MergedFieldChange select(final Entity customField) {
        return new MergedFieldChange(new CustomFieldChange(prevIssue, nextIssue, AssociationSemantics.getToOne(customField, "prototype")), legacyFieldChanges);
      }
    }).where(new IWhereFilter<MergedFieldChange>() {
      public boolean accept(MergedFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      ChangeUtil.add(fields, change);
    }
    // Adds each legacy change in the map whose hasVisibleChanges is true, after all custom field
    // changes.
    for (LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
      public boolean accept(LegacyFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      ChangeUtil.add(fields, change);
    }

    return fields;
  }

  // Each call passes currentIssue as the viewpoint and the other snapshot's issueLinks2 as the
  // links to except. oldLinks is computed from prevIssue and newLinks from nextIssue in the same
  // way.
  private LinkChangeField evalField3(final Entity prevIssue, final Entity nextIssue, final Entity currentIssue, final Long changeUpdated, final Entity changeUpdater, final List<Entity> addComments) {
    LinkChangeField field = null;
    Iterable<Entity> oldLinks = ((IssueImpl) DnqUtils.getPersistentClassInstance(prevIssue, "Issue")).getAccessibleNonDraftLinksExcepting(currentIssue, new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(nextIssue, "issueLinks2")), prevIssue);
    Iterable<Entity> newLinks = ((IssueImpl) DnqUtils.getPersistentClassInstance(nextIssue, "Issue")).getAccessibleNonDraftLinksExcepting(currentIssue, new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(prevIssue, "issueLinks2")), nextIssue);
    // Returning null when both sets are empty keeps the link element out of the output.
    if (!(QueryOperations.isEmpty(oldLinks)) || !(QueryOperations.isEmpty(newLinks))) {
      field = new LinkChangeField(prevIssue, oldLinks, nextIssue, newLinks);
    }
    return field;
  }

  // Keeps only comments whose isAccessible check passes and wraps each in a Comment, preserving
  // the order of addComments; an empty input gives an empty list.
  private List<Comment> evalComment(final Entity prevIssue, final Entity nextIssue, final Entity currentIssue, final Long changeUpdated, final Entity changeUpdater, final List<Entity> addComments) {
    return ListSequence.fromListWithValues(new ArrayList<Comment>(), ListSequence.fromList(addComments).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
      }
    }).select(new ISelector<Entity, Comment>() {
      public Comment select(Entity it) {
        return new Comment(it);
      }
    }));
  }

  // exclude removes the other snapshot's attachments, so oldAttachments holds those on prevIssue
  // only and newAttachments those on nextIssue only. Both lists then pass through
  // applyPermissions, and the result stays null when both are empty.
  private AttachmentChangeField evalField4(final Entity prevIssue, final Entity nextIssue, final Entity currentIssue, final Long changeUpdated, final Entity changeUpdater, final List<Entity> addComments) {
    AttachmentChangeField field = null;
    Iterable<Entity> oldAttachments = IssueAttachmentImpl.applyPermissions(Sequence.fromIterable(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance(prevIssue, "Issue")).getAttachments(prevIssue), ((IssueImpl) DnqUtils.getPersistentClassInstance(nextIssue, "Issue")).getAttachments(nextIssue))).toListSequence());
    Iterable<Entity> newAttachments = IssueAttachmentImpl.applyPermissions(Sequence.fromIterable(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance(nextIssue, "Issue")).getAttachments(nextIssue), ((IssueImpl) DnqUtils.getPersistentClassInstance(prevIssue, "Issue")).getAttachments(prevIssue))).toListSequence());
    if (!(QueryOperations.isEmpty(oldAttachments)) || !(QueryOperations.isEmpty(newAttachments))) {
      field = new AttachmentChangeField(oldAttachments, newAttachments);
    }
    return field;
  }

  // Null-safe inequality test: it returns false only when both values are null or o1.equals(o2)
  // holds.
  private static boolean differs(Object o1, Object o2) {
    return (o1 != null ? !(o1.equals(o2)) : o1 != o2);
  }

  // Same logic as differs; used only for the description text.
  private static boolean differsText(Object o1, Object o2) {
    return (o1 != null ? !(o1.equals(o2)) : o1 != o2);
  }
}
