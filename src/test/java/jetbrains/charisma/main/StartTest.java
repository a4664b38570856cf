/*
 * Uses RunningProgram.get, which prepares a database and starts the program once per run, and
 * checks the program over HTTP. It tests the log-in page, the redirect of the root path, the
 * redirect of a visitor without a session, and that the database location reaches the main
 * servlet's init parameters.
 */
package jetbrains.charisma.main;

import org.junit.Assert;
import org.junit.Test;

/**
 * Starts the program as the README does (Start with --port and --database) on a prepared database
 * folder and reads the log-in page over HTTP.
 */
public class StartTest {
  @Test
  public void servesLoginPage() throws Exception {
    // A new client has no cookies, so these requests carry no session.
    RunningProgram.Client browser = RunningProgram.get().client();
    String page = browser.get("/Login");
    Assert.assertEquals(200, browser.status);
    Assert.assertTrue(page, page.toLowerCase().contains("<html"));
    Assert.assertTrue(page, page.toLowerCase().contains("password"));

    browser.get("/");
    // Any 3xx status passes. The client does not follow redirects, so location holds the target.
    Assert.assertTrue("status " + browser.status, browser.status >= 300 && browser.status < 400);
    Assert.assertTrue(browser.location, browser.location.contains("Dashboard"));
  }

  @Test
  public void firstVisitWithoutSessionReachesLoginPage() throws Exception {
    RunningProgram.Client browser = RunningProgram.get().client();
    browser.get("/Dashboard");
    // Without a session, the redirect carries the session id in the path after ;jsessionid=.
    Assert.assertTrue(browser.location, browser.location.contains("/Login;jsessionid="));
    // getFile keeps the path with its ;jsessionid part and any query and drops host and port,
    // because request builds the full address again through url.
    String page = browser.get(new java.net.URL(browser.location).getFile());
    Assert.assertEquals(page, 200, browser.status);
    Assert.assertTrue(page, page.toLowerCase().contains("password"));
  }

  @Test
  public void startArgumentsAreInitParametersOfTheServlet() throws Exception {
    RunningProgram.get();
    // Takes the first servlet context registered in WebLocalScope.CONTAINERS. The casts below
    // assume the Jetty server classes that context comes from.
    javax.servlet.ServletContext context = webr.framework.controller.WebLocalScope.CONTAINERS.keySet().iterator().next();
    org.eclipse.jetty.servlet.ServletHandler servlets = ((org.eclipse.jetty.servlet.ServletContextHandler) ((org.eclipse.jetty.server.handler.ContextHandler.Context) context).getContextHandler()).getServletHandler();
    Assert.assertNotNull(servlets.getServlet("main").getServlet().getServletConfig().getInitParameter(Start.DATABASE_LOCATION));
  }
}
