/*
 * Applies one parsed link command to each issue it is executed on, and renders that command for
 * display. The constructor fixes the link type, the direction and the other issue. On every call,
 * execute reads the type's directed flag to choose one of three IssueImpl link methods. The
 * presentation and the debug text both take the link's name from the same type and direction.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

/**
 * Links each target issue with the issue given here: with outward the target is the link's
 * source, otherwise its target. An undirected link type has no sides.
 */
public class LinkCommandExecutor extends BaseCommandExecutor {
  private final Context ctx;
  private final Entity linkType;
  private final boolean outward;
  private final Entity issue;

  public LinkCommandExecutor(Context ctx, Entity linkType, boolean outward, Entity issue) {
    this.ctx = ctx;
    this.linkType = linkType;
    this.outward = outward;
    this.issue = issue;
  }

  public void execute(Entity it) {
    IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue");
    // A missing directed flag counts as undirected, so outward has no effect for such types.
    Boolean directed = (Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null);
    if (directed == null || !(directed)) {
      impl.linkWithSourceOrTarget(issue, linkType, it);
    } else if (outward) {
      impl.linkWithTarget(issue, linkType, it);
    } else {
      impl.linkWithSource(issue, linkType, it);
    }
  }

  private String getLinkName() {
    return ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getLinkName(outward, linkType);
  }

  public String getPresentation() {
    // Each part is HTML-escaped before the bold markup is added around the link name and around
    // the other issue's id.
    return BaseHtmlStringUtil.html(ctx.getSelectedIssuesDescription(false)) + " <b>" + BaseHtmlStringUtil.html(getLinkName()) + "</b> <b>" + BaseHtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) + "</b>";
  }

  public String getDebugDescription() {
    return getLinkName();
  }
}
