/*
 * Validates one parsed link, given as either a Link or a LinkOld. It resolves the type name and
 * both issue ids to entities and records any problems in its own ItemReport. parse must run first,
 * because the entities and the report are null until then. Equality and hashing use the resolved
 * entities, so a shared set passed to parse can find duplicate links within a batch.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.admin.IssueLinkStub;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class LinkBean implements IssueLinkStub {
  private Entity type;
  private Entity source;
  private Entity target;
  private ItemReport itemReport;

  /**
   * Each constructor sets only one of these, and parse uses link whenever it is non-null.
   */
  private Link link;
  private LinkOld oldLink;

  public LinkBean(Link link) {
    this.link = link;
  }

  public LinkBean(LinkOld link) {
    this.oldLink = link;
  }

  /**
   * A missing name is reported as required under fieldName; an unknown name is reported under the
   * fixed key "typeName".
   */
  private Entity getType(String fieldName, String typeName) {
    Entity type = null;
    if (StringUtils.isEmpty(typeName)) {
      itemReport.requireField(fieldName);
    } else {
      type = IssueLinkTypeImpl.getLinkType(typeName);
      if (EntityOperations.equals(type, null)) {
        itemReport.unknownValue("typeName", typeName);
      }
    }
    return type;
  }

  /**
   * An empty id is reported as required; an id that IssueImpl.fromId cannot resolve is reported as
   * unknown. Either way the result is null.
   */
  private Entity getIssue(String fieldName, String issueId) {
    Entity result = null;
    if (StringUtils.isEmpty(issueId)) {
      itemReport.requireField(fieldName);
    } else {
      result = IssueImpl.fromId(issueId);
      if (EntityOperations.equals(result, null)) {
        itemReport.unknownValue(fieldName, issueId);
      }
    }
    return result;
  }

  public void parse(Set<LinkBean> alreadyProcessed) {
    itemReport = new ItemReport();
    if (link != null) {
      type = getType("typeName", link.getTypeName());
      source = getIssue("source", link.getSource());
      target = getIssue("target", link.getTarget());
    } else {
      type = getType("typeName", oldLink.getTypeName());
      source = getIssue("source", oldLink.getSource());
      target = getIssue("target", oldLink.getTarget());
    }
    // Uses equals and hashCode below. The error text lists the type name and both issue ids,
    // printing null for an issue that did not resolve.
    if (SetSequence.fromSet(alreadyProcessed).contains(this)) {
      itemReport.notUnique("[linkType, source, target]", "[" + (String) PrimitiveAssociationSemantics.get(type, "name", String.class, null) + ", " + (EntityOperations.equals(source, null) ? null : ((IssueImpl) DnqUtils.getPersistentClassInstance(source, "Issue")).getId(source)) + ", " + (EntityOperations.equals(target, null) ? null : ((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).getId(target)) + "]");
    } else {
      SetSequence.fromSet(alreadyProcessed).addElement(this);
    }
  }

  /**
   * Two links are equal when type, source and target match. If the type is known and not directed,
   * they are also equal with source and target swapped. For example, an undirected type with A to
   * B equals B to A, while a directed type does not.
   */
  public boolean equals(Object object) {
    if (object instanceof LinkBean) {
      LinkBean that = (LinkBean) object;
      if (EntityOperations.equals(type, that.type)) {
        if (EntityOperations.equals(source, that.source) && EntityOperations.equals(target, that.target)) {
          return true;
        } else if (!EntityOperations.equals(type, null) && !(Boolean) PrimitiveAssociationSemantics.get(type, "directed", Boolean.class, null)) {
          // undirected links are equal in either direction
          if (EntityOperations.equals(target, that.source) && EntityOperations.equals(source, that.target)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Summing the three hashes makes the result independent of which issue is source and which is
   * target. That is needed so swapped undirected links, which equals treats as the same, also hash
   * alike.
   */
  public int hashCode() {
    int typeHashCode = EntityOperations.equals(type, null) ? 0 : type.hashCode();
    int sourceHashCode = EntityOperations.equals(source, null) ? 0 : source.hashCode();
    int targetHashCode = EntityOperations.equals(target, null) ? 0 : target.hashCode();
    return typeHashCode + sourceHashCode + targetHashCode;
  }

  public Entity getType() {
    return type;
  }

  public Entity getSource() {
    return source;
  }

  public Entity getTarget() {
    return target;
  }

  public ItemReport getItemReport() {
    return itemReport;
  }
}
