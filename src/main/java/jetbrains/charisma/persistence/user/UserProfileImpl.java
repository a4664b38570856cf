/*
 * Stores per-user UI preferences on a "UserProfile" entity and answers questions about them.
 * _constructor seeds defaults for page size, welcome tab and panel flags, and getPageSize reads
 * the page size back with fallbacks. isAccessible maps an operation on another user's profile to
 * its "not own" variant before asking the User class for permission. saveAsSeen and isUnseen share
 * the "seenFeatures" string, a "|"-separated list of feature tokens that saveAsSeen appends to and
 * getTokens splits. run must register this instance before the static constructor() can find it.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

public class UserProfileImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "UserProfile";
  /**
   * Used both as the initial "pageSize" and as the fallback when the stored value is null or zero.
   */
  private static final int DEFAULT_PAGE_SIZE = 30;
  public static final int TOTAL_WELCOME_TABS = 0;

  public UserProfileImpl() {
    super();
  }

  /**
   * Registers this object under "UserProfile"; constructor() later looks it up by that type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the base entity, then writes every default so a fresh profile has non-null values for
   * these six properties; "exceptionsCollapsed" and "seenFeatures" are left unset.
   */
  protected Entity _constructor(String __entityType__) {
    Entity result = super._constructor(__entityType__);
    PrimitiveAssociationSemantics.set(result, "pageSize", Integer.valueOf(DEFAULT_PAGE_SIZE), Integer.class);
    PrimitiveAssociationSemantics.set(result, "welcomeActiveTab", Integer.valueOf(0), Integer.class);
    PrimitiveAssociationSemantics.set(result, "savedSearchesExpanded", Boolean.valueOf(false), Boolean.class);
    PrimitiveAssociationSemantics.set(result, "tagsExpanded", Boolean.valueOf(false), Boolean.class);
    PrimitiveAssociationSemantics.set(result, "irrelevantSearchesExpanded", Boolean.valueOf(false), Boolean.class);
    PrimitiveAssociationSemantics.set(result, "irrelevantTagsExpanded", Boolean.valueOf(false), Boolean.class);
    return result;
  }

  /**
   * A missing value and a stored 0 both yield 30, so callers never page by zero; a stored 50 is
   * returned as 50.
   */
  public int getPageSize(Entity userProfile) {
    int result = (PrimitiveAssociationSemantics.get(userProfile, "pageSize", Integer.class, null) == null ? DEFAULT_PAGE_SIZE : ((Integer) PrimitiveAssociationSemantics.get(userProfile, "pageSize", Integer.class, null)).intValue());
    return result == 0 ? DEFAULT_PAGE_SIZE : result;
  }

  /**
   * Uses the resident user of the current context as the subject.
   */
  public boolean isAccessible(Entity operation, Entity modifiedUserProfile) {
    return isAccessible(operation, CurrentUserResidence.getResident(), modifiedUserProfile);
  }

  /**
   * When the subject is not the profile's owner, UPDATE, DELETE and READ become UPDATE_NOT_OWN,
   * DELETE_NOT_OWN and READ_NOT_OWN; any other operation passes through unchanged, as do all
   * operations by the owner.
   */
  public boolean isAccessible(Entity operation, Entity subject, Entity modifiedUserProfile) {
    if (!(EntityOperations.equals(subject, AssociationSemantics.getToOne(modifiedUserProfile, "user")))) {
      operation = (EntityOperations.equals(operation, OperationImpl.UPDATE.get()) ?
        OperationImpl.UPDATE_NOT_OWN.get() :
        (EntityOperations.equals(operation, OperationImpl.DELETE.get()) ?
          OperationImpl.DELETE_NOT_OWN.get() :
          (EntityOperations.equals(operation, OperationImpl.READ.get()) ?
            OperationImpl.READ_NOT_OWN.get() :
            operation
          )
        )
      );
    }
    // The permission is checked against the "UserProfile" entity type with the possibly remapped
    // operation.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(subject, "User")).hasPermission("UserProfile", operation, subject);
  }

  /**
   * An empty or missing list becomes the bare token; otherwise "|" and the token are appended,
   * e.g. "a" then "b" gives "a|b". Tokens already present are not checked for, so saving twice
   * stores the token twice.
   */
  public void saveAsSeen(Feature feature, Entity profile) {
    if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(profile, "seenFeatures", String.class, null))) {
      PrimitiveAssociationSemantics.set(profile, "seenFeatures", feature.getToken(), String.class);
    } else {
      PrimitiveAssociationSemantics.set(profile, "seenFeatures", (String) PrimitiveAssociationSemantics.get(profile, "seenFeatures", String.class, null) + "|" + feature.getToken(), String.class);
    }
  }

  /**
   * A feature released before the user's "registered" time is never reported as unseen, since that
   * user started after it existed. Otherwise the feature is unseen unless its token equals one in
   * "seenFeatures"; with no list at all, every feature counts as unseen.
   */
  public boolean isUnseen(Feature feature, Entity profile) {
    if (DateTimeOperations.isNotNull(feature.getReleaseDate())) {
      if (DateTimeOperations.compare(feature.getReleaseDate(), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(profile, "user"), "registered", null), DateTimeFieldType.millisOfSecond())) {
        return false;
      }
    }
    boolean unseen = true;
    // Goes through the registered UserProfile instance to reach the private token parser.
    String[] tokens = ((UserProfileImpl) DnqUtils.getPersistentClassInstance(profile, "UserProfile")).getTokens(profile);
    if (tokens != null) {
      for (String token : tokens) {
        if (nullSafeEquals(token, feature.getToken())) {
          unseen = false;
          break;
        }
      }
    }
    return unseen;
  }

  /**
   * Returns null when "seenFeatures" is unset; the "|" is escaped because split takes a regular
   * expression, where a bare "|" means alternation.
   */
  private String[] getTokens(Entity up) {
    return (PrimitiveAssociationSemantics.get(up, "seenFeatures", String.class, null) == null ?
      null :
      ((String) PrimitiveAssociationSemantics.get(up, "seenFeatures", String.class, null)).split("\\|")
    );
  }

  /**
   * The stored Boolean is unboxed before negation, so "exceptionsCollapsed" must already hold a
   * value.
   */
  public void toggleExceptionView(Entity userProfile) {
    PrimitiveAssociationSemantics.set(userProfile, "exceptionsCollapsed", Boolean.valueOf(!((Boolean) PrimitiveAssociationSemantics.get(userProfile, "exceptionsCollapsed", Boolean.class, null))), Boolean.class);
  }

  /**
   * Static factory: fetches the instance registered by run() and calls _constructor on it so the
   * defaults are applied.
   */
  public static Entity constructor() {
    return ((UserProfileImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Two nulls are equal; a null and a non-null value are not.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
