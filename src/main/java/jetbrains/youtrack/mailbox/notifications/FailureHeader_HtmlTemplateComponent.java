/*
 * Builds the start of a failure notice: a nested Hello component that greets the user, followed by
 * a fixed paragraph introducing the problem. The value of this component's "userFullName"
 * parameter is passed to the child as "fullName", which is the key Hello reads. renderTemplate and
 * doBuildComponentTree both resolve the child in the same way. If the builder context still holds
 * an old child named "Hello", that child is kept and given the new parameters; otherwise a new one
 * is created. Where there is a current component, the child is registered on it.
 * doBuildComponentTree only builds the component tree, while renderTemplate also writes HTML.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class FailureHeader_HtmlTemplateComponent extends TemplateComponent {
  public FailureHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FailureHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FailureHeader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FailureHeader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FailureHeader_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "FailureHeader", templateParameters);
  }

  public FailureHeader_HtmlTemplateComponent() {
    super(null, null, "FailureHeader");
  }

  @Override
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // A new parameter map is built on every call, so the child is always given the current full
    // name, even when it is a reused instance.
    Map<String,Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("fullName", ((String)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("userFullName"))));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Hello";
      // Reusing the earlier child keeps the component tree stable across renders; only its
      // parameters are replaced.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Hello_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the default constructor names the child "Hello". Its parameters
      // are then set directly, because that constructor takes none.
      childTemplateComponent = new Hello_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("Hello");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is attached under its template name, which is "Hello" in every branch above.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child is built and rendered before the paragraph is appended, so the greeting comes
    // first in the output.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">A following problem occured while pocessing email from mailbox:</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    Map<String,Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("fullName", ((String)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("userFullName"))));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Hello";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Hello_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration happens only when a current component exists; the standalone child below is
      // not attached to any parent.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // This standalone child receives its parameters through the constructor instead of
      // setTemplateParameters.
      childTemplateComponent = new Hello_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so that the child's own subtree is built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
