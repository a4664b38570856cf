// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Full project: &lt;project id name href&gt; with its build types. */
@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class Project extends ProjectRef {
  @XmlAttribute
  public String description;
  @XmlAttribute
  public Boolean archived;
  @XmlElement(name = "buildTypes")
  public BuildTypes buildTypes;
}
