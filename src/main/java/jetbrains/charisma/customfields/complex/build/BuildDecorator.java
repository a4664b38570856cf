/*
 * An abstract hook that turns a build entity into one line of output text.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.exodus.database.Entity;

public abstract class BuildDecorator {

  public abstract String decorate(Entity build);

}
