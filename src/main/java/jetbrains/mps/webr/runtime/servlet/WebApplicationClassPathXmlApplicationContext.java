package jetbrains.mps.webr.runtime.servlet;

import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContext;

import org.springframework.beans.BeansException;

import webr.framework.controller.BaseApplication;

/**
 * The application context of the web application: its XML files and bean classes are loaded by
 * the servlet's class loader when a servlet is being set up on this thread (MainServlet.startInit),
 * by the context class loader otherwise.
 */
public class WebApplicationClassPathXmlApplicationContext extends MyClassPathXmlApplicationContext {
  public WebApplicationClassPathXmlApplicationContext(String[] configLocations, boolean refresh) throws BeansException {
    super(configLocations, false);
    MainServlet servlet = BaseApplication.getServlet();
    setClassLoader(servlet != null ? servlet.getClass().getClassLoader() : Thread.currentThread().getContextClassLoader());
    if (refresh) {
      refresh();
    }
  }
}
