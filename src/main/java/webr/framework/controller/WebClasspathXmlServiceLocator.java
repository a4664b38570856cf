/*
 * A service locator whose Spring XML context is built as a
 * WebApplicationClassPathXmlApplicationContext unless another creator is given. Placeholders are
 * resolved by LocalContextPropertyPlaceholderConfigurer. Each constructor chains to the
 * four-argument one, which registers shutdown hooks by default. After the superclass has built the
 * context, the locator logs the Tomcat base directory when it can see one.
 */
package webr.framework.controller;

import jetbrains.mps.webr.runtime.servlet.WebApplicationClassPathXmlApplicationContext;
import jetbrains.springframework.configuration.runtime.AbstractServiceLocator;
import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContext;
import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContextCreator;
import jetbrains.springframework.configuration.runtime.PlaceholderResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;

public class WebClasspathXmlServiceLocator extends AbstractServiceLocator {
  private static final Log log = LogFactory.getLog(WebClasspathXmlServiceLocator.class);

  /**
   * Shared default creator, protected so subclasses can pass it to their own constructors.
   */
  protected static final MyClassPathXmlApplicationContextCreator WEB_CONTEXT_CREATOR = new MyClassPathXmlApplicationContextCreator() {
    public MyClassPathXmlApplicationContext create(String[] configLocations, boolean refresh) throws BeansException {
      return new WebApplicationClassPathXmlApplicationContext(configLocations, refresh);
    }
  };

  public WebClasspathXmlServiceLocator(String[] configs) {
    this(configs, WEB_CONTEXT_CREATOR);
  }

  public WebClasspathXmlServiceLocator(String[] configs, boolean registerShutdownHooks) {
    this(configs, registerShutdownHooks, WEB_CONTEXT_CREATOR);
  }

  public WebClasspathXmlServiceLocator(String[] configs, MyClassPathXmlApplicationContextCreator creator) {
    this(configs, true, creator);
  }

  public WebClasspathXmlServiceLocator(String[] configs, boolean registerShutdownHooks, MyClassPathXmlApplicationContextCreator creator) {
    super(configs, registerShutdownHooks, creator);
    // Runs after the superclass constructor has finished with the configs.
    checkTomcat();
  }

  @NotNull
  @Override
  protected PlaceholderResolver doCreatePlaceholderResolver() {
    return new LocalContextPropertyPlaceholderConfigurer();
  }

  private static void checkTomcat() {
    // Tomcat sets catalina.base, so its presence is used as the sign that the locator runs inside
    // it.
    if (System.getProperty("catalina.base") != null) {
      log.info("Running under Tomcat [" + System.getProperty("catalina.base") + "]");
    }
  }
}
