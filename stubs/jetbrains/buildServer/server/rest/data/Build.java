// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Full build. Dates are in the form yyyyMMdd'T'HHmmssZ. relatedIssues lists the issues named by
 * the build's changes, each with those changes.
 */
@XmlRootElement(name = "build")
@XmlAccessorType(XmlAccessType.FIELD)
public class Build extends BuildRef {
  @XmlElement
  public String statusText;
  @XmlElement(name = "buildType")
  public BuildTypeRef buildType;
  @XmlElement
  public String startDate;
  @XmlElement
  public String finishDate;
  @XmlElement(name = "changes")
  public Changes changes;
  @XmlElement(name = "relatedIssues")
  public RelatedIssues relatedIssues = new RelatedIssues();

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class RelatedIssues {
    @XmlElement(name = "issueUsage")
    public List<IssueUsage> issueUsage = new ArrayList<IssueUsage>();
  }
}
