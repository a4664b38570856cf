// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** &lt;builds&gt; list, newest first; builds stays null when there are none. */
@XmlRootElement(name = "builds")
@XmlAccessorType(XmlAccessType.FIELD)
public class Builds {
  @XmlAttribute
  public Integer count;
  @XmlAttribute
  public String nextHref;
  @XmlAttribute
  public String prevHref;
  @XmlElement(name = "build")
  public List<BuildRef> builds;
}
