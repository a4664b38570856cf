/*
 * Runs a full OpenID sign-in against a provider that the test starts and stops itself. The
 * integration setting is switched on before the try and cleared in finally, so the other tests see
 * it as it was. The test first toggles one provider off and on again, checking the log-in page
 * each time. It then signs users in with signIn, which acts as the browser: it fires the log-in
 * form's OpenID event and opens the provider page named in the returned script. It then posts the
 * credentials with that page's hidden fields and follows the redirect back into the program.
 * provider does the raw HTTP to the provider and does not follow redirects, so each Location can
 * be handed on.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.charisma.openid.standin.OpenIdProviderStandIn;
import org.junit.Assert;
import org.junit.Test;

/** OpenID sign-in from the log-in page through the provider stand-in and back. */
public class OpenIdLoginTest {
  private static final String SETTING = "SmartAdmin.O.OpenIdSettings.enableOpenIdIntegration";

  @Test
  public void knownEmailSignsInNewUserStopsAtLicenceLimitCancelIsRefused() throws Exception {
    // The two users below are the accounts the provider accepts; each has password "pw", which
    // signIn always sends.
    OpenIdProviderStandIn op = new OpenIdProviderStandIn(0);
    op.addUser("r", "pw", "root@localhost", "Ro", "Ot");
    op.addUser("jane", "pw", "jane@example.com", "Jane", "Doe");
    op.start();
    Pages.postEvent("/OpenIdIntegrationSettings", SETTING + ":click", SETTING + "=true");
    try {
      // a provider unchecked on the settings page leaves the log-in page
      String provider = "SmartAdmin.O.OpenIdSettings.Providers.provider2";
      // The first post leaves out the provider's "_1" field and the second sends it as true, so
      // "openId_v2" is expected to vanish from the log-in page and then come back.
      Pages.postEvent("/OpenIdIntegrationSettings", provider + ":click", "p0=1");
      Assert.assertFalse(RunningProgram.get().client().get("/Login").contains("openId_v2"));
      Pages.postEvent("/OpenIdIntegrationSettings", provider + ":click", "p0=1&" + provider + "_1=true");
      Assert.assertTrue(RunningProgram.get().client().get("/Login").contains("openId_v2"));
      InProgram.inSession(() -> {
        // Root's email is set to the address the provider holds for "r", so that sign-in is
        // matched to the existing account and reports login "root", not "r".
        PrimitiveAssociationSemantics.set(InProgram.users().getRoot(), "email", "root@localhost", String.class);
        return null;
      });
      RunningProgram.Client c = signIn(op, "r");
      Assert.assertEquals(RunningProgram.get().url("/"), c.location);
      Assert.assertTrue(c.get("/rest/user/current").contains("login=\"root\""));
      // Jane's email matches no account, so she lands back on /Login with a message saying no
      // account is created for her.
      c = signIn(op, "jane");
      Assert.assertTrue(c.location, c.location.endsWith("/Login"));
      String page = c.get("/Login");
      Assert.assertTrue(page, page.contains("register now. Ask an administrator to create your account."));
      // cancelled at the provider: refused
      Assert.assertEquals(403, signIn(op, "jane&cancel=Cancel").status);
    } finally {
      // An empty form body carries no value for the setting, which turns the integration off
      // again.
      Pages.postEvent("/OpenIdIntegrationSettings", SETTING + ":click", "");
      op.stop();
    }
  }

  /** As a browser: the page's OpenID event, the provider's form posted, its redirect back followed. */
  private static RunningProgram.Client signIn(OpenIdProviderStandIn op, String login) throws Exception {
    // Each sign-in gets a new client. The event, the final redirect and the caller's later
    // requests all go through it, so its location and status describe the last step.
    RunningProgram.Client c = RunningProgram.get().client();
    String js = Pages.postEvent(c, "/Login", "LoggedOut.L.openIdLoginForm:methodCall_startAuthorisation", "LoggedOut.L.openIdLoginForm.openId=" + URLEncoder.encode(op.getUrl(), "UTF-8"));
    String form = provider(js.replaceFirst("(?s).*href = \"([^\"]*)\".*", "$1").replace("\\u0026", "&"), null);
    // The login is pasted in without encoding, so a caller can append extra fields;
    // "jane&cancel=Cancel" adds a cancel field this way.
    StringBuilder fields = new StringBuilder("login=" + login + "&password=pw");
    Matcher m = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form);
    while (m.find()) {
      // The page is HTML, so "&amp;" in a hidden value is turned back into "&" before the value is
      // URL-encoded for the post.
      fields.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2).replace("&amp;", "&"), "UTF-8"));
    }
    // The provider is expected to answer the post with a 302 whose Location points back into the
    // program.
    String back = provider(op.getUrl(), fields.toString());
    // The program's base URL is cut off the Location, which must start with it, so only the path
    // is passed to the client.
    c.get(back.substring(RunningProgram.get().url("").length()));
    return c;
  }

  /** GET (body null) or form POST to the provider; the page, or the Location it redirects to. */
  private static String provider(String url, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 302 comes back here as its Location instead of the page it
    // points to.
    c.setInstanceFollowRedirects(false);
    if (body != null) {
      // Writing a body makes HttpURLConnection send a POST instead of a GET.
      c.setDoOutput(true);
      OutputStream out = c.getOutputStream();
      out.write(body.getBytes("UTF-8"));
      out.close();
    }
    // Only 302 counts as a redirect. On a 4xx or 5xx answer, getInputStream throws an IOException,
    // which the test surfaces.
    return c.getResponseCode() == 302 ? c.getHeaderField("Location") : new String(c.getInputStream().readAllBytes(), "UTF-8");
  }
}
