/*
 * Renders an inline span holding a UserInfo child named "info" that shows the maintainer of the
 * entity passed in the "bc" template parameter. Both renderTemplate and doBuildComponentTree build
 * the same parameters for the child, issue set to null and user set to bc's "maintainer" link.
 * They reuse the child from the previous render when one exists. The span's id comes from an
 * explicit "id" parameter or the labeled name "tcUserMaintainer", and it is registered as the
 * refresh target.
 */
package jetbrains.charisma.teamcity.ui;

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

public class TeamcityUserMaintainer_HtmlTemplateComponent extends TemplateComponent {
  public TeamcityUserMaintainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityUserMaintainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityUserMaintainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityUserMaintainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller, the template name defaults to "TeamcityUserMaintainer".
   */
  public TeamcityUserMaintainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityUserMaintainer", templateParameters);
  }

  public TeamcityUserMaintainer_HtmlTemplateComponent() {
    super(null, null, "TeamcityUserMaintainer");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the full labeled input name of "tcUserMaintainer"
    // is used, and setRefreshElementId makes it the element replaced on refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tcUserMaintainer"));
    setRefreshElementId(id);
    // When the hidden rendering applies, the span and the child are not emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tcUserMaintainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tcUserMaintainer"))));
    builderContext.append("\"");
    builderContext.append(">");
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The child gets an explicit null issue, so it shows the user without an issue context.
    childTemplateParameters.put("issue", null);
    // The displayed user is read from the "maintainer" to-one link of the entity stored under "bc"
    // in this component's own template parameters.
    childTemplateParameters.put("user", AssociationSemantics.getToOne(( Entity ) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc"), "maintainer"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "info";
      // An existing "info" child from the previous render is kept and only given the new
      // parameters, so the maintainer shown follows the current bc.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, a detached UserInfo is created under its default name and is
      // never registered as a child.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // Names the child "info" so it can be addressed by this reference name.
    childTemplateComponent.setRefName("info");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is written directly inside the span, and the closing tag follows it
    // without an indent.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the "info" child with the same parameters as renderTemplate but writes no markup, so
   * the child exists in the component tree without a render.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", null);
    childTemplateParameters.put("user", AssociationSemantics.getToOne(( Entity ) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc"), "maintainer"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "info";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the child is created with the parameter map but not attached to
      // any parent.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
