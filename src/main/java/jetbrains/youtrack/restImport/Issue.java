/*
 * Builds the JAXB `issue` element used for export from an issue entity. It holds the issue's
 * fields, taken from ExportUtil.getFields, and its comments, each wrapped in a CommentBean; the
 * propOrder writes comments before fields.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

@XmlRootElement(name = "issue")
@XmlType(name = "Issue", propOrder = {"comment", "field"})
public class Issue {
  @XmlElements({@XmlElement(name = "field")})
  private List<FieldBean> field;
  @XmlElements({@XmlElement(name = "comment")})
  private List<CommentBean> comment;

  // No-argument constructor so JAXB can create the bean when unmarshalling.
  public Issue() {
  }

  public Issue(Entity issue) {
    // evalField and evalComment already return new lists, and the constructor copies each of them
    // once more, so the bean holds lists that it alone references.
    this.field = ListSequence.fromListWithValues(new ArrayList<FieldBean>(), evalField(issue));
    this.comment = ListSequence.fromListWithValues(new ArrayList<CommentBean>(), evalComment(issue));
  }

  public List<FieldBean> getField() {
    return this.field;
  }

  public List<CommentBean> getComment() {
    return this.comment;
  }

  private List<FieldBean> evalField(Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<FieldBean>(), ExportUtil.getFields(issue));
  }

  private List<CommentBean> evalComment(Entity issue) {
    // Wraps the issue's comments association as IssueComment-typed entities and maps each one, in
    // iteration order, to a CommentBean.
    return ListSequence.fromListWithValues(new ArrayList<CommentBean>(), Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(issue, "comments"))).select(new ISelector<Entity, CommentBean>() {
      @Override
      public CommentBean select(Entity it) {
        return new CommentBean(it);
      }
    }));
  }
}
