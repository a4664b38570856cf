/*
 * Renders a comment's author as two table cells. The first cell, commentAvatar, wraps a UserGroup
 * child and a 50 by 50 avatar image in an avatar-wrapper div. The second cell holds a
 * comment-author div containing a UserInfo child and the creation time, printed in the
 * humanDateTime and optimal formats in the current user's time zone. A before-render handler
 * caches the comment's author in a field. Both renderTemplate and doBuildComponentTree read that
 * field as the children's user and as the source of the avatar URL and alt text, so the handler
 * must run before either method. doBuildComponentTree creates or reuses the same two children
 * without writing markup.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.UserGroup_HtmlTemplateComponent;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentUserInfo_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Author of the comment parameter, set only by the before-render handler; the image tag
   * dereferences it through the User class, so it must be resolved before rendering.
   */
  private Entity author;

  /**
   * The constructors differ only in which of controller, parent, name and parameters they forward;
   * the ones without a name default to CommentUserInfo.
   */
  public CommentUserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentUserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentUserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentUserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentUserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentUserInfo", templateParameters);
  }

  public CommentUserInfo_HtmlTemplateComponent() {
    super(null, null, "CommentUserInfo");
  }

  /**
   * Only installs the handler; the author is looked up each time the framework invokes it.
   */
  protected void initEventHandlers() {

    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __context__) {
        // The comment comes from this component's own parameters, and its author to-one link is
        // read from it.
        author = AssociationSemantics.getToOne((Entity) CommentUserInfo_HtmlTemplateComponent.this.getTemplateParameters().get("comment"), "author");
      }
    };
  }

  /**
   * Each instance gets its own InheritTransactionExecutor through this override.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Emits both cells in order. The children are built inline, so UserGroup output precedes the
   * avatar image in the first cell, and UserInfo output precedes the dates in the second cell.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {


    {
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"commentAvatar\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // The first of two indent increases for the td and the nested div; they are undone by the
      // two decreases before the closing div and td.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"avatar-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // UserGroup receives the cached author and the comment's threadIssue link, in a map rebuilt
      // on every render.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", author);
      childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "threadIssue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child left from the previous build named UserGroup is reused
      // with the new parameters, or else a new child is created under the current component.
      // Without one, a detached child is created with the default constructor and then given the
      // parameters.
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserGroup";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UserGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new UserGroup_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The reference name is set on every path, whether the child is new or reused.
      childTemplateComponent.setRefName("UserGroup");
      // The child is registered only when a current component exists, and it is built into the
      // same builderContext.
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" src=");
      builderContext.append("\"");
      // The avatar URL is obtained through the User class for the cached author and HTML-escaped
      // before it is placed in the quoted src attribute.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(author, "User")).getAvatarUrl(author)));
      builderContext.append("\"");
      builderContext.append(" width=");
      builderContext.append("\"");
      // Width and height are fixed literals, so the image is always emitted at 50 by 50 regardless
      // of the source size.
      builderContext.append("50");
      builderContext.append("\"");
      builderContext.append(" height=");
      builderContext.append("\"");
      builderContext.append("50");
      builderContext.append("\"");
      builderContext.append(" class=");
      builderContext.append("\"");
      builderContext.append("avatar");
      builderContext.append("\"");
      builderContext.append(" alt=");
      builderContext.append("\"");
      // The alt text is the author's visible name, escaped the same way as the URL.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(author, "User")).getVisibleName(author)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      // Unwinds the avatar-wrapper div and then the first td, in reverse order of opening.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The second cell has no class; only its inner div carries comment-author.
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"comment-author\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // UserInfo gets the comment's issue link rather than threadIssue, together with the cached
      // author.
      Map<String, Object> childTemplateParameters0 = new StringHashMap<Object>();
      childTemplateParameters0.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
      childTemplateParameters0.put("user", author);
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent0;
      // Uses the same reuse-or-create rule as UserGroup, keyed by the name UserInfo.
      if (currentTemplateComponent != null) {
        String childTemplateName0 = "UserInfo";
        childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateName0);
        if (childTemplateComponent0 == null) {
          childTemplateComponent0 = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName0, childTemplateParameters0);
        } else {
          childTemplateComponent0.setTemplateParameters(childTemplateParameters0);
        }
      } else {
        childTemplateComponent0 = new UserInfo_HtmlTemplateComponent();
        childTemplateComponent0.setTemplateParameters(childTemplateParameters0);
      }
      childTemplateComponent0.setRefName("UserInfo");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent0.getTemplateName(), childTemplateComponent0);
      }
      // The UserInfo output is placed inside the comment-author div, before both date lines.
      TemplateComponent.buildTemplateComponent(childTemplateComponent0, builderContext);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">");
      // The created property is cast to Long, converted into the time zone of the user from
      // CurrentUserResidence, and printed with humanDateTime in a plain div.
      builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"comment-date\"");
      builderContext.append(">");
      // The same timestamp is printed in the optimal format inside a comment-date div, with the
      // time zone lookup repeated.
      builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The two decreases here balance the increases for the second td and its div.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      // Ends with an indented empty line after the second cell.
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the children without markup, using the same parameters as renderTemplate so the tree
   * matches what was rendered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", author);
      childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "threadIssue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // A reused child only gets the new parameters; in both cases it is registered under the
      // current component.
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserGroup";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created from its parameter map alone and is not
        // attached to a parent.
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(childTemplateParameters);
      }
      // Tree building uses buildComponentTree here, where rendering uses buildTemplateComponent.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    {
      Map<String, Object> childTemplateParameters0 = new StringHashMap<Object>();
      // UserInfo again takes the comment's issue link and the cached author.
      childTemplateParameters0.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
      childTemplateParameters0.put("user", author);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters0);
        } else {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters0);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters0);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
