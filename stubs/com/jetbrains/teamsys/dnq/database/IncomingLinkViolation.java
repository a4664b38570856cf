// Stand-in for the entity store's persistent-class runtime: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.exodus.database.Entity;

/**
 * Entities that link, by one link name, to an entity being removed. Only the first few are kept;
 * hasMore tells whether there were others.
 */
public class IncomingLinkViolation {
  private static final int MAX_ENTITIES = 10;

  private final String linkName;
  private final List<Entity> entities = new ArrayList<Entity>();
  private boolean hasMore;

  public IncomingLinkViolation(String linkName) {
    this.linkName = linkName;
  }

  public String getLinkName() {
    return linkName;
  }

  public void addEntity(Entity linking) {
    if (entities.size() < MAX_ENTITIES) {
      entities.add(linking);
    } else {
      hasMore = true;
    }
  }

  public List<Entity> getEntities() {
    return entities;
  }

  /** Lines describing the violation; subclasses word them for their link. */
  public Collection<String> getDescription() {
    return createPerTypeErrorMessage(new MessageBuilder() {
      public String build(Iterable<Entity> linkedEntities, Entity entity, boolean more) {
        StringBuilder sb = new StringBuilder("Is referenced by ").append(linkName).append(" of");
        for (Entity e : linkedEntities) {
          sb.append(' ').append(e.getType()).append(' ').append(e.toIdString());
        }
        return more ? sb.append(" and more").toString() : sb.toString();
      }
    });
  }

  /** One line for all the linking entities. */
  protected Collection<String> createPerTypeErrorMessage(MessageBuilder builder) {
    List<String> result = new ArrayList<String>();
    result.add(builder.build(entities, null, hasMore));
    return result;
  }

  /** One line for each linking entity. */
  protected Collection<String> createPerInstanceErrorMessage(MessageBuilder builder) {
    List<String> result = new ArrayList<String>();
    for (Entity e : entities) {
      result.add(builder.build(entities, e, hasMore));
    }
    return result;
  }
}
