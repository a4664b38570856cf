/*
 * Holds only a tag name and a match start. select resolves the name to the current resident's tag
 * and returns a real TagFilterCreator for it, or null when no such tag is found.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IValueSelector;

import org.jetbrains.annotations.Nullable;

public class TagFilterCreatorSelector extends TagFilterCreator implements IValueSelector<TagFilterCreator> {
  public TagFilterCreatorSelector(String name, int matchingStart) {
    // The fields are set directly because the protected superclass constructor leaves them unset.
    this.name = name;
    this.matchingStart = matchingStart;
  }

  @Override
  @Nullable
  public TagFilterCreator select() {
    Entity tag = getIssueTag();
    return EntityOperations.equals(tag, null) ? null : new TagFilterCreator(tag, matchingStart);
  }

  private Entity getIssueTag() {
    return IssueTagImpl.getTag(CurrentUserResidence.getResident(), name, false);
  }
}
