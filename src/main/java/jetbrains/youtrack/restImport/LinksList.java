package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.exodus.database.Entity;

/**
 * &lt;list&gt; of links: &lt;issueLink&gt; elements in the current form and &lt;link&gt; elements in
 * the old one. Export writes only the current form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "list")
public class LinksList {
  @XmlElement(name = "issueLink")
  private List<Link> issueLink = new ArrayList<Link>();
  @XmlElement(name = "link")
  private List<LinkOld> link = new ArrayList<LinkOld>();

  public LinksList() {
  }

  public LinksList(Iterable<Entity> links) {
    for (Entity l : links) {
      issueLink.add(new Link(l));
    }
  }

  public List<Link> getIssueLink() {
    return issueLink;
  }

  public List<LinkOld> getLink() {
    return link;
  }
}
