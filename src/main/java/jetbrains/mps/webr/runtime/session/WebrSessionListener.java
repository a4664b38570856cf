/*
 * Session listener that forwards session creation and destruction to a WebrSessionListenerImpl
 * chosen per servlet context. Contexts add their implementation with register and drop it with
 * remove; a context with none registered falls back to WebrSessionListenerImpl.getInstance().
 * Exceptions from the implementation are logged and swallowed, so they never reach the container.
 */
package jetbrains.mps.webr.runtime.session;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebrSessionListener implements HttpSessionListener {
  /**
   * Guarded by its own monitor; the lock is held only for lookups, so implementation calls run
   * unlocked.
   */
  private static Map<ServletContext, WebrSessionListenerImpl> INSTANCES = new HashMap<ServletContext, WebrSessionListenerImpl>();

  protected static Log log = LogFactory.getLog(WebrSessionListener.class);

  /**
   * Public no-argument constructor, required for the container to instantiate the listener.
   */
  public WebrSessionListener() {
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent event) {
    try {
      HttpSession session = event.getSession();
      if (session == null) return;
      ServletContext context = session.getServletContext();
      WebrSessionListenerImpl impl;
      synchronized (INSTANCES) {
        impl = INSTANCES.get(context);
      }
      if (impl == null) {
        impl = WebrSessionListenerImpl.getInstance();
      }
      impl.sessionDestroyed(session, context);
    } catch (Exception ex) {
      if (log.isErrorEnabled()) log.error("Exception while sessionDestroyed", ex);
    }
  }

  @Override
  public void sessionCreated(HttpSessionEvent event) {
    try {
      HttpSession session = event.getSession();
      if (session == null) return;
      ServletContext context = session.getServletContext();
      WebrSessionListenerImpl impl;
      synchronized (INSTANCES) {
        impl = INSTANCES.get(context);
      }
      if (impl == null) {
        impl = WebrSessionListenerImpl.getInstance();
      }
      impl.sessionCreated(session, context);
    } catch (Exception ex) {
      if (log.isErrorEnabled()) log.error("Exception while sessionCreated", ex);
    }
  }

  /**
   * Registering again for the same context replaces the earlier implementation.
   */
  public static void register(ServletContext context, WebrSessionListenerImpl impl) {
    synchronized (INSTANCES) {
      INSTANCES.put(context, impl);
    }
  }

  public static void remove(ServletContext context) {
    synchronized (INSTANCES) {
      INSTANCES.remove(context);
    }
  }

}
