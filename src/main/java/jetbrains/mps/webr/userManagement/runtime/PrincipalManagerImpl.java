/*
 * Tracks the logged-in principal of each HTTP session and a process-wide count of how many
 * sessions hold each raw principal value. setServerPrincipal stores the principal and a logged-in
 * flag as session fields, then increments the count for the raw value read back from the session
 * bean. unsetServerPrincipal decrements that count and clears the fields. A per-thread stack of
 * temporary principals overrides the session principal in getPrincipal. Cookie values are produced
 * and parsed by the ClientPrincipalManager, which must be set before the client-principal methods
 * are used.
 */
package jetbrains.mps.webr.userManagement.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import jetbrains.mps.internal.collections.runtime.ISetSequence;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.util.DomainUtil;

import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;

public class PrincipalManagerImpl implements PrincipalManager {
    /**
     * One key serves both as the session field name for the principal and as the client cookie
     * name.
     */
    private String principalName = PrincipalManagerImpl.class.getName() + ".__PRINCIPAL__";

    private String loggedInName = PrincipalManagerImpl.class.getName() + ".__LOGGED_IN__";

    private ClientPrincipalManager clientPrincipalManager;

    /**
     * Per-thread stack; the most recently pushed temporary principal is the one getPrincipal
     * returns.
     */
    private final ThreadLocal<LinkedList<Object>> temporaryServerPrincipal = new ThreadLocal<LinkedList<Object>>();

    /**
     * Maps each raw principal to the number of sessions holding it. Every access synchronizes on
     * this map.
     */
    private final Map<Serializable, Integer> principals = MapSequence.fromMap(new HashMap<Serializable, Integer>());

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    public void setLoggedInName(String loggedInName) {
        this.loggedInName = loggedInName;
    }

    public void setClientPrincipalManager(ClientPrincipalManager clientPrincipalManager) {
        this.clientPrincipalManager = clientPrincipalManager;
    }

    public int getLoggedInCount() {
        synchronized (principals) {
            return MapSequence.fromMap(principals).count();
        }
    }

    public void setServerPrincipal(Object principal) {
        // getPrincipal sees a temporary principal first, so while one is set the comparison is
        // made against it rather than against the session principal.
        Object logedInPrincipal = getPrincipal();
        if (logedInPrincipal != null) {
            // Setting the same principal again returns early, so one session is not counted twice.
            if (logedInPrincipal.equals(principal)) {
                return;
            }
            // Logout another principal
            unsetServerPrincipal();
        }
        BaseApplication.setSessionField(principalName, principal);
        BaseApplication.setSessionField(loggedInName, Boolean.TRUE);
        synchronized (principals) {
            // The key is the value read back from the session bean rather than the argument. For
            // example, a first session stores 1, and a second session logging in the same value
            // makes it 2.
            Serializable _principal = getPrincipalRaw();
            if (MapSequence.fromMap(principals).containsKey(_principal)) {
                int online = ((Integer) MapSequence.fromMap(principals).get(_principal)).intValue() + 1;
                MapSequence.fromMap(principals).put(_principal, online);
            } else {
                MapSequence.fromMap(principals).put(_principal, 1);
            }
        }
    }

    public void unsetServerPrincipal() {
        // The raw value is read before the session fields are cleared, because the count is keyed
        // by that value.
        removePrincipal(getPrincipalRaw());
        BaseApplication.setSessionField(principalName, null);
        BaseApplication.setSessionField(loggedInName, null);
    }

    public void unsetServerPrincipal(HttpSession session) {
        // Only the count for that session's principal is decremented; that session's own fields
        // are left as they are.
        removePrincipal(getPrincipalRaw(session));
    }

