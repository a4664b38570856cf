/*
 * Holds one product entry of the update service's XML answer, filled by JAXB through its fields:
 * the name attribute plus the repeated code and channel elements, each gathered into a list.
 */
package jetbrains.youtrack.checkUpdate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One product: &lt;product name&gt; with its &lt;code&gt;s and release &lt;channel&gt;s.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product {
  @XmlAttribute
  private String name;
  /**
   * Each repeated code element adds one string here; each channel element adds one Channel to the
   * list below.
   */
  @XmlElement(name = "code")
  private List<String> code = new ArrayList<String>();
  @XmlElement(name = "channel")
  private List<Channel> channel = new ArrayList<Channel>();

  public String getName() {
    return name;
  }

  public List<String> getCode() {
    return code;
  }

  public List<Channel> getChannel() {
    return channel;
  }
}
