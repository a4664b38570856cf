package jetbrains.charisma.persistence.customfields.meta;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A workflow rule as the REST API lists it: its name and the names of the projects it is
 * attached to. Also turns rule names into file names in workflow archives and back.
 */
@XmlType(name = "workflowRule")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class WorkflowRule {
  private static final String ENCODING = "UTF-8";
  @XmlAttribute
  private String name;
  @XmlElement(name = "project")
  @XmlElementWrapper
  private List<String> projects;

  public WorkflowRule() {
  }

  public WorkflowRule(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public List<String> getProjects() {
    return projects;
  }

  public void setProjects(List<String> projects) {
    this.projects = projects;
  }

  /**
   * A rule name made safe as a file name: "%" escapes, e.g. "a/b c" gives "a%2Fb+c".
   */
  public static String encodeFileName(String ruleName) {
    try {
      return URLEncoder.encode(ruleName, ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String decodeFileName(String fileName) {
    try {
      return URLDecoder.decode(fileName, ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