    private void removePrincipal(Serializable _principal) {
        if (_principal == null) {
            return;
        }
        synchronized (principals) {
            if (MapSequence.fromMap(principals).containsKey(_principal)) {
                // For example, a count of 2 becomes 1 and the entry stays, while a count of 1
                // reaches 0 and the key is removed, so isLoggedIn(raw) turns false. Keys not in
                // the map are ignored.
                int online = ((Integer) MapSequence.fromMap(principals).get(_principal)).intValue() - 1;
                if (online == 0) {
                    MapSequence.fromMap(principals).removeKey(_principal);
                } else {
                    MapSequence.fromMap(principals).put(_principal, online);
                }
            }
        }
    }

    public boolean isLoggedIn() {
        // Reads only the session flag, so a temporary principal alone does not make this true.
        return Boolean.TRUE.equals(BaseApplication.getSessionField(loggedInName));
    }

    public boolean isLoggedIn(Serializable principalRaw) {
        synchronized (principals) {
            return SetSequence.fromSet(MapSequence.fromMap(principals).keySet()).contains(principalRaw);
        }
    }

    public Set<Serializable> getLoggedInPrincipals() {
        ISetSequence<Serializable> sequence;
        synchronized (principals) {
            // Keys are copied into a new set under the lock, so the returned set does not change
            // with later logins or logouts.
            sequence = SetSequence.fromSetWithValues(new HashSet<Serializable>(), MapSequence.fromMap(principals).keySet());
        }
        return sequence;
    }

    public Object getPrincipal() {
        List<Object> list = temporaryServerPrincipal.get();
        if (ListSequence.fromList(list).isNotEmpty()) {
            return ListSequence.fromList(list).first();
        }
        // Falls back to the session field when this thread has no temporary principal pushed.
        return BaseApplication.getSessionField(principalName);
    }

    private Serializable getPrincipalRaw() {
        return getPrincipalRaw(BaseApplication.getRequest().getSession());
    }

    @Nullable
    public Serializable getPrincipalRaw(HttpSession httpSession) {
        Map<String, ? extends Serializable> map = null;
        // An IllegalStateException while reading the session bean is treated as no principal,
        // giving null.
        try {
            map = BaseApplication.getSessionBean(httpSession);
        } catch (IllegalStateException ignore) {
        }

        return map == null ? null : map.get(principalName);
    }

    /**
     * Creates cookie containing str representation of userPrincipal
     */
    public void setClientPrincipal(Object userPrincipal) {
        String cookieValue = getClientPrincipalValue(userPrincipal);
        // The cookie domain is derived from the request's server name through DomainUtil.
        String localDomain = BaseApplication.getRequest().getServerName();
        String domainPattern = DomainUtil.getDomainPattern(localDomain);
        BaseApplication.setCookieField(principalName, cookieValue, domainPattern);
    }

    public Object getClientPrincipal() {
        String cookieValue = (String) BaseApplication.getCookieField(principalName, String.class.getName());
        return clientPrincipalManager.fromCookieString(cookieValue);
    }

    public String getClientPrincipalValue() {
        // Goes through getPrincipal, so a temporary principal, when set, is what gets encoded.
        return getClientPrincipalValue(getPrincipal());
    }

    public String getClientPrincipalName() {
        return principalName;
    }

    private String getClientPrincipalValue(Object userPrincipal) {
        return clientPrincipalManager.toCookieString(userPrincipal);
    }

    public void setTemporaryServerPrincipal(Object userPrincipal) {
        LinkedList<Object> list = temporaryServerPrincipal.get();
        if (list == null) {
            list = new LinkedList<Object>();
            temporaryServerPrincipal.set(list);
        }
        // Pushes onto the front, and unsetTemporaryServerPrincipal pops from the front, so set and
        // unset calls must be paired in nested order.
        list.addFirst(userPrincipal);
    }

    public void unsetTemporaryServerPrincipal() {
        LinkedList<Object> list = temporaryServerPrincipal.get();
        if (list != null) {
            // Each call must follow a matching set. An existing but empty list makes removeFirst
            // throw NoSuchElementException, while a thread that never set one does nothing.
            list.removeFirst();
        }
    }
}
