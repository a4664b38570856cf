/*
 * Defines the persistent enumeration of mail protocols, with the constants POP, POPS, IMAP and
 * IMAPS. Each constant's update writes a protocol name and a default port onto its entity through
 * updateConstructor. run registers both the class instance and __CONTAINER__ under "MailProtocol",
 * so the runtime can list the constants through getAll.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailProtocolImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailProtocol";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, MailProtocolImpl.__CONTAINER__);
  }

  /**
   * The container is initialised before the constants, and each constant receives it in its
   * constructor. getAll builds its array on every call, so it returns the constants as long as it
   * is called after class initialisation has finished.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    @Override
    public final EnumConst[] getAll() {
      return new EnumConst[]{POP, POPS, IMAP, IMAPS};
    }

    @Override
    public final EnumConst.Container[] getReferencedEnums() {
      // This enum refers to no other enums, so the returned array is empty.
      return new EnumConst.Container[]{};
    }

    @Override
    public void initStaticVariables() {
    }
  };

  public static final EnumConst POP = new EnumConst("POP", __ENTITY_TYPE__, __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      // The four constants pair a protocol name with its standard port: pop3 with 110, pop3s with
      // 995, imap with 143 and imaps with 993. The names ending in "s" are the TLS variants.
      MailProtocolImpl.updateConstructor("pop3", 110, entity);
    }
  };
  public static final EnumConst POPS = new EnumConst("POPS", __ENTITY_TYPE__, __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      MailProtocolImpl.updateConstructor("pop3s", 995, entity);
    }
  };
  public static final EnumConst IMAP = new EnumConst("IMAP", __ENTITY_TYPE__, __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      MailProtocolImpl.updateConstructor("imap", 143, entity);
    }
  };
  public static final EnumConst IMAPS = new EnumConst("IMAPS", __ENTITY_TYPE__, __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      MailProtocolImpl.updateConstructor("imaps", 993, entity);
    }
  };

  private static final String __CLASS_SIMPLE_NAME__ = "MailProtocol";

  /**
   * This writes the two properties every protocol entity carries. The int port is boxed and stored
   * as an Integer property named "defaultPort".
   */
  private static void updateConstructor(String name, int defaultPort, Entity newInstance) {
    PrimitiveAssociationSemantics.set(newInstance, "name", name, String.class);
    PrimitiveAssociationSemantics.set(newInstance, "defaultPort", defaultPort, Integer.class);
  }
}
