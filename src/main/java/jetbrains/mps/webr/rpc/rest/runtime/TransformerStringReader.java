package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;

/**
 * A Jersey string reader found by name through the Transformer annotation of a parameter.
 */
public abstract class TransformerStringReader<T> implements StringReader<T> {
  private final String name;

  protected TransformerStringReader(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract T fromString(String str);
}
