/*
 * Exposes user-related REST endpoints under /user as XML or JSON: the current user, a user's
 * profile looked up by login, that user's saved queries, and a login action. Every endpoint runs
 * its body inside a DNQ transient session. It opens that session only when the thread has none,
 * and only then commits or aborts it itself, so a call made inside an outer session leaves that
 * session to its owner. Path segments named user are turned into entities by the userByLogin
 * transformer before the method body runs. The profile and filter reads first require a logged-in
 * caller who may read that profile.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/user")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class UserResource implements RestResource {
  public UserResource() {
  }

  @GET
  @Path("/current")
  public User get_Current() {
    // Checked before beginTransientSession so the method knows whether it owns the session; if one
    // already existed, commit and abort are left to whoever opened it.
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Current_0");
    try {
      // No security check runs here: whoever is resident for the current request is wrapped as a
      // User.
      return new User(CurrentUserResidence.getResident());
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      // The owned session is aborted first, then runtime exceptions propagate unchanged and
      // checked ones are wrapped in a RuntimeException, so the method never declares checked
      // exceptions.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/{user}")
  public User get_User(@Transformer("userByLogin")
  @PathParam("user")
  Entity user) {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_User_0");
    try {
      // The logged-in check runs before the profile check, so an anonymous caller is stopped
      // before any per-user read rule is evaluated.
      IsLoggedInSecurityConstraint.check();
      CanReadProfileSecurityConstraint.check(user);
      return new User(user);
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/{user}/filter")
  public List<Query> get_UserFilter(@Transformer("userByLogin")
  @PathParam("user")
  Entity user) {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_UserFilter_0");
    try {
      IsLoggedInSecurityConstraint.check();
      CanReadProfileSecurityConstraint.check(user);
      // Each saved-query entity of the user is mapped to a Query in iteration order and copied
      // into a new ArrayList while the session is still open; a user with no saved queries gets an
      // empty list.
      return ListSequence.fromListWithValues(new ArrayList<Query>(), Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).select(new ISelector<Entity, Query>() {
        public Query select(Entity it) {
          return new Query(it);
        }
      }));
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @POST
  @Path("/login")
  public String post_Login(@QueryParam("login")
  String login, @QueryParam("password")
  String password) {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_Login_0");
    try {
      // Each credential is passed to ResponseUtil.isRequired with its parameter name before the
      // authentication manager is consulted.
      ResponseUtil.isRequired("login", login);
      ResponseUtil.isRequired("password", password);
      // The authenticationManager bean resolves the credentials to a user entity; a null entity
      // means no match and is reported as a ForbiddenException, with one message for both a wrong
      // login and a wrong password.
      Entity user = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(login, password));
      if (login == null || EntityOperations.equals(user, null)) {
        throw new ForbiddenException("Incorrect login or password.");
      }
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);
      // The user is logged into the security navigator only after a match; this fixed XML string
      // is the whole success body.
      return "<login>ok</login>";
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/bylogin/{user}")
  public User get_ByloginUser(@Transformer("userByLogin")
  @PathParam("user")
  Entity user) {
    // Same checks and same result as get_User, reachable under the alternative /bylogin path.
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_ByloginUser_0");
    try {
      IsLoggedInSecurityConstraint.check();
      CanReadProfileSecurityConstraint.check(user);
      return new User(user);
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/filters/{user}")
  public List<Query> get_FiltersUser(@Transformer("userByLogin")
  @PathParam("user")
  Entity user) {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_FiltersUser_0");
    try {
      IsLoggedInSecurityConstraint.check();
      CanReadProfileSecurityConstraint.check(user);
      // Same listing as get_UserFilter, reachable under /filters/{user}.
      return ListSequence.fromListWithValues(new ArrayList<Query>(), Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).select(new ISelector<Entity, Query>() {
        public Query select(Entity it) {
          return new Query(it);
        }
      }));
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }
}
