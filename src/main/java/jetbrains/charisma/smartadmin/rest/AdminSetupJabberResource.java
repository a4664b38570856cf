/*
 * Reads and writes the Jabber notification settings kept on the shared notificationsConfig entity,
 * for root users only. GET wraps that entity in a JabberSettings view. POST validates the request
 * and copies the server, port and credentials onto the same entity within a transient session that
 * only the outermost caller commits or aborts.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/setup/jabber")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminSetupJabberResource implements RestResource {
  public AdminSetupJabberResource() {
  }

  @GET
  @Path("")
  public JabberSettings get() {
    // When no session is current, this call owns the session and must commit or abort it.
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("get_0");
    try {
      // security constraints
      IsRootSecurityConstraint.check();

      return new JabberSettings(((Entity) ServiceLocator.getBean("notificationsConfig")));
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
  }

  @POST
  @Path("")
  public Response post(final JabberSettings settings) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("post_0");
    try {
      // security constraints
      IsRootSecurityConstraint.check();

      // Runs before the getEnabled call, so a missing body is checked before settings is
      // dereferenced.
      ResponseUtil.isRequired("request_body", settings != null);
      final Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
      // Unlike the mail settings, enabling here requires login and password as well as a server
      // and a positive port.
      if (settings.getEnabled()) {
        ResponseUtil.isRequired("server", settings.getServer());
        ResponseUtil.isRequired("port", settings.getPort() > 0);
        ResponseUtil.isRequired("login", settings.getLogin());
        ResponseUtil.isRequired("password", settings.getPassword());
        PrimitiveAssociationSemantics.set(config, "enableJabber", true, Boolean.class);
        PrimitiveAssociationSemantics.set(config, "jabberServer", settings.getServer(), String.class);
        PrimitiveAssociationSemantics.set(config, "jabberPort", settings.getPort(), Integer.class);
        PrimitiveAssociationSemantics.set(config, "jabberLogin", settings.getLogin(), String.class);
        PrimitiveAssociationSemantics.set(config, "jabberPassword", settings.getPassword(), String.class);
      } else {
        // Only the flag changes; the stored server, port and credentials are kept.
        PrimitiveAssociationSemantics.set(config, "enableJabber", false, Boolean.class);
      }
      return Response.ok().build();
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
  }
}
