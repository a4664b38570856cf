/*
 * Refreshes a given template component when an issue update made by one specific user changes the
 * issue's comments; updates by anyone else are ignored.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public class CommentsIssueListener extends EntityAdapter<Entity> {
  private Entity user;
  private TemplateComponent toBeRefreshed;

  public CommentsIssueListener(Entity user, TemplateComponent toBeRefreshed) {
    this.user = user;
    this.toBeRefreshed = toBeRefreshed;
  }

  @Override
  public void updatedSync(final Entity old, final Entity current) {

    // Compares the tracked user with the issue's updatedBy after the update, so changes made by
    // other users return here without a refresh.
    if (!EntityOperations.equals(this.user, AssociationSemantics.getToOne(current, "updatedBy"))) {
      return;
    }

    // Only a change to the "comments" association triggers the refresh; other issue fields do not.
    if (EntityOperations.hasChanges((TransientEntity) old, "comments")) {
      Widget.addCommandResponseSafe(this.toBeRefreshed, HtmlTemplate.refresh(this.toBeRefreshed));
    }
  }

}
