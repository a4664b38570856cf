/*
 * Spring bean scope that keeps one BeanContainer per ServletContext, or a container bound to the
 * current thread when BaseApplication reports no servlet. CONTAINERS is copy-on-write: readers use
 * the volatile reference without locking, while writers take GLOBAL_WRITE_LOCK, build a new map
 * and publish it in one assignment. get and remove use the container's own writeSynchObject, so
 * bean creation in one container never blocks another. close destroys and drops the current
 * container; closeAll destroys every container and resets the map.
 */
package webr.framework.controller;

import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.execution.locks.Latch;

import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

public class WebLocalScope implements Scope {

  /**
   * Serializes only the writers that replace CONTAINERS; lookups never take it.
   */
  private static final Latch GLOBAL_WRITE_LOCK = Latch.create();
  public static final ThreadLocal<BeanContainer> LOCAL_CONTAINER = new ThreadLocal<BeanContainer>();

  /**
   * A published map is never changed afterwards; writers replace it whole, and volatile makes the
   * new map visible to unlocked readers.
   */
  public static volatile Map<ServletContext, BeanContainer> CONTAINERS = new HashMap<ServletContext, BeanContainer>();

  @Override
  public Object get(final String name, final ObjectFactory<?> objectFactory) {
    final BeanContainer container = getContainer();
    // Unlocked fast path for beans that already exist.
    Object result = container.getBean(name);
    if (result != null) {
      return result;
    }
    synchronized (container.writeSynchObject) {
      // Checked again under the lock so that two racing threads call the factory once per name. A
      // null result is not stored, so the factory runs again on the next request.
      result = container.getBean(name);
      if (result != null) {
        return result;
      }
      result = objectFactory.getObject();
      if (result != null) {
        container.setBean(name, result);
      }
      return result;
    }
  }

  @Override
  public Object remove(final String name) {
    final BeanContainer container = getContainer();
    synchronized (container.writeSynchObject) {
      return container.remove(name);
    }
  }

  @Override
  public void registerDestructionCallback(final String name, final Runnable callback) {
    getContainer().registerDestructionCallback(name, callback);
  }

  @Override
  public String getConversationId() {
    return null;
  }

  public Object resolveContextualObject(final String key) {
    return null;
  }

  static void close() {
    final BeanContainer container = getContainer();
    // The container is destroyed before the lock is taken; only removing it from the map needs the
    // lock.
    container.destroy();
    try {
      GLOBAL_WRITE_LOCK.acquire();
      final ServletContext removed = container.getContext();
      final Map<ServletContext, BeanContainer> containers = CONTAINERS;
      // Copies every entry except the removed context; with three contexts the copy holds the
      // other two.
      final Map<ServletContext, BeanContainer> result = new HashMap<ServletContext, BeanContainer>(containers.size() - 1);
      for (ServletContext context : containers.keySet()) {
        if (!removed.equals(context)) {
          result.put(context, containers.get(context));
        }
      }
      CONTAINERS = result;
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    } finally {
      GLOBAL_WRITE_LOCK.release();
    }
    // Also unbinds the thread so later lookups don't find the destroyed container.
    LOCAL_CONTAINER.remove();
  }

  static void closeAll() {
    // Snapshot of the values, so destroying works on a fixed list even if CONTAINERS is replaced
    // meanwhile.
    final LinkedList<BeanContainer> containers = new LinkedList<BeanContainer>(CONTAINERS.values());
    for (BeanContainer container : containers) {
      container.destroy();
    }
    try {
      GLOBAL_WRITE_LOCK.acquire();
      CONTAINERS = new HashMap<ServletContext, BeanContainer>();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    } finally {
      GLOBAL_WRITE_LOCK.release();
    }
  }

  public static boolean isEmpty() {
    return CONTAINERS.isEmpty();
  }

  @NotNull
  public static BeanContainer getContainer() {
    final HttpServlet servlet = BaseApplication.getServlet();
    // Without a servlet only the thread-bound container set by setLocalBeanContainer can be used.
    if (servlet == null) {
      BeanContainer container = LOCAL_CONTAINER.get();
      if (container == null) {
        throw new IllegalStateException("No local bean container provided!");
      }
      return container;
    }
    final ServletContext context = servlet.getServletContext();
    BeanContainer container = CONTAINERS.get(context);
    if (container == null) {
      final ServletConfig servletConfig = servlet.getServletConfig();
      try {
        GLOBAL_WRITE_LOCK.acquire();
        final Map<ServletContext, BeanContainer> containers = CONTAINERS;
        // Looked up again under the lock because another thread may have created this context's
        // container after the unlocked read.
        container = containers.get(context);
        if (container == null) {
          // Copies the existing entries into a map with one extra slot, adds the new container,
          // then publishes.
          final Map<ServletContext, BeanContainer> result = new HashMap<ServletContext, BeanContainer>(containers.size() + 1);
          for (ServletContext existing : containers.keySet()) {
            result.put(existing, containers.get(existing));
          }
          container = new BeanContainer(servletConfig, context);
          result.put(context, container);
          CONTAINERS = result;
        }
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      } finally {
        GLOBAL_WRITE_LOCK.release();
      }
    }
    return container;
  }

  @NotNull
  public static BeanContainer getContainer(final ServletContext context) {
    final BeanContainer result = CONTAINERS.get(context);
    if (result == null) {
      throw new IllegalStateException("No local bean container provided!");
    }
    return result;
  }

  public static void setLocalBeanContainer(final BeanContainer beanContainer) {
    LOCAL_CONTAINER.set(beanContainer);
    // Puts the container's config under the servlet-context key of the log4j MDC so log lines on
    // this thread carry it.
    MDC.put(BaseApplication.MDC_SERVLET_CONTEXT_KEY, beanContainer.getConfig());
  }

  public static void removeLocalBeanContainer() {
    LOCAL_CONTAINER.remove();
    MDC.remove(BaseApplication.MDC_SERVLET_CONTEXT_KEY);
  }
}
