/*
 * Serves two admin statistics endpoints under /admin/statistics, and both check for root access
 * before doing any work. Each one joins an open transient store session or starts its own, aborts
 * a session it started if anything throws, and commits it in finally. The browser usage endpoint
 * calls calculateBrowserUsage to count UserAgent entities per browser string. It then sums those
 * counts and turns each map entry into a BrowserUsage that also carries the total.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.maintenance.UserAgentImpl;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/statistics")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminStatisticsResource implements RestResource {
  @GET
  @Path("/telemetry")
  public Telemetry get_Telemetry() {
    // True only when no session was open before this call, so this method aborts or commits only a
    // session it began itself and leaves an outer session to its owner.
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Telemetry_0");
    try {
      IsRootSecurityConstraint.check();
      return new Telemetry();
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      // Runtime exceptions pass through unchanged, and checked ones are wrapped so the method can
      // rethrow them without declaring them.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/browserUsage")
  public List<BrowserUsage> get_BrowserUsage() {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_BrowserUsage_0");
    try {
      IsRootSecurityConstraint.check();
            final Map<String, Integer> calculateBrowserUsage = calculateBrowserUsage();
            // A mutable holder is needed because the anonymous visitor below can only capture
            // final locals, yet it must add to the sum.
            final Wrappers._int total = new Wrappers._int(0);

            Sequence.fromIterable(MapSequence.fromMap(calculateBrowserUsage).values()).visitAll(new IVisitor<Integer>() {
                public void visit(Integer it) {
                    total.value += it;
                }
            });

            // With no counted user agents the result is an empty list, so BrowserUsage is never
            // built with a total of zero.
            if (total.value == 0) {
                return ListSequence.fromList(new ArrayList<BrowserUsage>());
            }

            // The selected entries are copied into a new ArrayList here, inside the session,
            // rather than being returned as a lazy sequence.
            return ListSequence.<BrowserUsage>fromListWithValues(new ArrayList<BrowserUsage>(), new Iterable<BrowserUsage>() {
                public Iterator<BrowserUsage> iterator() {
                    return MapSequence.fromMap(calculateBrowserUsage).select(new ISelector<IMapping<String, Integer>, BrowserUsage>() {
                        public BrowserUsage select(IMapping<String, Integer> it) {
                            // Each entry is paired with the same total; for example, counts {A: 3,
                            // B: 1} give a total of 4 and two BrowserUsage objects that both
                            // receive 4.
                            return new BrowserUsage(it, total.value);
                        }
                    }).iterator();
                }
            });
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

    // Walks every UserAgent entity and keys it by getBrowserWithMajorVersion, skipping agents for
    // which that returns null; agents yielding "X 10", "X 10" and null produce {"X 10": 2}.
    private Map<String, Integer> calculateBrowserUsage() {
        Map<String, Integer> res = MapSequence.fromMap(new HashMap<String, Integer>());

        for (Entity userAgent : QueryOperations.queryGetAll("UserAgent")) {
            UserAgentImpl ua = (UserAgentImpl)DnqUtils.getPersistentClassInstance(userAgent, "UserAgent");
            String browser = ua.getBrowserWithMajorVersion(userAgent);
            if (browser != null) {
                // The first sighting of a browser stores 1, and later sightings replace the stored
                // count with count plus one.
                if (MapSequence.fromMap(res).get(browser) == null) {
                    MapSequence.fromMap(res).put(browser, 1);
                } else {
                    MapSequence.fromMap(res).put(browser, MapSequence.fromMap(res).get(browser) + 1);
                }
            }
        }

        return res;
    }

}
