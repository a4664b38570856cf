/*
 * Applies configuration passed as query parameters, callable by root or with a secret key. The
 * security check and parseConfiguration run before any session exists. Only initConfiguration runs
 * inside a transient session, which is committed or aborted here when it is the outermost one.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/setup")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminSetupResource implements RestResource {
  public AdminSetupResource() {
  }

  @POST
  @Path("")
  public Response post(@QueryParam("secretKey") final String secretKey, @Context final UriInfo uriInfo) {
    // security constraints
    CompositeMustBeRootOrSecretKeySecurityConstraint.check(secretKey);

    // Every query parameter, secretKey included, is flattened to a single-valued map before
    // parsing.
    ConfigurationUtil.parseConfiguration(RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()));

    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("post_0");
    try {
      ConfigurationUtil.initConfiguration();
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }

    // Reached only when initConfiguration did not throw.
    return Response.ok().build();
  }
}
