/*
 * Holds per-thread request state for the web framework, and stores session, per-window and cookie
 * values on top of it. startRequestProcessing fills thread-local slots with the request, response,
 * servlet, start time and a fresh composite command, and finishRequestProcessing clears them;
 * registered listeners are notified at both ends. The two calls must bracket every request,
 * because session field, cookie and window-id access read those slots. Session values live in one
 * map kept as a single HttpSession attribute. In it, saved entities are kept as ids, other
 * non-serializable values as text or live references, and per-window values under a
 * window-prefixed key.
 */
package webr.framework.controller;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.mps.webr.runtime.session.SessionVariableInitializer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

import webr.framework.runtime.response.JsCompositeCommandResponse;

public final class BaseApplication {
    @SuppressWarnings("UnusedDeclaration")
    private static final Log log = LogFactory.getLog(BaseApplication.class);

    /**
     * Key under which the servlet's config is put into the log4j MDC while servlet init runs.
     */
    public static final String MDC_SERVLET_CONTEXT_KEY = BaseApplication.class.getName() + "ServletContext";


    //START OF STATIC PART

    private static final String SESSION_VARIABLES = BaseApplication.class.getName() + "SESSION_VARIABLES";

    /**
     * Per-thread request. Its presence is what isInsideRequestProcessing checks, so most accessors
     * return null outside a request.
     */
    private static ThreadLocal<HttpServletRequest> myRequest = new ThreadLocal<HttpServletRequest>();
    /**
     * Milliseconds from System.currentTimeMillis at request start; null outside a request.
     */
    private static ThreadLocal<Long> myStartRequestProcessingTime = new ThreadLocal<Long>();
    private static ThreadLocal<HttpServletResponse> myResponse = new ThreadLocal<HttpServletResponse>();
    /**
     * Set only by setStreamedOutput; an unset flag reads as false.
     */
    private static final ThreadLocal<Boolean> isStreamedOutput = new ThreadLocal<Boolean>();
    private static ThreadLocal<MainServlet> myServlet = new ThreadLocal<MainServlet>();
    /**
     * Cached window_id parameter of the current request, or an id set explicitly through
     * setCurrentWindowId.
     */
    private static ThreadLocal<String> myCurrentWindowId = new ThreadLocal<String>();
    /**
     * One composite command per request, created fresh at request start.
     */
    private static ThreadLocal<JsCompositeCommandResponse> myCompositeCommand = new ThreadLocal<JsCompositeCommandResponse>();

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loops over them.
     * Each loop sees the list as it was when the loop began.
     */
    private static List<BaseApplicationListener> listeners = new CopyOnWriteArrayList<BaseApplicationListener>();

    private BaseApplication() {
    }

    public static boolean isInsideRequestProcessing() {
        return myRequest.get() != null;
    }

    /**
     * Servlet init and destroy reuse the servlet slot, so getServlet works during them. Only init
     * also tags log output through the MDC.
     */
    public static void startServletInit(MainServlet servlet) {
        myServlet.set(servlet);
        MDC.put(MDC_SERVLET_CONTEXT_KEY, servlet.getServletConfig());
    }

    public static void finishServletInit() {
        myServlet.remove();
        MDC.remove(MDC_SERVLET_CONTEXT_KEY);
    }

    public static void startServletDestroy(MainServlet servlet) {
        myServlet.set(servlet);
    }

    public static void finishServletDestroy() {
        myServlet.remove();
    }


    /**
     * The window id is cleared because a thread may serve many requests; without this, a later
     * request could see an earlier request's window. Listeners run after every slot is filled, so
     * they can read the request.
     */
    public static void startRequestProcessing(HttpServletRequest request, HttpServletResponse response, MainServlet servlet) {
        setRequest(request);
        myStartRequestProcessingTime.set(System.currentTimeMillis());
        myResponse.set(response);
        myServlet.set(servlet);
        myCurrentWindowId.remove();
        myCompositeCommand.set(new JsCompositeCommandResponse());

        notifyListeners(new ListenerVisitor<BaseApplicationListener>() {
            @Override
            public void visit(BaseApplicationListener l) {
                l.startRequestProcessing();
            }
        });
    }

