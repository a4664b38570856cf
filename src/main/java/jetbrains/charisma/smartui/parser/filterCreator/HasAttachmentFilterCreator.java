/*
 * Defines the keyword "with attachment", which selects issues that have at least one attachment.
 * installKeyWords puts it into the CUSTOM tree. filter answers with a query of all such issues,
 * and matchesIssue tests a single issue. Both answer only for PredefinedField.CUSTOM and return
 * null for every other field.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The alone value "with attachment": issues that have at least one attachment.
 */
public class HasAttachmentFilterCreator extends BaseIssueFilterCreator<Entity> implements PredefinedFieldValue {
  public static final String WITH_ATTACHMENT = "with attachment";

  protected HasAttachmentFilterCreator(String name) {
    super(null, name, "Issues with attachments", 0);
  }

  @Override
  public BaseField getAloneFilterGroup() {
    return PredefinedField.CUSTOM;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    return PredefinedField.CUSTOM.equals(field);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField field, Context context, Entity me) {
    return (PredefinedField.CUSTOM.equals(field) ? IssueImpl.getIssuesWithAttachments() : null);
  }

  @Override
  public Boolean matchesIssue(Entity issue, PredefinedField field, Context context, Entity me) {
    // Tests the issue through its own attachments link instead of searching the full set that
    // filter returns.
    return (PredefinedField.CUSTOM.equals(field) ? !(QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "attachments"))) : null);
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    // The key goes into the CUSTOM tree in lower case. Plural is on, so the plural forms of the
    // last word, "attachment", are stored as keys too.
    installer.add("CUSTOM", WITH_ATTACHMENT, new HasAttachmentFilterCreator(WITH_ATTACHMENT), true);
  }
}
