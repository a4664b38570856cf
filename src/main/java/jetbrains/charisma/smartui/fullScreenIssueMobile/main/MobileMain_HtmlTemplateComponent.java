/*
 * Renders the mobile issue page as a themed page block that holds a content container and a
 * footer. The container holds child "c" (MobileIssueContent), given this component's "issue" and
 * "project" parameters. The footer child MobileIssueFooter gets only "issue". renderTemplate
 * writes the markup and builds each child inline. doBuildComponentTree sets up the same two
 * children without writing markup, so the component tree matches the rendered page. In both
 * methods a child left from an earlier build is looked up by name and reused with fresh
 * parameters, and a new child is created only when no earlier one exists.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileMain_HtmlTemplateComponent extends TemplateComponent {

  public MobileMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileMain_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileMain_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a name use the template name "MobileMain".
   */
  public MobileMain_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileMain", templateParameters);
  }

  public MobileMain_HtmlTemplateComponent() {
    super(null, null, "MobileMain");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter is read with the full labeled name of "main" as its second argument. It
    // is then recorded as the refresh element id before the hidden-render check, so a hidden
    // render still has an id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the markup below is written
    // and no children are built.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(" class=\"m-page-main\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    // data-url="#" and data-role="page" mark the outer block as a single page, and its theme comes
    // from MobileUtil.getTheme().
    builderContext.append(" data-url=\"#\"");
    builderContext.append(" data-role=\"page\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"m-container\"");
    builderContext.append(" data-role=\"content\"");
    builderContext.append(" role=\"main\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The "issue" and "project" values are copied from this component's own template parameters
    // into a new map. A missing key is put as null.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "c";
      // Reusing the child named "c" from an earlier build keeps that object and only replaces its
      // parameters. Only when none exists is a new one created with this component as parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is built standalone with no parent and with the
      // default MobileIssueContent constructor.
      childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueContent_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set to "c" on both paths, so the child keeps the same ref whether it was
    // reused or created.
    childTemplateComponent.setRefName("c");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes into the same builder, at the current indentation, inside the container
    // block.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The footer child receives only "issue", which it needs to build the desktop link.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "MobileIssueFooter";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      // The standalone footer uses its own default name "MobileIssueFooter", which matches the
      // name used on the other path.
      childTemplateComponent1 = new jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("MobileIssueFooter");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The footer is written after the content container closes but inside the page block, and then
    // the page block is closed.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child setup of renderTemplate without writing markup. Here
   * addChildTemplateComponent is called only inside the current-component branch, and the
   * standalone branch uses the map constructor instead of setting parameters afterwards.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "c";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueContent_HtmlTemplateComponent(childTemplateParameters);
    }
    // buildComponentTree recurses into the child so its own subtree is set up before the footer
    // child is handled.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "MobileIssueFooter";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      // With no current component the footer is created from the parameter map alone and is not
      // attached to any parent.
      childTemplateComponent1 = new jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }
}
