/*
 * Persistent class for the ApplicationMetaData entity. It sets default property values on
 * creation, blocks logo changes while the license forbids them, and records applied refactorings.
 * It also builds license expiration warnings and exposes logo, time zone, custom field numbering
 * and restricted-mode helpers. Its methods take the entity as a parameter; the object is
 * registered by run(), and constructor() depends on that registration. setRestrictedMode also
 * resets the cached flag in the applicationMetaDataAux bean.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.SuitableTimeZones;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ApplicationMetaData";
  public static final int LOGO_MAX_WIDTH = 125;
  public static final int LOGO_MAX_HEIGHT = 25;

  /**
   * Must run before constructor() or any lookup of this persistent class by entity type, since
   * those fetch the instance registered here.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Adds default values on top of the base constructor; properties such as restrictedMode,
   * defaultTimeZoneId and logo are not set here.
   */
  protected Entity _constructor(final String _entityType_) {
    Entity result = super._constructor(_entityType_);
    int defaultVersionAttrValue = 0;

    PrimitiveAssociationSemantics.set(result, "version", defaultVersionAttrValue, Integer.class);
    boolean defaultSetupCompleteAttrValue = false;

    PrimitiveAssociationSemantics.set(result, "setupComplete", defaultSetupCompleteAttrValue, Boolean.class);
    boolean defaultHideLicenseExpirationWarningAttrValue = false;

    PrimitiveAssociationSemantics.set(result, "hideLicenseExpirationWarning", defaultHideLicenseExpirationWarningAttrValue, Boolean.class);
    boolean defaultRestEnabledAttrValue = true;

    PrimitiveAssociationSemantics.set(result, "restEnabled", defaultRestEnabledAttrValue, Boolean.class);
    return result;
  }

  public void executeBeforeFlushTrigger(final Entity entity_) {
    super.executeBeforeFlushTrigger(entity_);
    // All three conditions must hold: a logo is attached, the logo link changed in this session,
    // and the license carries CHANGE_LOGO_FORBIDDEN. Removing the logo leaves the link null, so
    // the first test fails and removal is not blocked.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity_, "logo"), null) && (EntityOperations.hasChanges((TransientEntity) entity_, "logo")) && CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN)) {
      // A removed entity gets an exception without an entity reference; otherwise the entity is
      // attached to the validation error.
      throw (EntityOperations.isRemoved(entity_)) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't change logo due to license restrictions")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't change logo due to license restrictions", (TransientEntity) entity_));
    }
  }

  public boolean refactoringApplied(String uid_p, Entity instance) {
    // True when at least one RefactoringDescriptor has a uid equal to uid_p; the query does not
    // involve the instance argument.
    return !QueryOperations.isEmpty(
        QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", uid_p))
    );
  }

  public void saveAsAppliedRefactoring(String uid_p, Entity instance) {
    // No existence check is made here; refactoringApplied is the lookup for that.
    RefactoringDescriptorImpl.constructor(uid_p);
  }

  private boolean licenseFreeUpgradeEnd(Entity instance /*this*/) {
    // True once the free update end is less than 30 days away or already past. Example: an end at
    // now + 10 days gives end − 30 days = now − 20 days, which is before now, so true; an end at
    // now + 40 days gives false.
    return CharismaLicenseChecker.getLicenseFreeUpdateEnd() - 30L * 24 * 60 * 60 * 1000 < System.currentTimeMillis();
  }

  private boolean licenseWillExpireSoon(Entity instance /*this*/) {
    // Uses the same 30-day window as licenseFreeUpgradeEnd, applied to the expiration time, so it
    // also returns true after expiry.
    return CharismaLicenseChecker.getLicenseExpirationTime() - 30L * 24 * 60 * 60 * 1000 < System.currentTimeMillis();
  }

  List<String> collectExpirationMessages(Entity instance /*this*/) {
    List<String> expireMessages = ListSequence.fromList(new ArrayList<String>());
    // With hideLicenseExpirationWarning set, the method returns an empty list.
    if (!((boolean) ((Boolean) PrimitiveAssociationSemantics.get(instance, "hideLicenseExpirationWarning", Boolean.class, null)))) {

      // The free upgrade message is built only when the instance is not hosted; the license
      // expiration check below runs in both cases.
      if (!(ConfigurationUtil.isYoutrackHosted())) {
        if (((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(instance, "ApplicationMetaData")).licenseFreeUpgradeEnd(instance)) {
          Long licenseFreeUpdateEnd = CharismaLicenseChecker.getLicenseFreeUpdateEnd();
          StringBuilder label = new StringBuilder("     The free upgrade period for this YouTrack instance ");

          // An end time earlier than now reads as already expired; otherwise the formatted end
          // date is appended.
          if (DateTimeOperations.compare(licenseFreeUpdateEnd, CompareType.LT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())) {
            label.append("already expired.");
          } else {
            // The date is converted to the current resident user's time zone and printed in Joda's
            // full date-time format.
            label.append("will expire on ")
              .append(DateTimeOperations.print(DateTimeOperations.convert(licenseFreeUpdateEnd, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))
                .getTimeZone(CurrentUserResidence.getResident())),
                DateTimeFormat.fullDateTime(), null))
              .append(".");
          }

          ListSequence.fromList(expireMessages).addElement(label.toString());
        }
      }

      // Added whenever the expiration time falls inside the 30-day window, including after it has
      // passed.
      if (licenseWillExpireSoon(instance)) {
        ListSequence.fromList(expireMessages).addElement("     Your license for this YouTrack instance will expire on " +
          DateTimeOperations.print(
            DateTimeOperations.convert(
              CharismaLicenseChecker.getLicenseExpirationTime(),
              ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())
            ), DateTimeFormat.fullDateTime(), null)
            + "."
        );
      }
    }
    return expireMessages;
  }

  /**
   * Equals 2,592,000,000 ms (30 × 24 × 60 × 60 × 1000), the same window that is written inline in
   * the two license checks.
   */
  private static final long A_30_DAYS_MILLIS = 30L * 24L * 60L * 60L * 1000L;

  public String getLogoUrl(Entity instance) {
    // Falls back to the bundled default image when no logo is attached or the license forbids
    // changing it.
    String url = UrlUtil.getClasspathResourceUri("smartui/img/default/YouTrack.png", true);
    if (!EntityOperations.equals(AssociationSemantics.getToOne(instance, "logo"), null) && !(CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN))) {
      new TBuilderContext();
      url = UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(instance, "logo"), null, null, true);
    }
    return url;
  }

  public boolean containsLogo(Entity instance) {
    return !EntityOperations.equals(AssociationSemantics.getToOne(instance, "logo"), null);
  }

  public String getDefaultTimeZoneId(Entity instance) {
    // A null or empty stored id falls back to the default from SuitableTimeZones.
    return StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(instance, "defaultTimeZoneId", String.class, null))
      ? SuitableTimeZones.getDefaultTimeZondeId()
      : (String) PrimitiveAssociationSemantics.get(instance, "defaultTimeZoneId", String.class, null);
  }

  public long getCustomFieldNumber(Entity instance /*this*/) {
    // Each call increments this entity's nextCFNumberGenerator sequence in the current transient
    // session and returns the value produced by that increment.
    return PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), instance, "nextCFNumberGenerator");
  }

  public void setRestrictedMode(boolean value, Entity instance /*this*/) {
    // The property is written first and the aux cache cleared afterwards, so the next
    // isRestrictedMode call reads the new value.
    PrimitiveAssociationSemantics.set(instance, "restrictedMode", value, Boolean.class);

    ApplicationMetaDataAux aux = (ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux");
    aux.clearRestrictedMode();
  }

  public static Entity constructor(){
    // Looks up the instance registered by run() and delegates to _constructor, so the new entity
    // carries the defaults set there.
    return ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
