// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/** One VCS root attached to a build configuration, with its checkout rules. */
@XmlAccessorType(XmlAccessType.FIELD)
public class VcsRootEntry {
  @XmlAttribute
  public String id;
  @XmlElement(name = "vcs-root")
  public VcsRoot.VcsRootRef vcsRootRef;
  @XmlElement(name = "checkout-rules")
  public String checkoutRules;
}
