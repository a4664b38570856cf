package jetbrains.exodus.textindex;

import jetbrains.exodus.database.Entity;

/**
 * Gives the text of one indexed field of an entity; null or empty when there is none.
 */
public interface FieldTextExtractor {

    String getText(Entity entity);
}
