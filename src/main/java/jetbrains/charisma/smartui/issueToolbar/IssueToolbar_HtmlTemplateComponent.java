/*
 * Renders the issue toolbar as a div with class "floatToolbar" and always nests one
 * IssueToolbarContent child inside it, named "itc". The child receives this component's
 * "addFileAction" parameter, which IssueToolbarContent forwards in turn to its own commands child.
 * renderTemplate writes the markup and renders the child inline. doBuildComponentTree makes the
 * same child lookup without output, so that the component tree matches the rendered HTML. Both
 * methods reuse a child from an earlier build if the builder context has one, and otherwise create
 * it.
 */
package jetbrains.charisma.smartui.issueToolbar;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueToolbar_HtmlTemplateComponent extends TemplateComponent {
  public IssueToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueToolbar", templateParameters);
  }

  public IssueToolbar_HtmlTemplateComponent() {
    super(null, null, "IssueToolbar");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is derived from the "id" parameter name and the full labeled input name of
    // "issToolbar". checkId receives the same inputs when the id attribute is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issToolbar"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles this component, rendering stops and the child is not built.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"floatToolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A new map each time means the child's parameters are exactly "addFileAction" and nothing
    // else from this component. The cast fails if the stored value has another type.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "itc";
      // Reuse depends on the name "itc", which must stay the same here, in setRefName and in
      // doBuildComponentTree.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueToolbarContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is standalone: it has no parent and is not registered
      // as a child.
      childTemplateComponent = new IssueToolbarContent_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("itc");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration happens only when a current component exists, under the child's template
      // name.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child, so its markup appears between the opening and closing div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Unlike IssueToolbarContent, there is no condition here, so the "itc" child is always part of
   * the tree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "itc";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueToolbarContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registers the reused or newly created child under its template name before its own subtree
      // is built.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The fallback uses the parameter-map constructor, and the result is not attached to any
      // component.
      childTemplateComponent = new IssueToolbarContent_HtmlTemplateComponent(childTemplateParameters);
    }
    // Continues the tree build into the child, which in turn decides whether to add its commands
    // part.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
