/*
 * Renders a small badge with the icon of the user group most related to a given user and issue, or
 * nothing when there is no such group. onEnter looks the group up from the user and issue template
 * parameters and stores it in targetGroup. renderTemplate then reads that field to emit a span
 * around an img whose source, size and tooltip come from the group entity.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserGroup_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * Set in onEnter and read in renderTemplate. A null value means no group was found, and no
   * markup is written.
   */
  private Entity targetGroup;

  public UserGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserGroup", templateParameters);
  }

  public UserGroup_HtmlTemplateComponent() {
    super(null, null, "UserGroup");
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // The issue and the user parameters are both passed to getMostRelatedGroup. The user parameter
    // is also the entity wrapped as a UserImpl, so the lookup is made on that user itself.
    targetGroup = ((UserImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)getTemplateParameters().get("user"), "User")).getMostRelatedGroup((Entity)getTemplateParameters().get("issue"), (Entity)getTemplateParameters().get("user"));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // A non-null group produces one span holding one img. A null group leaves the output
    // unchanged.
    if (!EntityOperations.equals(targetGroup, null)) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"userGroup\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The src is the URL of the group's to-one icon file, passed through HtmlStringUtil.html
      // before it goes into the attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.<Entity>getToOne(targetGroup, "icon"), null, null, true)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      // Width and height come from the fixed UserGroupImpl icon size constants, not from the
      // image's own dimensions.
      builderContext.append(HtmlStringUtil.html(UserGroupImpl.ICON_MAX_WIDTH));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(UserGroupImpl.ICON_MAX_HEIGHT));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // When the name property is unset, the title falls back to "Member of 'All Users' group".
      // The whole title string goes through HtmlStringUtil.html.
      builderContext.append(HtmlStringUtil.html("Member of '" + (String)PrimitiveAssociationSemantics.get(targetGroup, "name", String.class, "All Users") + "' group"));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      // The alt attribute is always written empty.
      builderContext.append(HtmlStringUtil.html(""));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
