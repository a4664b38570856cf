package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

/**
 * "tag <new name>": tags the issue with a tag of the current user, made when it does not exist.
 */
public class AddNewTagCommandExecutor extends BaseCommandExecutor {
  private final String tagName;

  public AddNewTagCommandExecutor(String tagName) {
    this.tagName = (tagName == null ? "" : tagName.trim());
  }

  public void execute(Entity issue) {
    if (tagName.length() > 0) {
      IssueTagImpl.addTag(issue, CurrentUserResidence.getResident(), tagName);
    }
  }

  public String getPresentation() {
    return "Add new tag <b>" + BaseHtmlStringUtil.html(tagName) + "</b>";
  }

  public String getDebugDescription() {
    return "new tag " + tagName;
  }
}
