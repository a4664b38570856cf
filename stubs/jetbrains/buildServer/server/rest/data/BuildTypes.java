// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** &lt;buildTypes&gt; list of a project; empty, never null, so callers can loop over it. */
@XmlRootElement(name = "buildTypes")
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildTypes {
  @XmlElement(name = "buildType")
  public List<BuildTypeRef> buildTypes = new ArrayList<BuildTypeRef>();
}