    /**
     * Listeners run before the slots are cleared, so they can still see this request's state.
     * Every slot, including the streamed-output flag, is removed so none carries into the next
     * request on this thread.
     */
    public static void finishRequestProcessing() {
        notifyListeners(new ListenerVisitor<BaseApplicationListener>() {
            @Override
            public void visit(BaseApplicationListener l) {
                l.finishRequestProcessing();
            }
        });

        myRequest.remove();
        myStartRequestProcessingTime.remove();
        myResponse.remove();
        isStreamedOutput.remove();
        myServlet.remove();
        myCurrentWindowId.remove();
        myCompositeCommand.remove();
    }

    private static void notifyListeners(ListenerVisitor<BaseApplicationListener> v) {
        for (BaseApplicationListener l : listeners) {
            v.visit(l);
        }
    }

    public static void addListener(BaseApplicationListener l) {
        listeners.add(l);
    }

    public static void removeListener(BaseApplicationListener l) {
        listeners.remove(l);
    }

    public static MainServlet getServlet() {
        return myServlet.get();
    }

    public static void setRequest(HttpServletRequest request) {
        myRequest.set(request);
    }

    public static void setStreamedOutput() {
        isStreamedOutput.set(true);
    }

    public static boolean getStreamedOutput() {
        Boolean result = isStreamedOutput.get();
        return result != null ? result : false;
    }

    public static HttpServletRequest getRequest() {
        return myRequest.get();
    }

    public static Long getStartRequestProcessingTime() {
        return myStartRequestProcessingTime.get();
    }

    public static StringBuffer getDefaultBaseURL() {
        HttpServletRequest request = getRequest();
        StringBuffer url = new StringBuffer(48);
        synchronized (url) {
            String scheme = request.getScheme();
            int port = request.getServerPort();
            url.append(scheme);
            url.append("://");
            url.append(request.getServerName());
            if (port > 0 &&
                    ((scheme.equalsIgnoreCase("http") && port != 80)
                            || (scheme.equalsIgnoreCase("https") && port != 443))) {
                url.append(':');
                url.append(port);
            }
            url.append(request.getContextPath());
        }
        return url;
    }

    public static HttpServletResponse getResponse() {
        return myResponse.get();
    }

    /**
     * Looked up from the ServiceLocator on each call rather than cached.
     */
    public static CentralManager getCentralManager() {
        return (CentralManager) ServiceLocator.getBean("centralManager");
    }

    public static JsCompositeCommandResponse getCompositeCommand() {
        return myCompositeCommand.get();
    }

    /**
     * Non-global names are scoped to the current window by a window-id prefix; global names are
     * shared by all windows of the HTTP session.
     */
    public static <T> T getSessionField(String name, boolean global) {
        if (!global) {
            // Composites string key
            name = getPerWindowSessionParamName(name);
        }
        return getSessionField(name);
    }

    private static <T> String getPerWindowSessionParamName(String name) {
        return getWindowPrefix(getCurrentWindowId()) + "-" + name;
    }

    /**
     * For window w1 and name page, the per-window key is $w1$-page. The closing dollar keeps the
     * prefix $w1$ from matching keys of window w10.
     */
    private static <T> String getWindowPrefix(String windowId) {
        return "$" + windowId + "$";
    }

    /**
     * Removes every per-window field of one window. The keys are copied first, because removing
     * from a HashMap while iterating its own key set would throw ConcurrentModificationException.
     */
    public static void clearSessionFieldsForWindowId(String windowId) {
        Map<String, Serializable> sessionBean = getSessionFieldMap();
        if (sessionBean == null) {
            return;
        }
        synchronized (sessionBean) {
            final String prefix = getWindowPrefix(windowId);
            for (String key : new HashSet<String>(sessionBean.keySet())) {
                if (key.startsWith(prefix)) {
                    sessionBean.remove(key);
                }
            }
        }
    }

