package jetbrains.mps.webr.userManagement.runtime;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Keeps the server principal per session, an optional client principal stored on the client, and
 * the set of logged-in principals.
 */
public interface PrincipalManager {
    /**
     * Sets server principal object. In servlet implementation the principal is stored in the HTTP session.
     */
    public void setServerPrincipal(Object serverPrincipal);

    /**
     Sets a temporary server principal that takes precedence over the server principal until it is unset.
     */
    public void setTemporaryServerPrincipal(Object serverPrincipal);
    /**
     * Unsets temporary server principal
     */
    public void unsetTemporaryServerPrincipal();

    /**
     Unsets server principal of the current session.
     */
    public void unsetServerPrincipal();

    /**
     Unsets server principal stored in the given session rather than the current one.
     */
    public void unsetServerPrincipal(HttpSession session);

    /*
     Sets client principal to be stored on client, e.g. in cookies.
     */
    public void setClientPrincipal(Object clientPrincipal);

    /*
     Whether or not a user is logged in.
     */
    public boolean isLoggedIn();

    /**
     * Returns true if the specified raw principal is already logged in.
     */
    public boolean isLoggedIn(Serializable principalRaw);

    /**
     * Returns number of users logged in
     */
    public int getLoggedInCount();

    /*
     Returns client principal
     */
    public Object getClientPrincipal();

    /**
     Returns server principal object.
     */
    public Object getPrincipal();


    /**
     * Returns the raw principal stored in the given session, or null if there is none.
     */
    public Serializable getPrincipalRaw(HttpSession session);

    /**
     * Name of cookie that are reserved for principal
     */
    public String getClientPrincipalName();

    /**
     * String value of client principal to be stored on client.
     */
    public String getClientPrincipalValue();

    /**
     * Returns all currently logged-in principals.
     */
    public Set<Serializable> getLoggedInPrincipals();


}
