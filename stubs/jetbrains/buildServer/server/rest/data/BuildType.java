// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Full build configuration with its project and VCS root entries. */
@XmlRootElement(name = "buildType")
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildType extends BuildTypeRef {
  @XmlAttribute
  public String description;
  @XmlElement(name = "project")
  public ProjectRef project;
  @XmlElement(name = "vcs-root-entries")
  public VcsRootEntries vcsRootEntries = new VcsRootEntries();

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class VcsRootEntries {
    @XmlElement(name = "vcs-root-entry")
    public List<VcsRootEntry> vcsRootAssignments = new ArrayList<VcsRootEntry>();
  }
}
