package jetbrains.youtrack.checkUpdate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A release channel: &lt;channel id status url&gt; holding its latest &lt;build&gt;. status is
 * eap, beta or release.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Channel {
  @XmlAttribute
  private String id;
  @XmlAttribute
  private String status;
  @XmlAttribute
  private String url;
  @XmlElement(name = "build")
  private Build build;

  public String getId() {
    return id;
  }

  public String getStatus() {
    return status;
  }

  public String getUrl() {
    return url;
  }

  public Build getBuild() {
    return build;
  }
}
