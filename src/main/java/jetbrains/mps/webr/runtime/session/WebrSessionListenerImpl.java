/*
 * Keeps a registry of live sessions keyed by session id, filled by sessionCreated and emptied by
 * sessionDestroyed, and offers counts, lookups and iteration. All map access synchronizes on the
 * map, and iteration works on a copied list, so callbacks run without the lock while sessions come
 * and go. On destruction the session's window manager and server principal are torn down, with the
 * context's bean container installed on the thread if none is present. getInstance prefers a
 * "webrSessionListener" bean and otherwise a lazily created shared instance.
 */
package jetbrains.mps.webr.runtime.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.WebLocalScope;

public class WebrSessionListenerImpl {
  private static WebrSessionListenerImpl INSTANCE;

  /**
   * Session id to session; every read and write locks this map.
   */
  private final Map<String, HttpSession> sessions = MapSequence.fromMap(new HashMap<String, HttpSession>());

  public WebrSessionListenerImpl() {
  }

  public int getSessionsCount() {
    synchronized (sessions) {
      return MapSequence.fromMap(sessions).count();
    }
  }

  public HttpSession getSession(String sessionId) {
    synchronized (sessions) {
      return MapSequence.fromMap(sessions).get(sessionId);
    }
  }

  public int getWindowsCount() {
    // Sums action controllers over a snapshot; sessions without a window manager add 0, so
    // sessions with 3 and none give 3.
    final Wrappers._int res = new Wrappers._int(0);
    ListSequence.fromList(getCopiedSessions()).visitAll(new IVisitor<HttpSession>() {
      public void visit(HttpSession it) {
        WindowManager wm = WindowManager.getWindowManager(it);
        res.value += (wm == null ? 0 : wm.getActionControllersCount());
      }
    });
    return res.value;
  }

  public void forEach(final _FunctionTypes._void_P1_E0<? super HttpSession> f) {
    ListSequence.fromList(getCopiedSessions()).visitAll(new IVisitor<HttpSession>() {
      public void visit(HttpSession it) {
        f.invoke(it);
      }
    });
  }

  /**
   * Stops at the first false: if the callback returns false for the second session, the third is
   * never visited.
   */
  public void forEach(_FunctionTypes._return_P1_E0<? extends Boolean, ? super HttpSession> f) {
    for (HttpSession session : ListSequence.fromList(getCopiedSessions())) {
      if (!(f.invoke(session))) {
        return;
      }
    }
  }

  public List<HttpSession> getCopiedSessions() {
    IListSequence<HttpSession> sequence;
    synchronized (sessions) {
      // The copy is taken under the lock; later changes to the map don't show in the returned
      // list.
      sequence = Sequence.fromIterable(MapSequence.fromMap(sessions).values()).toListSequence();
    }
    return sequence;
  }

  public Map<String, Serializable> getSessionBean(HttpSession session) {
    try {
      return BaseApplication.getSessionBean(session);
    } catch (IllegalStateException e) {
      // Null when the bean lookup throws IllegalStateException.
      return null;
    }
  }

  public void sessionDestroyed(HttpSession session, ServletContext context) {
    // sessions expire on the server's own threads, which have no bean container of their own
    boolean own = WebLocalScope.LOCAL_CONTAINER.get() == null && WebLocalScope.CONTAINERS.containsKey(context);
    if (own) {
      WebLocalScope.setLocalBeanContainer(WebLocalScope.getContainer(context));
    }
    try {
      // Window state and principal are cleared before the session leaves the registry.
      WindowManager wm = WindowManager.getWindowManager(session);
      if (wm != null) {
        wm.destroy();
      }
      unsetServerPrincipal(session);
      removeSession(session);
    } finally {
      if (own) {
        WebLocalScope.removeLocalBeanContainer();
      }
    }
  }

  public void sessionCreated(HttpSession session, ServletContext context) {
    // Each new session gets a 160-second inactivity timeout, replacing any configured default.
    session.setMaxInactiveInterval(160);
    synchronized (sessions) {
      MapSequence.fromMap(sessions).put(session.getId(), session);
    }
  }

  private void removeSession(HttpSession session) {
    if (session != null) {
      synchronized (sessions) {
        MapSequence.fromMap(sessions).removeKey(session.getId());
      }
    }
  }

  private void unsetServerPrincipal(HttpSession session) {
    PrincipalManager pm = null;
    // A failed or empty principalManager lookup skips the unset silently.
    try {
      pm = (PrincipalManager) ServiceLocator.getBean("principalManager");
    } catch (Exception e) {
      return;
    }
    if (pm == null) {
      return;
    }
    pm.unsetServerPrincipal(session);
  }

  public static WebrSessionListenerImpl getInstance() {
    // A configured bean wins on every call, even one that appears after the fallback was created.
    WebrSessionListenerImpl result = (WebrSessionListenerImpl) ServiceLocator.getOptionalBean("webrSessionListener");
    if (result != null) {
      return result;
    }

    synchronized (WebrSessionListenerImpl.class) {
      // The fallback is created once under the class lock and shared by all later callers.
      if (INSTANCE == null) {
        INSTANCE = new WebrSessionListenerImpl();
      }

      return INSTANCE;
    }
  }
}
