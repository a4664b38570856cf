/*
 * Converts an issue entity to its XML form in one constructor pass. Fixed properties become
 * SingleFields, and links become one LinkField. Each custom field the user may access becomes a
 * MultiField of string values, and accessible comments become Comment children. By propOrder the
 * elements come out as comments, then custom fields, the link field, and plain fields, with id as
 * an attribute of issue. Every value is read eagerly while the entity is at hand.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue in the current format: <issue id="ABC-12"> with one <field name=".."> per property
 * and per custom field the user may read (values as <value> children), its links, then its
 * comments. Also used for each snapshot of an issue's history.
 */
@XmlRootElement(name = "issue")
@XmlType(name = "Issue", propOrder = {"comment", "field2", "field1", "field", "id"})
public class Issue {
  @XmlAttribute(name = "id")
  private String id;
  // Plain properties, holding only those that have a value (see add).
  @XmlElement(name = "field")
  private List<SingleField> field;
  // One LinkField built from the same issue, sharing the field element name with the two lists.
  @XmlElement(name = "field")
  private LinkField field1;
  // One entry per custom field that getAccessibleCustomFields returns, in that order.
  @XmlElement(name = "field")
  private List<MultiField> field2;
  @XmlElement(name = "comment")
  private List<Comment> comment;

  public Issue() {
  }

  // The parameter is final because the anonymous selectors below read it.
  public Issue(final Entity issue) {
    IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    this.id = impl.getId(issue);
    List<SingleField> fields = ListSequence.fromList(new ArrayList<SingleField>());
    // shortName is read through the project link; its default null means no field when it is
    // unset.
    add(fields, "projectShortName", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null));
    add(fields, "numberInProject", PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null));
    add(fields, "summary", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
    // The description is stored as a blob, so it is read as a string rather than as a plain typed
    // property.
    add(fields, "description", PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
    // created, updated and resolved are read without a type, so add writes String.valueOf of
    // whatever object the store holds.
    add(fields, "created", PrimitiveAssociationSemantics.get(issue, "created", null));
    add(fields, "updated", PrimitiveAssociationSemantics.get(issue, "updated", null));
    // updatedBy and reporter are links; login turns each into the user's login, or null so that
    // add skips it.
    add(fields, "updaterName", login(AssociationSemantics.getToOne(issue, "updatedBy")));
    add(fields, "resolved", PrimitiveAssociationSemantics.get(issue, "resolved", null));
    add(fields, "reporterName", login(AssociationSemantics.getToOne(issue, "reporter")));
    // The count comes from IssueImpl rather than from a stored property.
    add(fields, "commentsCount", impl.getCommentsCount(issue));
    add(fields, "votes", PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null));
    Entity group = AssociationSemantics.getToOne(issue, "permittedGroup");
    // With no permittedGroup link there is no field; a linked group without a name shows as All
    // Users, the default passed to get.
    add(fields, "permittedGroup", (EntityOperations.equals(group, null) ? null : PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")));
    this.field = fields;
    this.field1 = new LinkField(issue);
    // Each custom field's prototype formats its own values, so a value turns into text according
    // to that field's type.
    this.field2 = ListSequence.fromListWithValues(new ArrayList<MultiField>(), Sequence.<Entity>fromIterable(impl.getAccessibleCustomFields(issue)).select(new ISelector<Entity, MultiField>() {
      public MultiField select(Entity it) {
        final Entity prototype = AssociationSemantics.getToOne(it, "prototype");
        final CustomFieldPrototypeImpl prototypeImpl = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
        Iterable<Object> values = prototypeImpl.getValues(issue, prototype);
        // A null values iterable becomes an empty list, giving a field with no value children
        // instead of no field at all.
        return new MultiField((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), (values == null ? new ArrayList<String>() : Sequence.fromIterable(values).select(new ISelector<Object, String>() {
          public String select(Object value) {
            return prototypeImpl.createStringFromValue(value, prototype);
          }
        })));
      }
    }));
    // Only comments IssueImpl reports as accessible are included, each wrapped as a Comment.
    this.comment = ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.<Entity>fromIterable(impl.getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
      public Comment select(Entity it) {
        return new Comment(it);
      }
    }));
  }

  public String getId() {
    return this.id;
  }

  public List<SingleField> getField() {
    return this.field;
  }

  public LinkField getField1() {
    return this.field1;
  }

  public List<MultiField> getField2() {
    return this.field2;
  }

  public List<Comment> getComment() {
    return this.comment;
  }

  // A property without a value gives no field.
  private static void add(List<SingleField> fields, String name, Object value) {
    // Skipping nulls keeps unset properties out of the XML. Any other value is stringified; for
    // example, votes 3 gives a SingleField named votes with the text 3.
    if (value != null) {
      ListSequence.fromList(fields).addElement(new SingleField(name, String.valueOf(value)));
    }
  }

  private static String login(Entity user) {
    return (EntityOperations.equals(user, null) ? null : (String) PrimitiveAssociationSemantics.get(user, "login", String.class, null));
  }
}
