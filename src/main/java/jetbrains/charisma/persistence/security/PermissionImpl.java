/*
 * Defines the persistent permission enumeration, where each permission pairs an entity type name
 * with an operation entity and sometimes with an explicit display name. Each constant's update
 * writes those values onto the entity it is given, through one of two updateConstructor overloads.
 * The container lists the constants and names the operation container as the one enum it refers
 * to. run registers this instance and the container with DnqUtils under the "Permission" key. The
 * getters read the stored properties back, and getHumanizedName builds a title from the stored
 * constant name when no explicit name is present.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.userManagement.runtime.security.IPermissionIFace;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-entity state: every instance method takes the permission entity as propertyThis_
 * and reads only that entity's properties, so one registered instance can serve all permission
 * entities.
 */
public class PermissionImpl extends BasePersistentClassImpl implements IPermissionIFace {

  /**
   * Key used by run for both DnqUtils registrations; it matches the "Permission" type string
   * passed to every constant below.
   */
  private static String __ENTITY_TYPE__ = "Permission";
  /**
   * Must stay declared above the constants, because each constant's constructor reads
   * PermissionImpl.__CONTAINER__ and static fields initialize in textual order; a container placed
   * below them would still be null when they are built.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    // Builds a new array on each call, listing all 45 declared constants in declaration order. It
    // runs only when called, after class initialization, so none of the entries is null then. A
    // new constant must be added here as well, or it will be missing from this list.
    public final EnumConst[] getAll() {
      return new EnumConst[]{PermissionImpl.READ_ISSUE, PermissionImpl.PRIVATE_READ_ISSUE, PermissionImpl.UPDATE_ISSUE, PermissionImpl.CREATE_ISSUE, PermissionImpl.DELETE_ISSUE, PermissionImpl.LINK_ISSUE, PermissionImpl.CREATE_ATTACHMENT_ISSUE, PermissionImpl.UPDATE_ATTACHMENT_ISSUE, PermissionImpl.DELETE_ATTACHMENT_ISSUE, PermissionImpl.PRIVATE_UPDATE_ISSUE, PermissionImpl.CREATE_COMMENT, PermissionImpl.READ_COMMENT, PermissionImpl.UPDATE_COMMENT, PermissionImpl.DELETE_COMMENT, PermissionImpl.UPDATE_NOT_OWN_COMMENT, PermissionImpl.DELETE_NOT_OWN_COMMENT, PermissionImpl.READ_USER, PermissionImpl.UPDATE_USER, PermissionImpl.CREATE_USER, PermissionImpl.DELETE_USER, PermissionImpl.READ_ROLE, PermissionImpl.UPDATE_ROLE, PermissionImpl.CREATE_ROLE, PermissionImpl.DELETE_ROLE, PermissionImpl.CREATE_PROJECT, PermissionImpl.READ_PROJECT, PermissionImpl.UPDATE_PROJECT, PermissionImpl.DELETE_PROJECT, PermissionImpl.ADMIN_APP, PermissionImpl.READ_PROFILE, PermissionImpl.READ_NOT_OWN_PROFILE, PermissionImpl.UPDATE_PROFILE, PermissionImpl.UPDATE_NOT_OWN_PROFILE, PermissionImpl.CREATE_WATCH_FOLDER, PermissionImpl.UPDATE_WATCH_FOLDER, PermissionImpl.DELETE_WATCH_FOLDER, PermissionImpl.SHARE_WATCH_FOLDER, PermissionImpl.READ_USERGROUP, PermissionImpl.CREATE_USERGROUP, PermissionImpl.UPDATE_USERGROUP, PermissionImpl.DELETE_USERGROUP, PermissionImpl.VIEW_WATCHERS, PermissionImpl.UPDATE_WATCHERS, PermissionImpl.VIEW_VOTERS, PermissionImpl.UPDATE_VOTERS};
    }

    // Names OperationImpl's container as the one enum referenced here, matching the fact that
    // every update call looks up its operation through an OperationImpl constant's get().
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{OperationImpl.__CONTAINER__};
    }

    public void initStaticVariables() {
    }
  };
  /**
   * Constructor arguments are the constant name, the entity type and the shared container. The
   * three-argument updateConstructor call leaves name unset, so getHumanizedName derives "Read
   * Issue" from the constant name.
   */
  public static final EnumConst READ_ISSUE = new EnumConst("READ_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.READ.get(), it);
    }
  };
  /**
   * Uses the four-argument overload, so the displayed name is "Read Issue Private Fields" and not
   * the derived "Private Read Issue".
   */
  public static final EnumConst PRIVATE_READ_ISSUE = new EnumConst("PRIVATE_READ_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.PRIVATE_READ.get(), "Read Issue Private Fields", it);
    }
  };
  public static final EnumConst UPDATE_ISSUE = new EnumConst("UPDATE_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.UPDATE.get(), it);
    }
  };
  public static final EnumConst CREATE_ISSUE = new EnumConst("CREATE_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.CREATE.get(), it);
    }
  };
  public static final EnumConst DELETE_ISSUE = new EnumConst("DELETE_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.DELETE.get(), it);
    }
  };
  /**
   * The explicit name "Link Issues" replaces the derived "Link Issue".
   */
  public static final EnumConst LINK_ISSUE = new EnumConst("LINK_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.LINK.get(), "Link Issues", it);
    }
  };
  /**
   * The three attachment permissions target "IssueAttachment", not "Issue", even though their
   * constant names end in ISSUE; each sets an explicit name.
   */
  public static final EnumConst CREATE_ATTACHMENT_ISSUE = new EnumConst("CREATE_ATTACHMENT_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueAttachment", OperationImpl.CREATE.get(), "Add Attachment", it);
    }
  };
  public static final EnumConst UPDATE_ATTACHMENT_ISSUE = new EnumConst("UPDATE_ATTACHMENT_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueAttachment", OperationImpl.UPDATE.get(), "Update Attachment", it);
    }
  };
  public static final EnumConst DELETE_ATTACHMENT_ISSUE = new EnumConst("DELETE_ATTACHMENT_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueAttachment", OperationImpl.DELETE.get(), "Delete Attachment", it);
    }
  };
  /**
   * The explicit name "Update Issue Private Fields" replaces the derived "Private Update Issue".
   */
  public static final EnumConst PRIVATE_UPDATE_ISSUE = new EnumConst("PRIVATE_UPDATE_ISSUE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.PRIVATE_UPDATE.get(), "Update Issue Private Fields", it);
    }
  };
  /**
   * The comment permissions target the "IssueComment" entity type, and all but
   * DELETE_NOT_OWN_COMMENT leave the name to be derived.
   */
  public static final EnumConst CREATE_COMMENT = new EnumConst("CREATE_COMMENT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.CREATE.get(), it);
    }
  };
  public static final EnumConst READ_COMMENT = new EnumConst("READ_COMMENT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.READ.get(), it);
    }
  };
  public static final EnumConst UPDATE_COMMENT = new EnumConst("UPDATE_COMMENT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.UPDATE.get(), it);
    }
  };
  public static final EnumConst DELETE_COMMENT = new EnumConst("DELETE_COMMENT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.DELETE.get(), it);
    }
  };
  /**
   * The NOT_OWN operations are separate operation entities from UPDATE and DELETE, so the same
   * entity type carries distinct permissions for these cases.
   */
  public static final EnumConst UPDATE_NOT_OWN_COMMENT = new EnumConst("UPDATE_NOT_OWN_COMMENT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.UPDATE_NOT_OWN.get(), it);
    }
  };
  /**
   * Its explicit name is longer than the derived "Delete Not Own Comment" and mentions permanent
   * deletion as well.
   */
  public static final EnumConst DELETE_NOT_OWN_COMMENT = new EnumConst("DELETE_NOT_OWN_COMMENT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.DELETE_NOT_OWN.get(), "Delete Not Own and Permanent Comment Delete", it);
    }
  };
  /**
   * The User, Role and Project groups each cover read, update, create and delete with derived
   * names, e.g. "Create Project".
   */
  public static final EnumConst READ_USER = new EnumConst("READ_USER", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("User", OperationImpl.READ.get(), it);
    }
  };
  public static final EnumConst UPDATE_USER = new EnumConst("UPDATE_USER", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("User", OperationImpl.UPDATE.get(), it);
    }
  };
  public static final EnumConst CREATE_USER = new EnumConst("CREATE_USER", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("User", OperationImpl.CREATE.get(), it);
    }
  };
  public static final EnumConst DELETE_USER = new EnumConst("DELETE_USER", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("User", OperationImpl.DELETE.get(), it);
    }
  };
  public static final EnumConst READ_ROLE = new EnumConst("READ_ROLE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Role", OperationImpl.READ.get(), it);
    }
  };
  public static final EnumConst UPDATE_ROLE = new EnumConst("UPDATE_ROLE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Role", OperationImpl.UPDATE.get(), it);
    }
  };
  public static final EnumConst CREATE_ROLE = new EnumConst("CREATE_ROLE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Role", OperationImpl.CREATE.get(), it);
    }
  };
  public static final EnumConst DELETE_ROLE = new EnumConst("DELETE_ROLE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Role", OperationImpl.DELETE.get(), it);
    }
  };
  public static final EnumConst CREATE_PROJECT = new EnumConst("CREATE_PROJECT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Project", OperationImpl.CREATE.get(), it);
    }
  };
  public static final EnumConst READ_PROJECT = new EnumConst("READ_PROJECT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Project", OperationImpl.READ.get(), it);
    }
  };
  public static final EnumConst UPDATE_PROJECT = new EnumConst("UPDATE_PROJECT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Project", OperationImpl.UPDATE.get(), it);
    }
  };
  public static final EnumConst DELETE_PROJECT = new EnumConst("DELETE_PROJECT", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Project", OperationImpl.DELETE.get(), it);
    }
  };
  /**
   * The only permission that uses the ADMIN operation; it targets "ApplicationMetaData" and is
   * shown as "Low-level Administration" rather than the derived "Admin App".
   */
  public static final EnumConst ADMIN_APP = new EnumConst("ADMIN_APP", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("ApplicationMetaData", OperationImpl.ADMIN.get(), "Low-level Administration", it);
    }
  };
  /**
   * The profile permissions target "UserProfile" and split reads and updates into own and not-own
   * variants, with derived names such as "Read Not Own Profile".
   */
  public static final EnumConst READ_PROFILE = new EnumConst("READ_PROFILE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("UserProfile", OperationImpl.READ.get(), it);
    }
  };
  public static final EnumConst READ_NOT_OWN_PROFILE = new EnumConst("READ_NOT_OWN_PROFILE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("UserProfile", OperationImpl.READ_NOT_OWN.get(), it);
    }
  };
  public static final EnumConst UPDATE_PROFILE = new EnumConst("UPDATE_PROFILE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("UserProfile", OperationImpl.UPDATE.get(), it);
    }
  };
  public static final EnumConst UPDATE_NOT_OWN_PROFILE = new EnumConst("UPDATE_NOT_OWN_PROFILE", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("UserProfile", OperationImpl.UPDATE_NOT_OWN.get(), it);
    }
  };
  /**
   * The four watch-folder permissions target "WatchFolder" and set explicit names, so they are
   * shown as "... Tag or Saved Search" instead of "... Watch Folder".
   */
  public static final EnumConst CREATE_WATCH_FOLDER = new EnumConst("CREATE_WATCH_FOLDER", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("WatchFolder", OperationImpl.CREATE.get(), "Create Tag or Saved Search", it);
    }
  };
  public static final EnumConst UPDATE_WATCH_FOLDER = new EnumConst("UPDATE_WATCH_FOLDER", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("WatchFolder", OperationImpl.UPDATE.get(), "Edit Tag or Saved Search", it);
    }
  };
  public static final EnumConst DELETE_WATCH_FOLDER = new EnumConst("DELETE_WATCH_FOLDER", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("WatchFolder", OperationImpl.DELETE.get(), "Delete Tag or Saved Search", it);
    }
  };
  /**
   * The only permission here that uses the SHARE operation.
   */
  public static final EnumConst SHARE_WATCH_FOLDER = new EnumConst("SHARE_WATCH_FOLDER", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("WatchFolder", OperationImpl.SHARE.get(), "Share Tag or Saved Search", it);
    }
  };
  /**
   * The UserGroup permissions use derived names, e.g. "Delete Usergroup", because capitalize
   * changes only the first letter of the lowercased word.
   */
  public static final EnumConst READ_USERGROUP = new EnumConst("READ_USERGROUP", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("UserGroup", OperationImpl.READ.get(), it);
    }
  };
  public static final EnumConst CREATE_USERGROUP = new EnumConst("CREATE_USERGROUP", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("UserGroup", OperationImpl.CREATE.get(), it);
    }
  };
  public static final EnumConst UPDATE_USERGROUP = new EnumConst("UPDATE_USERGROUP", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("UserGroup", OperationImpl.UPDATE.get(), it);
    }
  };
  public static final EnumConst DELETE_USERGROUP = new EnumConst("DELETE_USERGROUP", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("UserGroup", OperationImpl.DELETE.get(), it);
    }
  };
  /**
   * The watcher and voter permissions target "Issue" with their own operations and no explicit
   * name, so they display as "View Watchers", "Update Watchers", "View Voters" and "Update
   * Voters".
   */
  public static final EnumConst VIEW_WATCHERS = new EnumConst("VIEW_WATCHERS", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.VIEW_WATCHERS.get(), it);
    }
  };
  public static final EnumConst UPDATE_WATCHERS = new EnumConst("UPDATE_WATCHERS", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.UPDATE_WATCHES.get(), it);
    }
  };
  public static final EnumConst VIEW_VOTERS = new EnumConst("VIEW_VOTERS", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.VIEW_VOTERS.get(), it);
    }
  };
  public static final EnumConst UPDATE_VOTERS = new EnumConst("UPDATE_VOTERS", "Permission", PermissionImpl.__CONTAINER__) {
    public final void update(Entity it) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.UPDATE_VOTERS.get(), it);
    }
  };

  private static final String __CLASS_SIMPLE_NAME__ = "Permission";

  public PermissionImpl() {
  }

  /**
   * Registers this instance as the persistent class and __CONTAINER__ as the enum container, both
   * under the same "Permission" key.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * Delegates to getHumanizedName, so the visible name and the humanized name are always the same
   * string.
   */
  public String getVisibleName(final Entity propertyThis_) {
    return getHumanizedName(propertyThis_);
  }

  public String getHumanizedName(final Entity propertyThis_) {

    // isNotEmpty is false for both null and "", so a permission with an empty or missing name
    // takes the derived branch below.
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(propertyThis_, "name", String.class, null))) {
      return (String) PrimitiveAssociationSemantics.get(propertyThis_, "name", String.class, null);
    } else {
      // No explicit name: build one from the enum constant name, e.g. READ_ISSUE -> "Read Issue"
      final StringBuilder res = new StringBuilder();
      boolean first = true;
      // The derived branch needs __ENUM_CONST_NAME__ to be set; if it were null, the split call
      // would throw a NullPointerException. Example: "UPDATE_NOT_OWN_PROFILE" splits into UPDATE,
      // NOT, OWN and PROFILE, which become "Update Not Own Profile".
      for (String s : ((String) PrimitiveAssociationSemantics.get(propertyThis_, "__ENUM_CONST_NAME__", String.class, null)).split("_")) {

        // The first flag puts a single space between words, with none at the start or end. A
        // double underscore would yield an empty piece and so a double space.
        if (first) {
          first = false;
        } else {
          res.append(" ");
        }
        // The word is lowercased before capitalize, so "ISSUE" becomes "Issue" and not "ISSUE".
        res.append(StringUtils.capitalize(s.toLowerCase()));

      }
      return res.toString();
    }

  }

  /**
   * Returns the entity type name written by updateConstructor, such as "IssueComment".
   */
  public String getPersistentClass(final Entity propertyThis_) {
    return (String) PrimitiveAssociationSemantics.get(propertyThis_, "persistentClass", null);
  }

  /**
   * Returns the raw stored name. It is unset for constants built with the three-argument overload,
   * which is why display code goes through getHumanizedName instead.
   */
  public String getName(final Entity propertyThis_) {
    return (String) PrimitiveAssociationSemantics.get(propertyThis_, "name", String.class, null);
  }

  /**
   * Returns the operation entity that updateConstructor linked through the to-one "operation"
   * association.
   */
  public Entity getOperation(final Entity propertyThis_) {
    return AssociationSemantics.getToOne(propertyThis_, "operation");
  }

  /**
   * Writes the two properties every permission has, the entity type name and the operation link,
   * and leaves name untouched so that it can be derived later.
   */
  private static void updateConstructor(String persistentClass, Entity operation, Entity it) {
    PrimitiveAssociationSemantics.set(it, "persistentClass", persistentClass);
    DirectedAssociationSemantics.setToOne(it, "operation", operation);

  }

  /**
   * Runs the three-argument version first and then stores the display name. For example,
   * LINK_ISSUE ends with persistentClass "Issue", the LINK operation and name "Link Issues".
   */
  private static void updateConstructor(String persistentClass, Entity operation, String name, Entity it) {
    updateConstructor(persistentClass, operation, it);
    PrimitiveAssociationSemantics.set(it, "name", name, String.class);
  }

}
