// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/** An issue named in a build's changes, with the changes that name it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueUsage {
  @XmlElement(name = "issue")
  public Issue issue;
  @XmlElement(name = "changes")
  public Changes changes = new Changes();

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Issue {
    /** Issue id as written in the comment, e.g. ABC-12. */
    @XmlAttribute
    public String id;
    @XmlAttribute
    public String url;
  }
}
