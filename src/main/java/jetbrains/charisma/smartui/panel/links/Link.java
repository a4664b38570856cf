/*
 * A three-part tuple with named fields: the link entity, the name shown for its direction, and the
 * issue on the other end. One-argument methods set a field through the tuple's setter, and
 * no-argument methods read it.
 */
package jetbrains.charisma.smartui.panel.links;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class Link extends MultiTuple._3<Entity, String, Entity> {
  public Link() {
    super();
  }

  public Link(final Entity field0, final String field1, final Entity field2) {
    super(field0, field1, field2);
  }

  public Entity link(final Entity value) {
    return super._0(value);
  }

  public String name(final String value) {
    return super._1(value);
  }

  public Entity opposite(final Entity value) {
    return super._2(value);
  }

  public Entity link() {
    return super._0();
  }

  public String name() {
    return super._1();
  }

  public Entity opposite() {
    return super._2();
  }

  public Link assignFrom(final Tuples._3<Entity, String, Entity> from$) {
    return (Link) super.assign(from$);
  }
}
