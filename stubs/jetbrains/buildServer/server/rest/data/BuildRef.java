// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** Short form of a build, as listed in &lt;builds&gt;. */
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildRef {
  @XmlAttribute
  public long id;
  @XmlAttribute
  public String number;
  @XmlAttribute
  public String status;
  @XmlAttribute
  public String buildTypeId;
  @XmlAttribute
  public String href;
  @XmlAttribute
  public String webUrl;
}
