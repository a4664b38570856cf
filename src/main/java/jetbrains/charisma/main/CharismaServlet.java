package jetbrains.charisma.main;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.mps.webr.runtime.session.WebrSessionListener;
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.WebLocalClasspathXmlServiceLocator;
import webr.framework.url.UrlUtil;

/**
 * The application's servlet: init builds the service locator on the Spring XML, runs its
 * listeners and the application's own start (YouTrackInit); destroy stops the application and
 * closes the locator.
 */
public class CharismaServlet extends MainServlet {
  private static final Log log = LogFactory.getLog(CharismaServlet.class);

  /**
   * The Spring XML files, on the class path.
   */
  public static final String[] SPRING_CONFIGS = {"jetbrains/charisma/main/persistent.xml", "jetbrains/charisma/main/spring.xml"};

  /**
   * The page that "/" redirects to.
   */
  public static final String INDEX_PAGE = "Dashboard";

  private WebLocalClasspathXmlServiceLocator locator;

  public void init() throws ServletException {
    startInit();
    try {
      locator = new WebLocalClasspathXmlServiceLocator(SPRING_CONFIGS, false);
      // Refreshes the Spring context, then runs the locator listeners in dependency order.
      locator.init();
      WebrSessionListener.register(getServletContext(), (WebrSessionListenerImpl) locator.getBean("sessionManager"));
      YouTrackInit.init();
      log.info("Application started");
    } catch (RuntimeException | LinkageError e) {
      String reason = rootMessage(e);
      log.fatal("Application start failed: " + reason, e);
      if (locator != null) {
        // Jetty calls no destroy() after a failed init, so the store and the threads stop here.
        WebrSessionListener.remove(getServletContext());
        try {
          locator.close();
        } catch (RuntimeException closing) {
          log.error("Closing the service locator failed", closing);
        }
        locator = null;
      }
      UnavailableException unavailable = new UnavailableException("Application start failed: " + reason);
      unavailable.initCause(e);
      throw unavailable;
    } finally {
      endInit();
    }
  }

  public void destroy() {
    if (locator == null) {
      return;
    }
    startDestory();
    try {
      if (locator.isInited()) {
        YouTrackShutdown.shutdown();
      }
    } catch (RuntimeException e) {
      log.error("Application shutdown failed", e);
    } finally {
      WebrSessionListener.remove(getServletContext());
      locator.close();
      locator = null;
      endDestroy();
    }
  }

  protected String getIndexUri() {
    return UrlUtil.getHtmlTemplateUri(INDEX_PAGE, "");
  }

  /**
   * The message of the innermost cause that has one, e.g. "Free pack license is invalid".
   */
  public static String rootMessage(Throwable t) {
    String result = t.toString();
    for (Throwable c = t; c != null; c = (c.getCause() == c ? null : c.getCause())) {
      if (c.getMessage() != null) {
        result = c.getMessage();
      }
    }
    return result;
  }
}
