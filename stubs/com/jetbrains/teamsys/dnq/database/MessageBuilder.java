// Stand-in for the entity store's persistent-class runtime: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.Entity;

/** Builds one line of an error message about entities linking to a removed one. */
public interface MessageBuilder {
  String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore);
}
