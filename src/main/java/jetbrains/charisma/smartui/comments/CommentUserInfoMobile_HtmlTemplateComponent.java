/*
 * Renders the author cell of a comment for the mobile layout. It writes one table cell with class
 * comment-author, holding a UserGroup child, a UserInfo child and the comment's creation time
 * printed twice, in the humanDateTime and optimal formats, both in the current user's time zone. A
 * before-render handler reads the comment's author into a field, and both renderTemplate and
 * doBuildComponentTree pass that field to the children as their user parameter, so the handler
 * must have run before either method. renderTemplate writes markup and builds the children inline,
 * while doBuildComponentTree creates or reuses the same two children without writing any text.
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

import webr.framework.textBuilder.TBuilderContext;

public class CommentUserInfoMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Author of the comment template parameter, cached by the before-render handler; it stays null
   * until that handler runs and is then given to both children as their user parameter.
   */
  private Entity author;

  /**
   * The constructors differ only in which of controller, parent, name and parameters they pass on;
   * the ones taking no name use CommentUserInfoMobile as the template name.
   */
  public CommentUserInfoMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentUserInfoMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentUserInfoMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentUserInfoMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentUserInfoMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentUserInfoMobile", templateParameters);
  }

  public CommentUserInfoMobile_HtmlTemplateComponent() {
    super(null, null, "CommentUserInfoMobile");
  }

  /**
   * Only installs the handler, so the author lookup happens each time the framework invokes it,
   * not when this method runs.
   */
  protected void initEventHandlers() {

    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __context__) {
        // Reads the comment from this component's own parameters rather than through the builder
        // context, and follows its author to-one link.
        author = AssociationSemantics.getToOne((Entity) CommentUserInfoMobile_HtmlTemplateComponent.this.getTemplateParameters().get("comment"), "author");
      }
    };
  }

  /**
   * Each instance gets its own InheritTransactionExecutor, created by this override.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the cell markup through builderContext and builds the UserGroup and UserInfo children
   * in the middle, so their output lands between the opening td and the date spans.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {


    {
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"comment-author\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // Indent is raised for the cell contents and lowered again before the closing td, so the two
      // calls must stay paired.
      builderContext.increaseIndent();
      // A fresh parameter map is built on each render; the UserGroup child gets the cached author
      // and the comment's threadIssue link.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", author);
      childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "threadIssue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child left from the previous build under the name UserGroup is
      // reused and only its parameters are replaced; otherwise a new child is created with the
      // current component as its parent. Without a current component, a detached child is made
      // with the default constructor and then given the parameters.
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
      // The reference name is set on every path, including for a reused child.
      childTemplateComponent.setRefName("UserGroup");
      // The current component is read again before the child is registered; registration is
      // skipped when there is none, so a detached child still renders but has no parent entry.
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child's output is written into the same builderContext at the present indent.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      Map<String, Object> childTemplateParameters0 = new StringHashMap<Object>();
      // Unlike the UserGroup child, UserInfo receives the comment's issue link rather than
      // threadIssue.
      childTemplateParameters0.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
      childTemplateParameters0.put("user", author);
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent0;
      // The same reuse-or-create rule as above applies, keyed by the name UserInfo.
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
      TemplateComponent.buildTemplateComponent(childTemplateComponent0, builderContext);
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(">");
      // The created property is cast to Long, converted into the time zone of the user returned by
      // CurrentUserResidence, and printed with the humanDateTime formatter.
      builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      // The same timestamp is printed again in the optimal format, wrapped in parentheses inside a
      // lightText span; the time zone lookup is repeated rather than shared with the span above.
      builderContext.append("(");
      builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null));
      builderContext.append(")");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      // Ends with an indented empty line after the closing td.
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the child component tree without producing markup, using the same parameters as
   * renderTemplate so that both passes produce the same children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", author);
      childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "threadIssue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // Here the child is registered with the parent inside the non-null branch, and a reused
      // child only receives the new parameters.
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
        // Without a current component the child is built with the parameter-map constructor and is
        // not registered with any parent.
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(childTemplateParameters);
      }
      // This pass uses buildComponentTree, whereas renderTemplate hands the same child to
      // buildTemplateComponent.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    {
      Map<String, Object> childTemplateParameters0 = new StringHashMap<Object>();
      // UserInfo again gets the comment's issue link together with the cached author.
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
