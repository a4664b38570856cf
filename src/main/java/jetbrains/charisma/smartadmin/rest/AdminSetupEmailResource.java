/*
 * Reads and writes the SMTP notification settings held on the shared notificationsConfig entity
 * from the service locator, for root users only. GET wraps that entity in a MailSettings view.
 * POST validates the submitted MailSettings and copies its fields onto the same entity inside a
 * transient session, so the write commits with the session when this call opened it.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/setup/email")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminSetupEmailResource implements RestResource {
  public AdminSetupEmailResource() {
  }

  @GET
  @Path("")
  public MailSettings get() {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("get_0");
    try {
      // security constraints
      IsRootSecurityConstraint.check();

      return new MailSettings(((Entity) ServiceLocator.getBean("notificationsConfig")));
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
  public Response post(final MailSettings settings) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("post_0");
    try {
      // security constraints
      IsRootSecurityConstraint.check();

      // Checked before settings is dereferenced below.
      ResponseUtil.isRequired("request_body", settings != null);
      final Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
      // When enabled, host, a positive port and a sender address are required; login and password
      // are copied as given, possibly null.
      if (settings.getEnabled()) {
        ResponseUtil.isRequired("host", settings.getHost());
        // A port of 0 or below fails this check.
        ResponseUtil.isRequired("port", settings.getPort() > 0);
        ResponseUtil.isRequired("from", settings.getFrom());
        PrimitiveAssociationSemantics.set(config, "enableSmtp", true, Boolean.class);
        PrimitiveAssociationSemantics.set(config, "smtpHost", settings.getHost(), String.class);
        PrimitiveAssociationSemantics.set(config, "smtpPort", settings.getPort(), Integer.class);
        // secure selects SMTPS; otherwise plain SMTP is used.
        DirectedAssociationSemantics.setToOne(config, "mailProtocol", (settings.getSecure() ? MailSendProtocolImpl.SMTPS.get() : MailSendProtocolImpl.SMTP.get()));
        PrimitiveAssociationSemantics.set(config, "smtpLogin", settings.getLogin(), String.class);
        PrimitiveAssociationSemantics.set(config, "smtpPassword", settings.getPassword(), String.class);
        PrimitiveAssociationSemantics.set(config, "smtpFrom", settings.getFrom(), String.class);
      } else {
        // Disabling clears only the flag; host, port, credentials and sender stay stored for a
        // later re-enable.
        PrimitiveAssociationSemantics.set(config, "enableSmtp", false, Boolean.class);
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
