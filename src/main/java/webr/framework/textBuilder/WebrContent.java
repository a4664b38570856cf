package webr.framework.textBuilder;

import jetbrains.mps.gtext.runtime.TContent;

/**
 * A named content block of a TBuilderContext and the buffer its text goes to.
 */
public class WebrContent implements TContent {
  private final String name;
  private final WebrBuffer buffer;

  public WebrContent(String name, WebrBuffer buffer) {
    this.name = name;
    this.buffer = buffer;
  }

  public String getName() {
    return name;
  }

  public WebrBuffer getBuffer() {
    return buffer;
  }
}
