/*
 * A four-slot tuple that holds an issue, one of its comments, that comment's attachments and a
 * size, with named accessors over the positional slots.
 */
package jetbrains.charisma.smartui.comments;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class CommentWithAttachments extends MultiTuple._4<Entity, Entity, Iterable<Entity>, Integer> {
  public CommentWithAttachments() {
  }

  public CommentWithAttachments(Entity issue, Entity comment, Iterable<Entity> attachments, Integer size) {
    super(issue, comment, attachments, size);
  }

  /**
   * Each one-argument accessor writes its positional slot through the MultiTuple setter and
   * returns that setter's result.
   */
  public Entity issue(Entity value) {
    return super._0(value);
  }

  public Entity comment(Entity value) {
    return super._1(value);
  }

  public Iterable<Entity> attachments(Iterable<Entity> value) {
    return super._2(value);
  }

  public Integer size(Integer value) {
    return super._3(value);
  }

  public Entity issue() {
    return super._0();
  }

  public Entity comment() {
    return super._1();
  }

  public Iterable<Entity> attachments() {
    return super._2();
  }

  public Integer size() {
    return super._3();
  }

  /**
   * Copies all four slots from any tuple of matching types and casts the result of super.assign
   * back to this type.
   */
  public CommentWithAttachments assignFrom(Tuples._4<Entity, Entity, Iterable<Entity>, Integer> from) {
    return (CommentWithAttachments)super.assign(from);
  }
}
