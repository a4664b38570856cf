package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The workflows listed by the REST API: one workflow element each under a "workflows" root.
 */
@XmlRootElement(name = "workflows")
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType
public class Workflows {
  @XmlElement(name = "workflow")
  private List<Workflow> workflows;

  public Workflows() {
  }

  public Workflows(List<Workflow> workflows) {
    this.workflows = workflows;
  }

  public List<Workflow> getWorkflows() {
    return workflows;
  }
}
