package jetbrains.youtrack.checkUpdate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A build offered in a channel: &lt;build number version releaseDate&gt;&lt;message/&gt;. number
 * is compared with the running build; releaseDate is in the "releaseDateFormat" form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Build {
  @XmlAttribute
  private String number;
  @XmlAttribute
  private String version;
  @XmlAttribute(name = "releaseDate")
  private String date;
  @XmlElement
  private String message;

  public String getNumber() {
    return number;
  }

  public String getVersion() {
    return version;
  }

  public String getDate() {
    return date;
  }

  public String getMessage() {
    return message;
  }
}
