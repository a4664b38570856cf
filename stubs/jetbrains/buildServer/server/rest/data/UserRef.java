// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** Short form of a CI server user. */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserRef {
  @XmlAttribute
  public long id;
  @XmlAttribute
  public String username;
  @XmlAttribute
  public String name;
  @XmlAttribute
  public String href;
}
