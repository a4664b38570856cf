/*
 * Chooses a Jersey string reader by the value of a Transformer annotation on the parameter.
 * Readers are registered by their name through setTransformerStringReaders, and a later reader
 * with the same name replaces an earlier one. getStringReader returns the reader under the
 * annotation's value, or null when none matches.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;
import com.sun.jersey.spi.StringReaderProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public class TransformerStringReaderProvider<T> implements StringReaderProvider<T> {

  private Map<String, StringReader> stringReaders = MapSequence.fromMap(new HashMap<String, StringReader>());

  public void setTransformerStringReaders(List<TransformerStringReader> transformerStringReaders) {
    for (TransformerStringReader transformerStringReader : ListSequence.fromList(transformerStringReaders)) {
      MapSequence.fromMap(stringReaders).put(transformerStringReader.getName(), transformerStringReader);
    }
  }

  @SuppressWarnings("unchecked")
  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    String transformerName = null;
    for (Annotation a : annotations) {
      if (a instanceof Transformer) {
        // Two Transformer annotations on one parameter make the lookup fail instead of silently
        // picking one.
        if (transformerName != null) {
          throw new RuntimeException("Duplicate Transformer annotation for " + type.toString());
        }
        transformerName = asType(a, Transformer.class).value();
      }
    }
    // With no Transformer annotation the key is null; HashMap accepts a null key, so this returns
    // null unless a reader was registered under a null name.
    return MapSequence.fromMap(stringReaders).get(transformerName);
  }

  private static <T> T asType(Object o, Class<T> cl) {
    // Gives null for a non-instance; here it is only called after an instanceof check.
    return cl.isInstance(o) ? (T) o : null;
  }
}