    /**
     * Reverses the encoding applied by setSessionField. Text-wrapped values are converted back
     * from their string form and class name, entity ids are loaded in the current transient
     * session, and live and temporary-entity wrappers hand back the object they hold. A missing
     * key is filled from the session variable initializer registered under that name, or with null
     * if there is none. That value is then stored through the current request's session map, so
     * later reads find the key.
     */
    public static <T> T getSessionField(String name, HttpSession httpSession) {
        Map<String, Serializable> sessionBean = getSessionBean(httpSession);
        if (sessionBean == null) {
            return null;
        }
        synchronized (sessionBean) {
            if (sessionBean.containsKey(name)) {
                Object    value = sessionBean.get(name);
                if (value instanceof AsStringWrapper) {
                    AsStringWrapper handler = (AsStringWrapper) value;
                    return (T) handler.getValue();
                } else if (value instanceof EntityId) {
                   // Entity ids need an open transient session on this thread; without one, the
                   // read fails with IllegalStateException.
                   TransientStoreSession dbSession = DnqUtils.getCurrentTransientSession();
                    if (dbSession == null) {
                        throw new IllegalStateException("No current transient session.");
                    }
                    return (T) dbSession.getEntity((EntityId) value);
                } else if (value instanceof LiveValue) {
                    return (T) ((LiveValue) value).value;
                } else if (value instanceof TemporaryEntityWrapper) {
                    return (T) ((TemporaryEntityWrapper) value).entity;
                } else {
                    return (T) value;
                }
            } else {
                T initialValue = null;
                if (getCentralManager().getSessionVariableInitializers().containsKey(name)) {
                    SessionVariableInitializer initializer = getCentralManager().getSessionVariableInitializers().get(name);
                    initialValue = (T) initializer.getInitialValue();
                }
                setSessionField(name, initialValue);
                return initialValue;
            }
        }
    }

    interface ListenerVisitor<T> {
        void visit(T item);
    }

    /**
     * Outside a request there is no session to read, so the result is null. getSession creates an
     * HTTP session when none exists yet.
     */
    public static <T> T getSessionField(String name) {
        if (!isInsideRequestProcessing()) {
            return null;
        }
        return getSessionField(name, getRequest().getSession());
    }

    public static <T> T setSessionField(String name, T value, boolean global) {
        if (!global) {
            // Composites string key
            name = getPerWindowSessionParamName(name);
        }
        return setSessionField(name, value);
    }

    /**
     * Returns the value it was given, not the stored form; outside a request nothing is stored and
     * null is returned. The branches are tried in order, so a Serializable value is stored as is
     * even if it is also a Map, Collection or Entity. A null value is stored as a present key, so
     * a later read returns null without running the initializer.
     */
    public static <T> T setSessionField(String name, T value) {
        Map<String, Serializable> sessionBean = getSessionFieldMap();
        if (sessionBean == null) {
            return null;
        }
        synchronized (sessionBean) {
            if (value == null) {
                sessionBean.put(name, null);
            } else if (value instanceof Serializable) {
                sessionBean.put(name, (Serializable) value);
            } else if (value instanceof Map || value instanceof Collection) {
                // a live collection (e.g. a page's callbacks) stays the same instance, not a text copy
                sessionBean.put(name, new LiveValue(value));
            } else if (value instanceof Entity) {
                // Temporary entities are kept as the object itself. Saved entities are kept as
                // their id and reloaded on read. A new, unsaved entity is rejected.
                if (((TransientEntity) value).isTemporary()) {
                    sessionBean.put(name, new TemporaryEntityWrapper((Entity) value));
                } else if (((TransientEntity) value).isNew()) {
                    throw new IllegalStateException("Entity in state new can't be stored in http session: " + value);
                } else {
                    sessionBean.put(name, ((Entity) value).getId());
                }
            } else {
                // Any other value is stored as its converted text plus its class name, so a read
                // returns what the type converter rebuilds from that text, not necessarily the
                // original instance.
                sessionBean.put(name, new AsStringWrapper(value));
            }
        }
        return value;
    }

