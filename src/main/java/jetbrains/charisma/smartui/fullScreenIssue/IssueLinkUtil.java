/*
 * Builds queries over issue-link entities and reduces them to link types and their names. from and
 * to select the links held in an entity's "issueLinks2" association whose source or target is a
 * given issue. directed and indirected split any link sequence by whether its link type has the
 * directed flag set to true. linkTypes collapses links to their distinct types, and inwardNames
 * and outwardNames map link-type entities to display names. These steps compose as a chain, for
 * example outwardNames(linkTypes(directed(from(x, issue)))).
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkUtil {
  public static Iterable<Entity> from(Entity _this, Entity issue) {
    // The association is wrapped as typed "IssueLink" entities so the LinkEqual filter on the
    // "source" link can be applied as a query.
    return QueryOperations.query(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2")), "IssueLink", new LinkEqual("source", issue));
  }

  public static Iterable<Entity> to(Entity _this, Entity issue) {
    return QueryOperations.query(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2")), "IssueLink", new LinkEqual("target", issue));
  }

  public static Iterable<Entity> directed(Iterable<Entity> _this) {
    // Keeps only links whose "linkType" entity has "directed" equal to true.
    return QueryOperations.query(_this, "IssueLink", new LinksEqualDecorator("linkType", new PropertyEqual("directed", true), "IssueLinkType"));
  }

  public static Iterable<Entity> indirected(Iterable<Entity> _this) {
    // Negates the same condition, so every link that directed would not return ends up here
    // instead.
    return QueryOperations.query(_this, "IssueLink", new UnaryNot<Entity>(new LinksEqualDecorator("linkType", new PropertyEqual("directed", true), "IssueLinkType")));
  }

  public static Iterable<Entity> linkTypes(Iterable<Entity> _this) {
    // Two links that share a link type yield that type only once.
    return QueryOperations.selectDistinct(_this, "linkType");
  }

  public static Iterable<String> inwardNames(Iterable<Entity> _this) {
    // Expects link-type entities, not links, and yields one inward name per element, in input
    // order.
    return Sequence.fromIterable(_this).<String>select(new ISelector<Entity, String>() {
      public String select(final Entity it) {
        return ((IssueLinkTypeImpl)DnqUtils.<IssueLinkTypeImpl>getPersistentClassInstance(it, "IssueLinkType")).getInwardName(it);
      }
    });
  }

  public static Iterable<String> outwardNames(Iterable<Entity> _this) {
    return Sequence.fromIterable(_this).<String>select(new ISelector<Entity, String>() {
      public String select(final Entity it) {
        return ((IssueLinkTypeImpl)DnqUtils.<IssueLinkTypeImpl>getPersistentClassInstance(it, "IssueLinkType")).getOutwardName(it);
      }
    });
  }
}
