/*
 * Renders the issue toolbar's content as one div. A CommandsToolbarPart child, under the name "c",
 * is nested inside only when the current user has access to commands. The "addFileAction" template
 * parameter is forwarded to that child. renderTemplate writes the markup and renders the child
 * inline, while doBuildComponentTree makes the same access check and child lookup without writing
 * any HTML. Both methods reuse a child left from an earlier build when the builder context returns
 * one, replacing its parameters, and otherwise create a new child. Keeping the condition and the
 * child name identical in both methods keeps the component tree and the markup in step.
 */
package jetbrains.charisma.smartui.issueToolbar;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueToolbarContent_HtmlTemplateComponent extends TemplateComponent {
  public IssueToolbarContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueToolbarContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueToolbarContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueToolbarContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueToolbarContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueToolbarContent", templateParameters);
  }

  public IssueToolbarContent_HtmlTemplateComponent() {
    super(null, null, "IssueToolbarContent");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter name and the full labeled input name of "itcc".
    // The same inputs are passed to checkId for the id attribute.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itcc"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component, neither the div nor the child is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("itcc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itcc"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // For users without command access, the div is written empty and no child is created or
    // registered.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      // A fresh map is built on every render, so the child's only parameter is "addFileAction".
      // The cast below fails if that parameter holds a value of any other type.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        // A child from the previous build is reused if one exists, and it only gets its parameter
        // map replaced.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created standalone, and it is neither
        // registered nor given a parent.
        childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The child is named "c" here. The same name is used for the lookup above and in
      // doBuildComponentTree.
      childTemplateComponent.setRefName("c");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup inside this div, between the increased and decreased indent.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This must match the render-time access check, or the tree would hold a child that is never
    // rendered, or miss one that is.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registers the child under its template name whether it was reused or created new.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is built from its parameter map only and is never
        // registered.
        childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so that the child builds its own subtree.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
