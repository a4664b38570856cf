/*
 * Stores one UserAgent entity for each distinct combination of agent string, IP address and user,
 * stamped with its creation time, and derives reports from it. addUserAgent first queries for an
 * existing match and creates an entity only if there is none, using the instance that run()
 * registered. getBrowserWithMajorVersion reduces the stored string to a browser name and major
 * version, driven by the IGNORE and KNOWN_BROWSERS lists. isMobile classifies the stored string,
 * and append writes the entity as one comma-separated row.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.PrintWriter;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class UserAgentImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "UserAgent";

  /**
   * Entries are matched as lower-case substrings of the lower-cased agent; any hit makes the
   * browser lookup return null instead of a name.
   */
  private static final String[] IGNORE = new String[]{"googlebot", "msnbot", "webcrawler", "help.yahoo.com", "commons-httpclient", "about.ask.com", "yandex", "thunderbird", "www.cuil.com", "www.youdao.com", "apple-pubsub/65", "Mozilla/0.6 Beta (Windows)".toLowerCase(), "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)".toLowerCase(), "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)".toLowerCase(), "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)".toLowerCase(),};
  /**
   * Checked in this order and the first hit wins, so an agent containing both "chrome" and
   * "safari" is reported as Chrome.
   */
  private static final String[] KNOWN_BROWSERS = new String[]{"opera", "firefox", "msie", "chrome", "safari"};
  /**
   * 28 * 24 * 3600 stays in int range (2,419,200); multiplying by the long 1000L gives
   * 2,419,200,000 ms, a value beyond int range, so it has to be computed as a long.
   */
  public static final long CLEAN_PERIOD = 28 * 24 * 3600 * 1000L; // 28 days
  protected static Log log = LogFactory.getLog(UserAgentImpl.class);

  @Override
  public void run() {
    // Registers this instance for the UserAgent type; the static constructor looks it up under the
    // same key, so this must run before addUserAgent creates any entities.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String userAgent, String ip, Entity user, String _entityType_) {
    Entity __this__ = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(__this__, "userAgent", userAgent, String.class);
    PrimitiveAssociationSemantics.set(__this__, "ip", ip, String.class);
    DirectedAssociationSemantics.setToOne(__this__, "user", user);
    // The creation time is stored as epoch milliseconds and later formatted by append.
    PrimitiveAssociationSemantics.set(__this__, "date", System.currentTimeMillis(), Long.class);
    return __this__;
  }

  public String getBrowserWithMajorVersion(Entity __this__) {
    return _getBrowserWithMajorVersion((String) PrimitiveAssociationSemantics.get(__this__, "userAgent", String.class, null));
  }

  public boolean isMobile(Entity __this__) {
    // The stored agent is lower-cased before the mobile test.
    return UserAgentUtil.isMobileBrowser(((String) PrimitiveAssociationSemantics.get(__this__, "userAgent", String.class, null)).toLowerCase());
  }

  /**
   * Writes four quoted, comma-separated fields: agent, IP, date as a full date-time in the JVM's
   * default zone, and the linked user's login with "<no user>" as the fallback. No line terminator
   * is written.
   */
  public void append(PrintWriter pw, Entity __this__) {
    BrowserUsageExportUtil.appendQuoted(pw, (String) PrimitiveAssociationSemantics.get(__this__, "userAgent", String.class, null));
    pw.append(',');
    BrowserUsageExportUtil.appendQuoted(pw, (String) PrimitiveAssociationSemantics.get(__this__, "ip", String.class, null));
    pw.append(',');
    BrowserUsageExportUtil.appendQuoted(pw, DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(__this__, "date", Long.class, null), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null));
    pw.append(',');
    BrowserUsageExportUtil.appendQuoted(pw, (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__this__, "user"), "login", String.class, "<no user>"));
  }

  private static Entity constructor(String userAgent, String ip, Entity user) {
    // Fetches the instance registered by run() and creates the entity under the UserAgent type.
    return ((UserAgentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(userAgent, ip, user, __ENTITY_TYPE__);
  }

  /**
   * Returns null for ignored agents, "Name major" for a known browser, and "unknown" otherwise or
   * when parsing throws. Example: for "Mozilla/5.0 (Windows) Firefox/3.6.8", "firefox" is found at
   * p and the original-case "Firefox" is kept. The version starts at p + 8, skipping the slash, so
   * the result is "Firefox 3".
   */
  private static String _getBrowserWithMajorVersion(String userAgent) {
    try {
      // matching is case-insensitive, the result keeps the original case
      String lowerCaseUserAgent = userAgent.toLowerCase();
      int pos;

      for (String ignore : IGNORE) {
        if ((pos = lowerCaseUserAgent.indexOf(ignore)) != -1) {
          return null;
        }
      }
      for (String knownBrowser : KNOWN_BROWSERS) {
        if ((pos = lowerCaseUserAgent.indexOf(knownBrowser)) != -1) {
          return userAgent.substring(pos, pos + knownBrowser.length()) + " " + _getMajorVersion(userAgent, pos + knownBrowser.length() + 1);
        }
      }
      return "unknown";
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Can't recognize userAgent [" + userAgent + "]:" + e.getMessage());
      }
    }
    return "unknown";
  }

  private static String _getMajorVersion(String userAgent, int pos) {
    // The version ends at the first space or dot after pos, or at the end of the string if neither
    // follows. For "MSIE 8.0;" with pos just after "MSIE ", the dot comes first and "8" is
    // returned.
    int space = userAgent.indexOf(" ", pos);
    space = space == -1 ? userAgent.length() : space;
    int dot = userAgent.indexOf(".", pos);
    dot = dot == -1 ? userAgent.length() : dot;
    return userAgent.substring(pos, Math.min(space, dot));
  }

  public static void addUserAgent(String ua, String ip, Entity user) {
    // Creates an entity only when no UserAgent has the same user, IP and agent string, so repeated
    // calls for the same triple add nothing.
    if (QueryOperations.isEmpty(QueryOperations.query(null, "UserAgent", new And(new And(new LinkEqual("user", user), new PropertyEqual("ip", ip)), new PropertyEqual("userAgent", ua))))) {
      constructor(ua, ip, user);
    }
  }
}
