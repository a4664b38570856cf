/*
 * Persistent enumeration of mail sending protocols with three constants, each writing a display
 * name and a protocol value into its entity. run registers this class and its enum container with
 * DnqUtils under the MailSendProtocol type. processProps adds a mail property for the TLS
 * constant, and fromString finds a protocol entity by its stored value.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Properties;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailSendProtocolImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailSendProtocol";
  /**
   * getAll lists the three constants in declaration order; no other enums are referenced and no
   * static setup is done.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{SMTP, SMTPS, SMTP_TLS};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };
  public static final EnumConst SMTP = new EnumConst("SMTP", "MailSendProtocol", __CONTAINER__) {
    public final void update(Entity e) {
      updateConstructor("SMTP", "smtp", e);
    }
  };
  public static final EnumConst SMTPS = new EnumConst("SMTPS", "MailSendProtocol", __CONTAINER__) {
    public final void update(Entity e) {
      updateConstructor("SMTP+SSL", "smtps", e);
    }
  };
  /**
   * SMTP_TLS stores the same value smtp as SMTP and differs only in its name; the STARTTLS switch
   * comes from processProps, not from the value.
   */
  public static final EnumConst SMTP_TLS = new EnumConst("SMTP_TLS", "MailSendProtocol", __CONTAINER__) {
    public final void update(Entity e) {
      updateConstructor("SMTP+TLS", "smtp", e);
    }
  };
  public static final String SMTP_PROTOCOL = "smtp";
  private static final String __CLASS_SIMPLE_NAME__2985i3_ = "MailSendProtocol";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * Only the SMTP_TLS entity changes props; for SMTP and SMTPS the properties are left untouched.
   * The value put is a Boolean, not the string true.
   */
  public void processProps(Properties props, Entity entity) {
    if (EntityOperations.equals(entity, SMTP_TLS.get())) {
      props.put("mail.smtp.starttls.enable", true);
    }

  }

  private static void updateConstructor(String displayName, String propValue, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "name", displayName, String.class);
    PrimitiveAssociationSemantics.set(entity, "value", propValue, String.class);
  }

  /**
   * The comparison ignores case, and an entity with no stored value counts as smtp. So
   * fromString("SMTP") can return either the SMTP or the SMTP_TLS entity, whichever the query
   * yields first.
   */
  public static Entity fromString(String protocol) {
    return QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("MailSendProtocol")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "value", String.class, SMTP_PROTOCOL)).equalsIgnoreCase(protocol);
      }
    }));
  }
}
