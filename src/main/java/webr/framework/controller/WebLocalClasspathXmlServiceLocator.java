/*
 * Adds a "local" bean scope backed by WebLocalScope and a three-step lookup. A bean is looked up
 * first in the current thread's BeanContainer, then in a global cache guarded by a read-write
 * lock, and last in the bean factory. Beans the factory returns without placing them in the
 * current container are cached globally for later lookups. Closing a local scope also closes the
 * whole locator when it was the last one, unless a system property says otherwise. Full close
 * shuts down all local scopes before the bean factory.
 */
package webr.framework.controller;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContextCreator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.Scope;

public class WebLocalClasspathXmlServiceLocator extends WebClasspathXmlServiceLocator {
  private static final Log log = LogFactory.getLog(WebLocalClasspathXmlServiceLocator.class);

  private static final Scope LOCAL = new WebLocalScope();
  public static String DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE_OPTION = "jetbrains.mps.webr.doNotCloseGlobalScopeOnLastLocalScopeClose";
  /**
   * Read once at class load with Boolean.getBoolean, so the property takes effect only if it
   * equals "true", ignoring case, before this class loads.
   */
  private static boolean DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE = Boolean.getBoolean(DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE_OPTION);

  protected final HashMap<String, Object> testBeans = new HashMap<String, Object>();
  protected final HashMap<String, Object> globalBeans = new HashMap<String, Object>();
  private final Lock globalReadLock;
  private final Lock globalWriteLock;

  public WebLocalClasspathXmlServiceLocator(String[] configs) {
    this(configs, WEB_CONTEXT_CREATOR);
  }

  public WebLocalClasspathXmlServiceLocator(String[] configs, boolean registerShutdownHooks) {
    this(configs, registerShutdownHooks, WEB_CONTEXT_CREATOR);
  }

  public WebLocalClasspathXmlServiceLocator(String[] configs, MyClassPathXmlApplicationContextCreator creator) {
    this(configs, true, creator);
  }

  public WebLocalClasspathXmlServiceLocator(String[] configs, boolean registerShutdownHooks, MyClassPathXmlApplicationContextCreator creator) {
    super(configs, registerShutdownHooks, creator);
    // Bean factory post-processors run when the factory is refreshed, so bean definitions can use
    // scope "local" from then on.
    beanFactory.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
      @Override
      public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        beanFactory.registerScope("local", LOCAL);
      }
    });
    // One lock pair guards globalBeans: lookups may share the read lock, while caching a new bean
    // takes the exclusive write lock.
    final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    globalReadLock = rwLock.readLock();
    globalWriteLock = rwLock.writeLock();
  }

  @Override
  public Object getBean(String id) {
    checkClosed(id);

    final BeanContainer container = WebLocalScope.getContainer();
    Object result = container.getBean(id);

    if (result == null) {
      try {
        globalReadLock.lock();
        result = globalBeans.get(id);
      } finally {
        globalReadLock.unlock();
      }
    }

    if (result == null) {
      // Falls through to the factory only when neither the container nor the global cache has the
      // id.
      result = beanFactory.getBean(id);
      // a bean not registered in the local container is cached as a global one
      if (container.getBean(id) == null) {
        try {
          globalWriteLock.lock();
          globalBeans.put(id, result);
        } finally {
          globalWriteLock.unlock();
        }
      }
    }
    return result;
  }

  public Object getOptionalBean(String id) {
    checkClosed(id);
    // Skips both caches and returns null instead of failing for an unknown id.
    return beanFactory.containsBean(id) ? beanFactory.getBean(id) : null;
  }

  public Map getBeansOfType(Class type) {
    checkClosed(type.toString());
    return BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type, false, true);
  }

  @Override
  public Map getLocalBeansOfType(Class type) {
    checkClosed(type.toString());
    // Includes non-singletons here, while getBeansOfType counts singletons only. For example, a
    // singleton a and a local b give {a, b} here, minus {a}, which leaves {b}.
    Map result = BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type, true, true);
    Map exclude = getBeansOfType(type);
    for (Object key : exclude.keySet()) {
      result.remove(key);
    }
    return result;
  }

  @Override
  public void close() {
    // Closes every local scope first, then marks the locator closed and shuts the factory.
    WebLocalScope.closeAll();
    if (log.isInfoEnabled()) {
      log.info("Closing global web appplication's scope.");
    }
    closed = true;
    beanFactory.close();
  }

  @Override
  public void closeLocal() {
    // Does nothing once the factory is inactive, so calls after a full close are ignored.
    if (beanFactory.isActive()) {
      if (log.isInfoEnabled()) {
        log.info("Closing local web appplication's scope.");
      }
      WebLocalScope.close();
      if (WebLocalScope.isEmpty() && !DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE) {
        close();
      }
    }
  }
}
