/*
 * Wraps a sequence of attachment entities as a fileUrls root, with one fileUrl element per
 * IssueAttachment in the order given. The constructor converts whatever it receives, so choosing
 * which attachments appear is up to the caller.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * The files attached to an issue that the current user may see.
 */
@XmlRootElement(name = "fileUrls")
@XmlType(name = "IssueAttachments", propOrder = {"fileUrl"})
public class IssueAttachments {
  // Repeated fileUrl elements with no wrapper; an empty input gives an empty list and no children.
  @XmlElement(name = "fileUrl")
  private List<IssueAttachment> fileUrl;

  public IssueAttachments() {
  }

  // The iterable is read once, eagerly, into a new ArrayList.
  public IssueAttachments(Iterable<Entity> attachments) {
    this.fileUrl = ListSequence.fromListWithValues(new ArrayList<IssueAttachment>(), Sequence.fromIterable(attachments).select(new ISelector<Entity, IssueAttachment>() {
      public IssueAttachment select(Entity it) {
        return new IssueAttachment(it);
      }
    }));
  }

  public List<IssueAttachment> getFileUrl() {
    return this.fileUrl;
  }
}
