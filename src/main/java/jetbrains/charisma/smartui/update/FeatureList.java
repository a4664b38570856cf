/*
 * Holds the list of announced features and selects those a given user has not yet seen for one
 * FeatureType.
 */
package jetbrains.charisma.smartui.update;

import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FeatureList {

  private List<Feature> myFeature;

  public Iterable<Feature> getUnseenFeatures(final Entity user, final FeatureType type) {
    // Guests get null rather than an empty sequence, so callers must check for null before
    // iterating.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return null;
    }
    return ListSequence.fromList(getFeature()).where(new IWhereFilter<Feature>() {
      @Override
      public boolean accept(Feature it) {
        // Both conditions must hold; the type is compared by identity, which is correct for enum
        // constants.
        return it.isUnseen(user) && it.getType() == type;
      }
    });
  }

  public List<Feature> getFeature() {
    return myFeature;
  }

  public void setFeature(List<Feature> value) {
    myFeature = value;
  }
}
