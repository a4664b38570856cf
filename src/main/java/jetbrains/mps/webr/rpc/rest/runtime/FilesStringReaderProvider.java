/*
 * Jersey string reader provider that handles only parameter types assignable to Iterable, turning
 * every string into null; for any other type it returns null to decline.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;
import com.sun.jersey.spi.StringReaderProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class FilesStringReaderProvider<T> implements StringReaderProvider<T> {

  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    if (!(Iterable.class.isAssignableFrom(type))) return null;
    return new StringReader(){
      public Object fromString(String s) {
        return null;
      }
    } ;
  }

}
