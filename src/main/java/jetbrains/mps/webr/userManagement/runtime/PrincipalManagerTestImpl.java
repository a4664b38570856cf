/*
 * An in-memory PrincipalManager that keeps one server principal and one client principal in plain
 * fields shared by all threads. A single per-thread temporary principal overrides the server
 * principal in getPrincipal. The methods taking a session or a raw principal, and the count and
 * set queries, return fixed null, false or 0 values, and unsetServerPrincipal(session) does
 * nothing.
 */
package jetbrains.mps.webr.userManagement.runtime;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class PrincipalManagerTestImpl implements PrincipalManager {
    private Object userPrincipal;
    private Object clientUserPrincipal;
    private ThreadLocal<Object> temporaryServerPrincipal = new ThreadLocal<Object>();

    public void setServerPrincipal(Object userPrincipal) {
        this.userPrincipal = userPrincipal;
    }

    public void unsetServerPrincipal() {
        this.userPrincipal = null;
    }

    public String getClientPrincipalName() {
        return null;
    }

    public String getClientPrincipalValue() {
        return null;
    }

    /**
     * A temporary principal is ignored here; only the server principal field counts.
     */
    public boolean isLoggedIn() {
        return userPrincipal != null;
    }

    public Object getPrincipal() {
        // Holds at most one temporary principal per thread. Setting another replaces it rather
        // than stacking, and unset clears it entirely.
        if (temporaryServerPrincipal.get() != null) {
            return temporaryServerPrincipal.get();
        }
        return userPrincipal;
    }

    public void setClientPrincipal(Object userPrincipal) {
        this.clientUserPrincipal = userPrincipal;
    }

    public Object getClientPrincipal() {
        return clientUserPrincipal;
    }

    public void unsetTemporaryServerPrincipal() {
        temporaryServerPrincipal.set(null);
    }

    public void setTemporaryServerPrincipal(Object userPrincipal) {
        temporaryServerPrincipal.set(userPrincipal);
    }

    public void unsetServerPrincipal(HttpSession session) {

    }

    public boolean isLoggedIn(Serializable principalRaw) {
        return false;
    }

    public int getLoggedInCount() {
        return 0;
    }

    public Serializable getPrincipalRaw(HttpSession session) {
        return null;
    }

    public Set<Serializable> getLoggedInPrincipals() {
        return null;
    }

}
