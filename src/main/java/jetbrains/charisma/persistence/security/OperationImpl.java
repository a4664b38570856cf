/*
 * Defines the persistent enumeration of eighteen Operation constants and their container. Each
 * constant's update writes its fixed ordinal (0 to 17) into the entity's "ordinal" property
 * through updateConstructor, and getOrdinal reads that property back. run registers this instance
 * and the container with DnqUtils under the "Operation" entity type. isEditOperation compares an
 * entity against the persisted CREATE, DELETE and UPDATE constants.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.userManagement.runtime.security.IOperationIFace;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OperationImpl extends BasePersistentClassImpl implements IOperationIFace {
  /**
   * The key under which run registers both the persistent class instance and the enum container.
   */
  private static String __ENTITY_TYPE__ = "Operation";
  /**
   * The container is assigned before any constant, and each constant receives it in its
   * constructor.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    @Override
    public final EnumConst[] getAll() {
      // getAll builds the array from the static fields at call time, in the same order as their
      // ordinals, so an element's array index equals the ordinal it stores; for example, CREATE
      // sits at index 4 and writes 4.
      return new EnumConst[]{ADMIN, READ, READ_NOT_OWN, PRIVATE_READ, CREATE, UPDATE, UPDATE_NOT_OWN, PRIVATE_UPDATE, SHARE, LINK, DELETE, DELETE_NOT_OWN, UPDATE_ATTACHMENT, DELETE_ATTACHMENT, VIEW_WATCHERS, UPDATE_WATCHES, VIEW_VOTERS, UPDATE_VOTERS};
    }

    @Override
    public final EnumConst.Container[] getReferencedEnums() {
      // Operation refers to no other enumeration, so this array is empty.
      return new EnumConst.Container[]{};
    }

    @Override
    public void initStaticVariables() {
    }
  };
  /**
   * Each constant overrides update only to stamp its own ordinal onto the given entity; ADMIN
   * writes 0.
   */
  public static final EnumConst ADMIN = new EnumConst("ADMIN", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(0, entity);
    }
  };
  public static final EnumConst READ = new EnumConst("READ", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(1, entity);
    }
  };
  public static final EnumConst READ_NOT_OWN = new EnumConst("READ_NOT_OWN", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(2, entity);
    }
  };
  public static final EnumConst PRIVATE_READ = new EnumConst("PRIVATE_READ", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(3, entity);
    }
  };
  public static final EnumConst CREATE = new EnumConst("CREATE", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(4, entity);
    }
  };
  public static final EnumConst UPDATE = new EnumConst("UPDATE", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(5, entity);
    }
  };
  public static final EnumConst UPDATE_NOT_OWN = new EnumConst("UPDATE_NOT_OWN", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(6, entity);
    }
  };
  public static final EnumConst PRIVATE_UPDATE = new EnumConst("PRIVATE_UPDATE", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(7, entity);
    }
  };
  public static final EnumConst SHARE = new EnumConst("SHARE", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(8, entity);
    }
  };
  public static final EnumConst LINK = new EnumConst("LINK", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(9, entity);
    }
  };
  public static final EnumConst DELETE = new EnumConst("DELETE", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(10, entity);
    }
  };
  public static final EnumConst DELETE_NOT_OWN = new EnumConst("DELETE_NOT_OWN", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(11, entity);
    }
  };
  public static final EnumConst UPDATE_ATTACHMENT = new EnumConst("UPDATE_ATTACHMENT", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(12, entity);
    }
  };
  public static final EnumConst DELETE_ATTACHMENT = new EnumConst("DELETE_ATTACHMENT", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(13, entity);
    }
  };
  public static final EnumConst VIEW_WATCHERS = new EnumConst("VIEW_WATCHERS", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(14, entity);
    }
  };
  public static final EnumConst UPDATE_WATCHES = new EnumConst("UPDATE_WATCHES", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(15, entity);
    }
  };
  public static final EnumConst VIEW_VOTERS = new EnumConst("VIEW_VOTERS", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      updateConstructor(16, entity);
    }
  };
  public static final EnumConst UPDATE_VOTERS = new EnumConst("UPDATE_VOTERS", "Operation", __CONTAINER__) {
    @Override
    public final void update(Entity entity) {
      // UPDATE_VOTERS takes the last ordinal, 17, matching the last slot of the getAll array.
      updateConstructor(17, entity);
    }
  };
  private static final String __CLASS_SIMPLE_NAME__ = "Operation";

  public OperationImpl() {
  }

  @Override
  public void run() {
    // Both registrations use the same "Operation" key, so the class instance and its constant
    // container are found under one entity type.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public boolean isEditOperation(Entity o) {
    // The checks go through the entities returned by get(), not the EnumConst objects, so o must
    // be a persisted Operation entity. Only CREATE, DELETE and UPDATE return true; UPDATE_NOT_OWN,
    // PRIVATE_UPDATE and DELETE_NOT_OWN return false.
    return EntityOperations.equals(o, CREATE.get()) || EntityOperations.equals(o, DELETE.get()) || EntityOperations.equals(o, UPDATE.get());
  }

  @Override
  public int getOrdinal(Entity thisEntity) {
    // The result is cast to Integer and unboxed to int, so a null property value would throw a
    // NullPointerException.
    return (Integer) PrimitiveAssociationSemantics.get(thisEntity, "ordinal", Integer.class, null);
  }

  private static void updateConstructor(int ordinal, Entity constructedEntity) {
    // The ordinal is stored as an Integer property named "ordinal", the same property that
    // getOrdinal reads.
    PrimitiveAssociationSemantics.set(constructedEntity, "ordinal", ordinal, Integer.class);
  }
}
