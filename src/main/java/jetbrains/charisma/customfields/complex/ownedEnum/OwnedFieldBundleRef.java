/*
 * Holds a JAXB-mapped reference to a bundle entity. The entity constructor reads the bundle's
 * "name" property and its REST URL once, and the XML form carries both values as attributes of an
 * "ownedFieldBundle" element.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleRef", propOrder = {"url", "name"})
public class OwnedFieldBundleRef {
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "url")
    private String url;

    // JAXB needs a no-argument constructor to unmarshal; both fields then stay null until filled
    // from XML.
    public OwnedFieldBundleRef() {
    }

    public OwnedFieldBundleRef(Entity _this) {
        name = this.evalName(_this);
        url = this.evalUrl(_this);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    private String evalName(Entity _this) {
        return (java.lang.String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null);
    }

    private String evalUrl(Entity _this) {
        // The URL is built from the bundle's name by RestUtil, so two bundles with the same name
        // give the same URL.
        return RestUtil.getRestUrl(_this).toString();
    }
}
