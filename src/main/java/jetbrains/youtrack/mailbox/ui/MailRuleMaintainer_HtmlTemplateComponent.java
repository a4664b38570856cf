/*
 * Renders an HTML block that names the maintainer of a mail rule and says this user gets
 * notifications when the rule can't apply a command or resolve a reporter. renderTemplate writes a
 * div and embeds a UserInfo child component inside it. The child is given the entity on the
 * "maintainer" link of the "rule" template parameter. doBuildComponentTree builds the same child
 * with the same parameters but writes no markup. In both methods, a child left from an earlier
 * pass is looked up by name and given fresh parameters rather than being recreated.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailRuleMaintainer_HtmlTemplateComponent extends TemplateComponent {

  public MailRuleMaintainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailRuleMaintainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailRuleMaintainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailRuleMaintainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller or parent, the template name is fixed to "MailRuleMaintainer".
   */
  public MailRuleMaintainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailRuleMaintainer", templateParameters);
  }

  public MailRuleMaintainer_HtmlTemplateComponent() {
    super(null, null, "MailRuleMaintainer");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter is read with the full labeled input name of "info" as the second
    // argument. It is then registered as the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("info"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before writing any markup.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("info"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped because it is placed inside a quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("info"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      {
        // "issue" is put explicitly as null, so UserInfo gets no issue. The cast requires the
        // "rule" parameter to hold an Entity.
        childTemplateParameters.put("issue", null);
        childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rule"), "maintainer"));
      }
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        // Reusing the old child by its name keeps the same component instance across renders, and
        // only its parameters change.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built without a parent and gets its parameters
        // after construction.
        childTemplateComponent = new UserInfo_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("UserInfo");
      {
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if(currentTemplateComponent_1 != null) {
          // The child is registered under its template name with the current component before it
          // is built, and only when a current component exists.
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // The text follows the rendered user info directly. The apostrophe is written as an entity
    // because this string is emitted as raw HTML.
    builderContext.append(" is a maintainer of this rule. This user will receive notifications,<br/>if the rule can&#39;t apply a command or resolve a reporter.");
    builderContext.appendNewLine();
    // This undoes the increaseIndent made after the opening div, so the closing tag lines up with
    // it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child setup in renderTemplate without producing output, so the component tree
   * matches what rendering builds.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
      {
        childTemplateParameters_1.put("issue", null);
        childTemplateParameters_1.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rule"), "maintainer"));
      }
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if(currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent_1 = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters_1);
        }
        // The child is added to the current component whether it was reused or newly created.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        // Here the parameters go through the constructor instead of being set after a no-argument
        // constructor as in renderTemplate.
        childTemplateComponent_1 = new UserInfo_HtmlTemplateComponent(childTemplateParameters_1);
      }
      // Recurses into UserInfo so its own children join the tree.
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
    }
  }
}
