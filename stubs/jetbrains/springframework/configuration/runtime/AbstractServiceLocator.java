// Stand-in for the service-locator runtime's base locator, written from this project's callers, on a Spring 3 XML context.
package jetbrains.springframework.configuration.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactoryUtils;

/**
 * Owns the Spring context built from the XML configs. The context is refreshed by init(), which the
 * first static ServiceLocator call also triggers; the locator becomes the one ServiceLocator serves.
 */
public abstract class AbstractServiceLocator {
  private static final Log log = LogFactory.getLog(AbstractServiceLocator.class);

  protected final MyClassPathXmlApplicationContext beanFactory;
  protected volatile boolean closed;
  private final PlaceholderResolver resolver;
  private volatile boolean inited;
  private volatile boolean refreshed;
  private boolean initing;

  protected AbstractServiceLocator(String[] configs, boolean registerShutdownHooks, MyClassPathXmlApplicationContextCreator creator) {
    beanFactory = creator.create(configs, false);
    resolver = doCreatePlaceholderResolver();
    if (resolver != null) {
      beanFactory.addBeanFactoryPostProcessor(resolver);
    }
    if (registerShutdownHooks) {
      Runtime.getRuntime().addShutdownHook(new Thread("service locator shutdown") {
        public void run() {
          if (!closed) {
            close();
          }
        }
      });
    }
    ServiceLocator.setLocator(this);
  }

  protected PlaceholderResolver doCreatePlaceholderResolver() {
    return new PlaceholderResolver();
  }

  public PlaceholderResolver getResolver() {
    return resolver;
  }

  public boolean isInited() {
    return inited;
  }

  /**
   * True once the context is refreshed, while the listeners may still be running: beans can be had.
   */
  public boolean isRefreshed() {
    return refreshed;
  }

  /**
   * Refreshes the context, then tells the listener beans, each after the ones it depends on.
   * Calls made by the listeners themselves while this runs see the context already refreshed.
   */
  public synchronized void init() {
    if (inited || initing) {
      return;
    }
    initing = true;
    try {
      beanFactory.refresh();
      refreshed = true;
      for (ServiceLocatorListener listener : orderListeners(beanFactory.getBeansOfType(ServiceLocatorListener.class, false, true))) {
        listener.onAfterInit();
      }
      inited = true;
    } finally {
      initing = false;
    }
  }

  private static List<ServiceLocatorListener> orderListeners(Map<String, ServiceLocatorListener> listeners) {
    List<ServiceLocatorListener> result = new ArrayList<ServiceLocatorListener>();
    Set<String> done = new HashSet<String>();
    Set<String> visiting = new HashSet<String>();
    for (String name : new LinkedHashMap<String, ServiceLocatorListener>(listeners).keySet()) {
      visit(name, listeners, done, visiting, result);
    }
    return result;
  }

  private static void visit(String name, Map<String, ServiceLocatorListener> listeners, Set<String> done, Set<String> visiting, List<ServiceLocatorListener> result) {
    ServiceLocatorListener listener = listeners.get(name);
    if (listener == null || done.contains(name)) {
      return;
    }
    if (!visiting.add(name)) {
      throw new IllegalStateException("Cyclic service locator listener dependency at " + name);
    }
    List<String> dependees = listener.getDependeeNames();
    if (dependees != null) {
      for (String dependee : dependees) {
        visit(dependee, listeners, done, visiting, result);
      }
    }
    visiting.remove(name);
    done.add(name);
    if (log.isDebugEnabled()) {
      log.debug("Service locator listener " + name);
    }
    result.add(listener);
  }

  protected void checkClosed(String id) {
    // While the context is still closing, destroy methods may look up the beans they stop.
    if (closed && !beanFactory.isActive()) {
      throw new IllegalStateException("Service locator is closed, can't get [" + id + "]");
    }
  }

  public Object getBean(String id) {
    checkClosed(id);
    return beanFactory.getBean(id);
  }

  public Object getOptionalBean(String id) {
    checkClosed(id);
    return beanFactory.containsBean(id) ? beanFactory.getBean(id) : null;
  }

  /**
   * Beans of the type that are not singletons (for example prototype or scoped ones).
   */
  public Map getLocalBeansOfType(Class type) {
    checkClosed(type.toString());
    Map result = BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type, true, true);
    for (Object key : BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type, false, true).keySet()) {
      result.remove(key);
    }
    return result;
  }

  public void close() {
    closed = true;
    beanFactory.close();
  }

  public void closeLocal() {
    close();
  }
}
