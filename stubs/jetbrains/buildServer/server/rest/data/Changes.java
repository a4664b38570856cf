// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A page of changes, newest first; nextHref is set when a further page exists. */
@XmlRootElement(name = "changes")
@XmlAccessorType(XmlAccessType.FIELD)
public class Changes {
  @XmlAttribute
  public Integer count;
  @XmlAttribute
  public String nextHref;
  @XmlAttribute
  public String prevHref;
  @XmlElement(name = "change")
  public List<ChangeRef> changes = new ArrayList<ChangeRef>();
}
