/*
 * JAXB root "instance" that gathers bundles, types, projects and groups into one XML document.
 * Only @XmlElement is used, so each list becomes repeated "bundle", "type", "project" or "group"
 * elements directly under the root, with no wrapper elements. The constructor stores the lists it
 * is given, and the getters return those same references.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "instance")
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType
public class YProjects {
    @XmlElement(name = "bundle")
    private List<YBundle> bundles;

    @XmlElement(name = "type")
    private List<YType> types;

    @XmlElement(name = "project")
    private List<YProject> projects;

    @XmlElement(name = "group")
    private List<YGroup> groups;

    /**
     * Leaves all four lists null for JAXB to fill through field access when unmarshalling.
     */
    public YProjects() {
    }

    public YProjects(List<YBundle> bundles, List<YType> types, List<YProject> projects, List<YGroup> groups) {
        this.bundles = bundles;
        this.types = types;
        this.projects = projects;
        this.groups = groups;
    }

    public List<YBundle> getBundles() {
        return bundles;
    }

    public List<YType> getTypes() {
        return types;
    }

    public List<YProject> getProjects() {
        return projects;
    }

    public List<YGroup> getGroups() {
        return groups;
    }
}
