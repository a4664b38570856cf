/*
 * JAXB form of a link element, with the same string attributes and the same Entity-based filling
 * as Link. It differs only in the root element name and the XML type name. LinkBean accepts either
 * class and reads the same three getters, so both element forms go through one validation path.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "link")
@XmlType(name = "LinkOld", propOrder = {"target", "source", "typeName"})
public class LinkOld {
  @XmlAttribute(name = "typeName")
  private String typeName;
  @XmlAttribute(name = "source")
  private String source;
  @XmlAttribute(name = "target")
  private String target;

  public LinkOld() {
  }

  public LinkOld(Entity link) {
    typeName = evalTypeName(link);
    source = evalSource(link);
    target = evalTarget(link);
  }

  public String getTypeName() {
    return typeName;
  }

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }

  private String evalTypeName(Entity link) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "name", String.class, null);
  }

  // The source issue is fetched twice through the to-one association: once to get its persistent
  // class and once as the argument to getId.
  private String evalSource(Entity link) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(link, "source"), "Issue")).getId(AssociationSemantics.getToOne(link, "source"));
  }

  private String evalTarget(Entity link) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(link, "target"), "Issue")).getId(AssociationSemantics.getToOne(link, "target"));
  }
}
