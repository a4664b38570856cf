/*
 * JAXB mapping of a workflow. It becomes a "workflow" root element with name, updated and
 * updatedBy as XML attributes and its rules as repeated "rule" elements. Fields are bound directly
 * through FIELD access, and the no-argument constructor lets JAXB create instances when
 * unmarshalling.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "workflow")
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType
public class Workflow {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private Long updated;
    @XmlAttribute
    private String updatedBy;

    /**
     * The wrapper has no name given, so JAXB uses the field name, producing rules elements that
     * each contain rule children.
     */
    @XmlElement(name="rule")
    @XmlElementWrapper
    private List<WorkflowRule> rules;

    public Workflow() {
    }

    /**
     * Leaves rules null; callers fill it through setRules.
     */
    public Workflow(String name, Long updated, String updatedBy) {
        this.name = name;
        this.updated = updated;
        this.updatedBy = updatedBy;
    }

    public String getName() {
        return name;
    }

    public Long getUpdated() {
        return updated;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public List<WorkflowRule> getRules() {
        return rules;
    }

    public void setRules(List<WorkflowRule> rules) {
        this.rules = rules;
    }
}
