/*
 * Copies a saved query entity's name and search text into two attributes, name and query, when the
 * object is constructed.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One of a user's saved searches: its name and search text.
 */
@XmlRootElement(name = "query")
@XmlType(name = "Query", propOrder = {"query", "name"})
public class Query {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "query")
  private String query;

  public Query() {
  }

  public Query(Entity savedQuery) {
    // A saved query with no name yields null, and so no name attribute.
    this.name = (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, null);
    // The text comes from SavedQueryImpl.getQuery rather than from a plain property read like the
    // name.
    this.query = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery);
  }

  public String getName() {
    return this.name;
  }

  public String getQuery() {
    return this.query;
  }
}
