/*
 * Renders a grey div that wraps three child components in a fixed order: reporter, star, then id
 * and summary. Each child gets its own new map carrying the same "issue" entity, read from the
 * builder context's current component. renderTemplate writes the opening div and then handles each
 * child in turn. It reuses a child left from an earlier build under the same name, or creates one,
 * registers it on the current component, and builds it into the same context before writing the
 * closing div. doBuildComponentTree runs the same reuse-or-create steps for the same three names
 * but builds only the component tree, with no markup.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class IssueStarIdSummary_HtmlTemplateComponent extends TemplateComponent {
  public IssueStarIdSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueStarIdSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueStarIdSummary_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueStarIdSummary_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor with no action controller and no parent. The template name is fixed to
   * "IssueStarIdSummary", the same name the no-argument constructor uses.
   */
  public IssueStarIdSummary_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueStarIdSummary", templateParameters);
  }

  public IssueStarIdSummary_HtmlTemplateComponent() {
    super(null, null, "IssueStarIdSummary");
  }

  /**
   * The indent calls are paired. increaseIndent comes after the opening tag and decreaseIndent
   * comes before the closing tag, so every child's markup sits one level deeper. If one side of
   * the pair is dropped, the indentation of everything written after this component shifts.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" style=\"background-color: #efefef;padding: 5px;font-family: arial, Helvetica, sans-serif\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A new map is made for each child, so no two of the three children share a parameter map when
    // a reused child has its parameters replaced.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueReporter";
      // Looks up a child of this name kept from an earlier build. If one is found, it is kept and
      // only its parameters are replaced. A new component is created only when the lookup returns
      // null.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueReporter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is created detached by the no-argument constructor
      // and its parameters are set afterwards. The registration step below is skipped because
      // there is no component to register it on.
      childTemplateComponent = new IssueReporter_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set on both paths, for a reused child as well as a new one.
    childTemplateComponent.setRefName("IssueReporter");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // For a newly created child, the key is the name passed to its constructor, "IssueReporter".
      // For a reused child, it is whatever template name that child already carries.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Builds the child into the same builderContext, so its output lands inside the div at the
    // current indent, before the star child's output.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The same reuse-or-create pattern follows for the "IssueStar" child. It gets its own
    // parameter map holding the same issue entity.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "IssueStar";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new IssueStar_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new IssueStar_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("IssueStar");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The same pattern again for the "IssueIdSummary" child, which is the last child written
    // before the closing div.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "IssueIdSummary";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new IssueIdSummary_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new IssueIdSummary_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("IssueIdSummary");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children, under the same names and in the same order as renderTemplate,
   * without writing any markup. This keeps the names of registered children in step with the names
   * renderTemplate looks up. Unlike renderTemplate, the path with no current component passes the
   * parameters through the map constructor, and no ref name is set.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueReporter";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueReporter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here registration happens inside the non-null branch and uses the component already
      // fetched. renderTemplate instead fetches the current component again before registering.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssueReporter_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child, so its own children are built before the next sibling is handled.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "IssueStar";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new IssueStar_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new IssueStar_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "IssueIdSummary";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new IssueIdSummary_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new IssueIdSummary_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }
}
