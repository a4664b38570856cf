/*
 * Defines the fixed set of outcome statuses a seen message can have, as persistent enum constants.
 * Each constant's update fills its entity through updateConstructor with a display message and two
 * flags, error and retry. The container lists all five constants, and run registers it together
 * with the class instance under the same type name.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SeenMessageStatusImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SeenMessageStatus";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, SeenMessageStatusImpl.__CONTAINER__);
  }

  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {

    @Override
    public final EnumConst[] getAll() {
      // Each new constant must be added to this list as well as declared below, or the container
      // will not include it.
      return new EnumConst[]{
        SeenMessageStatusImpl.ISSUE_CREATED,
        SeenMessageStatusImpl.COMMENT_CREATED,
        SeenMessageStatusImpl.COMMAND_FAILED,
        SeenMessageStatusImpl.BANNED_USER,
        SeenMessageStatusImpl.NO_PERMISSIONS_USER
      };
    }

    @Override
    public final EnumConst.Container[] getReferencedEnums() {
      // Empty because these statuses refer to no other enum.
      return new EnumConst.Container[]{
      };
    }

    @Override
    public void initStaticVariables() {}
  }

  ;
  private static final String __CLASS_SIMPLE_NAME__gtobnj_ = "SeenMessageStatus";

  public static final EnumConst ISSUE_CREATED = new EnumConst("ISSUE_CREATED", "SeenMessageStatus", SeenMessageStatusImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      SeenMessageStatusImpl.updateConstructor("Issue created", false, false, entity);
    }
  }

  ;

  public static final EnumConst COMMENT_CREATED = new EnumConst("COMMENT_CREATED", "SeenMessageStatus", SeenMessageStatusImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      SeenMessageStatusImpl.updateConstructor("Comment created", false, false, entity);
    }
  }

  ;

  /**
   * The only status with retry set; it is also an error, unlike ISSUE_CREATED and COMMENT_CREATED,
   * which set neither flag.
   */
  public static final EnumConst COMMAND_FAILED = new EnumConst("COMMAND_FAILED", "SeenMessageStatus", SeenMessageStatusImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      SeenMessageStatusImpl.updateConstructor("Command apply failed", true, true, entity);
    }
  }

  ;

  /**
   * BANNED_USER and NO_PERMISSIONS_USER are errors without retry.
   */
  public static final EnumConst BANNED_USER = new EnumConst("BANNED_USER", "SeenMessageStatus", SeenMessageStatusImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      SeenMessageStatusImpl.updateConstructor("Message from banned user", true, false, entity);
    }
  }

  ;

  public static final EnumConst NO_PERMISSIONS_USER = new EnumConst("NO_PERMISSIONS_USER", "SeenMessageStatus", SeenMessageStatusImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      SeenMessageStatusImpl.updateConstructor("Message from user with no permissions to create issue", true, false, entity);
    }
  }

  ;

  /**
   * Writes the three stored properties of a status entity. The arguments come in the order
   * message, error, retry, so COMMAND_FAILED passes true, true and stores both error and retry as
   * true.
   */
  private static void updateConstructor(String message, boolean error, boolean retry, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "message", message, String.class);
    PrimitiveAssociationSemantics.set(entity, "error", error, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "retry", retry, Boolean.class);
  }
}
