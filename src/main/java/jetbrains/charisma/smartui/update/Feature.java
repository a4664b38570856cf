/*
 * Describes one announced product feature: a token, a description, a template, a FeatureType and a
 * release date parsed from text. Whether a user has seen the feature, and recording that they
 * have, are delegated to the persistent UserProfile reached through the user's "profile" link. A
 * failed date parse is logged and leaves the date as it was.
 */
package jetbrains.charisma.smartui.update;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class Feature {

  public static final String DELIMITER = "|";

  protected static Log log = LogFactory.getLog(Feature.class);

  private Long date;
  private String myToken;
  private String myDescription;
  private String myTemplate;
  private FeatureType myType;

  {
    // Instance initializer: every new feature starts as ISSUE_LIST until setType is called.
    setType(FeatureType.ISSUE_LIST);
  }

  public boolean isUnseen(Entity u) {
    // Resolves the user's "profile" entity, wraps it as a UserProfileImpl and lets the profile
    // decide, passing this feature and the profile entity.
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(u, "profile"), "UserProfile")).isUnseen(Feature.this, AssociationSemantics.getToOne(u, "profile"));
  }

  public void saveAsSeen(Entity u) {
    ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(u, "profile"), "UserProfile")).saveAsSeen(Feature.this, AssociationSemantics.getToOne(u, "profile"));
  }

  public Long getReleaseDate() {
    return date;
  }

  /**
   * The text is parsed with the "releaseDateFormat" formatter in the JVM default time zone and
   * stored as a Long; null or empty input is ignored and leaves date unchanged.
   */
  public void setDate(String usFormatDate) {
    if (StringUtils.isNotEmpty(usFormatDate)) {
      try {
        date = DateTimeOperations.convert(DateTimeOperations.parseDateTime(usFormatDate, DateFormats.INSTANCE.getFormatter("releaseDateFormat"), DateTimeZone.getDefault(), null, null));
      } catch (Exception ex) {
        // On a parse error the previous date is kept and the error is logged together with the
        // feature description, which may still be null if setDescription has not been called yet.
        if (log.isErrorEnabled()) {
          log.error("Can't parse release date of feature: " + getDescription(), ex);
        }
      }
    }
  }

  public String getToken() {
    return myToken;
  }

  public void setToken(String value) {
    myToken = value;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String value) {
    myDescription = value;
  }

  public String getTemplate() {
    return myTemplate;
  }

  public void setTemplate(String value) {
    myTemplate = value;
  }

  public FeatureType getType() {
    return myType;
  }

  public void setType(FeatureType value) {
    myType = value;
  }
}
