// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/** A VCS root; two roots are equal when their ids are. */
@XmlRootElement(name = "vcs-root")
@XmlAccessorType(XmlAccessType.FIELD)
public class VcsRoot {
  @XmlAttribute
  public String id;
  @XmlAttribute
  public String name;
  @XmlAttribute
  public String vcsName;
  @XmlAttribute
  public String href;

  public boolean equals(Object o) {
    return o instanceof VcsRoot && (id == null ? ((VcsRoot) o).id == null : id.equals(((VcsRoot) o).id));
  }

  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }

  /** Short form of a VCS root, as nested in a VCS root entry. */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class VcsRootRef {
    @XmlAttribute
    public String id;
    @XmlAttribute
    public String name;
    @XmlAttribute
    public String href;
  }
}
