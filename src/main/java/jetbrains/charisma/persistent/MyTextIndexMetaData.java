/*
 * Declares which text a full-text index takes from issues and users. The constructor builds one
 * metadata object per entity type, adds a named extractor for each indexed field, and registers
 * the object under the type name. Each extractor reads its field from the entity only when called.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaDataImpl;
import jetbrains.exodus.textindex.TextIndexMetaDataImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MyTextIndexMetaData extends TextIndexMetaDataImpl {
  public MyTextIndexMetaData() {
    super();
    String entityType;
    TextIndexEntityMetaDataImpl entityMetaData;

    // entityType and entityMetaData are reused for the second type, so each metadata object must
    // be registered with addEntityMetaData before the variables are reassigned.
    entityType = "Issue";
    entityMetaData = new TextIndexEntityMetaDataImpl(entityType);
    entityMetaData.addTextExtractor("summary", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null);
      }
    });
    entityMetaData.addTextExtractor("description", new FieldTextExtractor() {
      public String getText(Entity entity) {
        // The description is read as a blob converted to a string, not as a plain string property.
        return PrimitiveAssociationSemantics.getBlobAsString(entity, "description");
      }
    });
    entityMetaData.addTextExtractor("attachments", new FieldTextExtractor() {
      public String getText(Entity entity) {
        // Attachments and comments are fetched through the registered IssueImpl and merged into a
        // single text each by TextUtils.
        return TextUtils.aggregateFiles(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getAttachments(entity));
      }
    });
    entityMetaData.addTextExtractor("comments", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return TextUtils.aggregateComments(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getComments(entity));
      }
    });

    addEntityMetaData(entityType, entityMetaData);

    entityType = "User";
    entityMetaData = new TextIndexEntityMetaDataImpl(entityType);
    entityMetaData.addTextExtractor("login", new FieldTextExtractor() {
      public String getText(Entity entity) {
        // A missing login yields the text <no user>, while the other user extractors return null
        // for a missing value.
        return (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>");
      }
    });
    entityMetaData.addTextExtractor("fullname", new FieldTextExtractor() {
      public String getText(Entity entity) {
        // The extractor names do not always match the properties: fullname reads fullName and
        // jabber reads jabberAccountName.
        return (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null);
      }
    });
    entityMetaData.addTextExtractor("email", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null);
      }
    });
    entityMetaData.addTextExtractor("jabber", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "jabberAccountName", String.class, null);
      }
    });

    addEntityMetaData(entityType, entityMetaData);

  }

  /**
   * Returned as a fixed string, independent of the extractors registered above.
   */
  public String getVersionLabel() {
    return "youtrack text index version 41";
  }
}