    /**
     * The cookie holds Base64 text of the UTF-8 id string written by setCookieField, and the
     * central manager turns the decoded id back into an object of className. Returns null when no
     * such cookie was sent.
     */
    public static Object getCookieField(String name, String className) {
        Cookie cookie = findCookie(name);
        if (cookie == null) {
            return null;
        }
        String value = cookie.getValue();
        try {
            byte[] bytes = value.getBytes();
            bytes = Base64.decodeBase64(bytes);
            value = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return BaseApplication.getServlet().getCentralManager().fromIdString(value, className);
    }

    public static <T> T setCookieField(String name, T value) {
        return setCookieField(name, value, null);
    }

    /**
     * A non-null value is stored as its id string in URL-safe Base64, so only letters, digits, -
     * and _ reach the cookie value. It lives one year: 60*60*24*365 = 31536000 seconds. A null
     * value with an existing cookie expires it with max age 0, and a null value with no cookie
     * adds nothing. The path is the context path, or / for the root context, so the cookie covers
     * the whole application.
     */
    public static <T> T setCookieField(String name, T value, String domainPattern) {
        Cookie cookie = findCookie(name);
        if (value != null) {
            String stringValue = BaseApplication.getServlet().getCentralManager().toIdString(value);
            try {
                byte[] bytes = stringValue.getBytes("UTF-8");
                stringValue = Base64.encodeBase64URLSafeString(bytes);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            if (cookie == null) {
                cookie = new Cookie(name, stringValue);
            } else {
                cookie.setValue(stringValue);
            }
            cookie.setMaxAge(60 * 60 * 24 * 365);
        } else if (cookie != null) {
            cookie.setMaxAge(0);
            cookie.setValue(null);
        }
        if (cookie != null) {
            if (domainPattern != null) {
                cookie.setDomain(domainPattern);
            }
            String path = myRequest.get().getContextPath();
            cookie.setPath(path.isEmpty() ? "/" : path);
            // Version 0 selects the original Netscape cookie format.
            cookie.setVersion(0);
            myResponse.get().addCookie(cookie);
        }
        return value;
    }

    /**
     * Reads the window_id request parameter once and caches it for the thread. If the parameter is
     * absent, the cache stays null and the parameter is read again on the next call.
     */
    public static String getCurrentWindowId() {
        if (isInsideRequestProcessing()) {
            String currentWindowId = myCurrentWindowId.get();
            if (currentWindowId == null) {
                currentWindowId = getRequest().getParameter("window_id");
                myCurrentWindowId.set(currentWindowId);
            }
            return currentWindowId;
        }
        return null;
    }

    public static void setCurrentWindowId(String currentWindowId) {
        myCurrentWindowId.set(currentWindowId);
    }

    /**
     * Creates the map and stores it on the session on first use, so setters always have a map
     * inside a request. Returns null only when there is no current request.
     */
    private static Map<String, Serializable> getSessionFieldMap() {
        HttpServletRequest servletRequest = getRequest();
        if (servletRequest == null) {
            return null;
        }
        HttpSession session = servletRequest.getSession();
        Map<String, Serializable> sessionBean = getSessionBean(session);
        if (sessionBean == null) {
            sessionBean = new HashMap<String, Serializable>();
            setSessionBean(session, sessionBean);
        }
        return sessionBean;
    }

    /**
     * Unlike getSessionFieldMap, this never creates the map; a null session or a missing map
     * yields null.
     */
    public static Map<String, Serializable> getSessionBean(HttpSession session) {
        return session == null ?
                null :
                (Map<String, Serializable>) session.getAttribute(SESSION_VARIABLES);
    }

    public static void setSessionBean(HttpSession session, Map<String, Serializable> bean) {
        try {
            session.setAttribute(SESSION_VARIABLES, bean);
            log.debug("Created bean for session variables");

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When several cookies share the name, the last one in the request array wins, since the loop
     * does not stop at a match.
     */
    private static Cookie findCookie(String name) {
        Cookie cookie = null;
        Cookie[] cookies = myRequest.get().getCookies();
        if (cookies != null) {
            for (Cookie cur : cookies) {
                if (cur.getName().equals(name)) {
                    cookie = cur;
                }
            }
        }
        return cookie;
    }

    //END OF STATIC PART

    private static class AsStringWrapper implements Serializable {
        /**
         * The class name and the string form are enough for the type converter to rebuild the
         * value, which lets non-serializable values be kept in the session.
         */
        private String myTypeName;
        private String myValueAsString;

        public AsStringWrapper(@NotNull Object value) {
            TypeConvertManager typeConvertManager = BaseApplication.getCentralManager().getTypeConvertManager();
            myValueAsString = typeConvertManager.toString(value);
            myTypeName = value.getClass().getName();
        }

        public Object getValue() {
            TypeConvertManager typeConvertManager = BaseApplication.getCentralManager().getTypeConvertManager();
            return typeConvertManager.fromString(myValueAsString, myTypeName);
        }
    }

    /**
     * The value field is transient, so it lives only in this JVM's memory. If the session is
     * serialized, the wrapped object is not written and comes back as null.
     */
    private static class LiveValue implements Serializable {
        private final transient Object value;

        private LiveValue(Object value) {
            this.value = value;
        }
    }

    /**
     * Holds a temporary entity by reference, the form setSessionField uses for entities marked
     * temporary.
     */
    private static class TemporaryEntityWrapper implements Serializable {
        Entity entity;

        private TemporaryEntityWrapper(Entity entity) {
            this.entity = entity;
        }
    }
}
