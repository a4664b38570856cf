/*
 * Records which issue a notification reached its recipient through. A null entity means "own": the
 * recipient is notified directly. Handlers change in place: `or` makes the result own if either
 * side is own, and `addIssue` replaces a non-own via with the given issue. `getViaMessage` renders
 * a link to the via issue, or an empty string when own.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ViaHandler {

    private Entity via;

    public ViaHandler(Entity via) {
        this.via = via;
    }

    public ViaHandler(Entity via, boolean own) {
        this.via = own ? null : via;
    }

    public boolean isOwn() {
        return EntityOperations.equals(via, null);
    }

    public Entity getVia() {
        return via;
    }

    public ViaHandler or(ViaHandler rvi) {
        if (rvi != null) {
            // Own on either side wins; otherwise this handler keeps its current via.
            via = isOwn() || rvi.isOwn() ? null : via;
        }
        return this;
    }

    public ViaHandler addIssue(Entity issue) {
        // An own handler stays own; any other handler is redirected to the new issue.
        via = EntityOperations.equals(via, null) ? null : issue;
        return this;
    }

    public String getViaMessage() {
        return isOwn() ? ""
                : " (" +
                "<a href=\"" + ((IssueImpl) DnqUtils.getPersistentClassInstance(via, "Issue")).getUrl(via) +
                "\" title=\"Notified due to duplicate relation.\">" + ((IssueImpl) DnqUtils.getPersistentClassInstance(via, "Issue")).getId(via) + "</a>" +
                ")";
    }

    public static ViaHandler addIssue(ViaHandler via, Entity issue) {
        return via == null ? new ViaHandler(issue) : via.addIssue(issue);
    }

    public static ViaHandler or(ViaHandler l, ViaHandler r) {
        // Returns l updated in place when l is non-null, else r; the result is null only when both
        // are null.
        ViaHandler res = l == null ? r : l;
        if(res == null) return null;
        return res.or(l).or(r);
    }
}
