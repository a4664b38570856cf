// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** Short form of a build configuration. */
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildTypeRef {
  @XmlAttribute
  public String id;
  @XmlAttribute
  public String name;
  @XmlAttribute
  public String href;
  @XmlAttribute
  public String projectName;
  @XmlAttribute
  public String projectId;
  @XmlAttribute
  public String webUrl;
}
