/*
 * Builds a JAXB-bound snapshot of a version entity, exposed as the XML element version with each
 * field written as an attribute. The entity constructor fills each field once through a private
 * eval method that reads one persistent property. The no-argument constructor leaves every field
 * at its default, which is the form JAXB needs for unmarshalling.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name="version")
@XmlType(name="Version", propOrder={"isArchived", "isReleased", "releaseDate", "description", "name"})
public class Version {
	@XmlAttribute(name="name")
	private String name;
	@XmlAttribute(name="description")
	private String description;
	@XmlAttribute(name="releaseDate")
	private Long releaseDate;
	@XmlAttribute(name="isReleased")
	private boolean isReleased;
	@XmlAttribute(name="isArchived")
	private boolean isArchived;
	public Version() {
	}
	// Each property is read once here, so the fields keep the values the entity had at
	// construction.
	public Version(final Entity version, final Entity project) {
		this.name = this.evalName(version, project);
		this.description = this.evalDescription(version, project);
		this.releaseDate = this.evalReleaseDate(version, project);
		this.isReleased = this.evalIsReleased(version, project);
		this.isArchived = this.evalIsArchived(version, project);
	}
	public String getName() {
		return this.name;
	}
	public String getDescription() {
		return this.description;
	}
	public Long getReleaseDate() {
		return this.releaseDate;
	}
	public boolean getIsReleased() {
		return this.isReleased;
	}
	public boolean getIsArchived() {
		return this.isArchived;
	}
	private String evalName(final Entity version, final Entity project) {
		return (String) PrimitiveAssociationSemantics.get(version, "name", String.class, (String) null);
	}
	private String evalDescription(final Entity version, final Entity project) {
		// Yields an empty string when the lookup returns null; otherwise a second, identical
		// lookup supplies the returned value.
		return (String) PrimitiveAssociationSemantics.get(version, "description", String.class, "<no description>") == null ? "" : (String) PrimitiveAssociationSemantics.get(version, "description", String.class, "<no description>");
	}
	private Long evalReleaseDate(final Entity version, final Entity project) {
		// Release date and the released and archived flags are read only from ProjectVersion
		// entities; any other version entity reports null, false and false.
		if (DnqUtils._instanceOf(version, "ProjectVersion")) {
			return (Long) PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "releaseDate", (Long) null);
		}
		return null;
	}
	private boolean evalIsReleased(final Entity version, final Entity project) {
		if (DnqUtils._instanceOf(version, "ProjectVersion")) {
			return (boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "released", Boolean.class, (Boolean) null);
		}
		return false;
	}
	private boolean evalIsArchived(final Entity version, final Entity project) {
		if (DnqUtils._instanceOf(version, "ProjectVersion")) {
			return (boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "archived", Boolean.class, (Boolean) null);
		}
		return false;
	}
}
