/*
 * Jersey string reader provider that accepts any parameter type and converts strings through the
 * typeConvertManager bean, passing the target class name. For Entity types the conversion runs
 * inside a transient store session; whether that session is finished here depends on whether one
 * was already current when conversion began.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.spi.StringReader;
import com.sun.jersey.spi.StringReaderProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TypeConverterStringReaderProvider<T> implements StringReaderProvider<T> {

  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    // The converter takes the value first and the class name (a.b.Foo) second.
    final String typeName = type.getName();
    return new StringReader() {
      public Object fromString(String s) {
        if (Entity.class.isAssignableFrom(type)) {
          // Checked before beginning, so only a session this call opened is aborted or committed
          // here; one opened by an outer caller is left to it.
          boolean startedSession = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession transientSession = DnqUtils.beginTransientSession("fromString_0");
          try {
            TypeConvertManager manager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
            return manager.fromString(s, typeName);
          } catch (Throwable ex) {
            if (startedSession) {
              TransientStoreUtil.abort(ex, transientSession);
            }
            // Unchecked exceptions pass through unchanged; checked exceptions and errors are
            // wrapped.
            if (ex instanceof RuntimeException) throw (RuntimeException) ex;
            throw new RuntimeException(ex);
          } finally {
            if (startedSession) {
              TransientStoreUtil.commit(transientSession);
            }
          }
        }
        // Non-entity types convert without any session.
        TypeConvertManager manager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
        return manager.fromString(s, typeName);
      }
    };
  }
}
