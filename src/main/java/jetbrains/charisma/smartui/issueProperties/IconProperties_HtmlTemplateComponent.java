/*
 * Renders the vote widget for an issue inside a one-row, one-cell table, and renders nothing at
 * all when the issue is a draft. renderTemplate writes the table markup and builds the child vote
 * component inside the cell. doBuildComponentTree builds only the component tree and uses the same
 * draft test and the same child name "v", so the tree and the markup stay in step. The child gets
 * "issue" and "voteChanged" copied from this component's own template parameters. When the
 * previous build left a child named "v", that child is reused with fresh parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Every constructor forwards to TemplateComponent; the two that take no template name use
 * "IconProperties".
 */
public class IconProperties_HtmlTemplateComponent extends TemplateComponent {public IconProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters

    );
  }
  public IconProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IconProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters

    );
  }
  public IconProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters

    );
  }
  public IconProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IconProperties", templateParameters

    );
  }
  public IconProperties_HtmlTemplateComponent() {
    super(null, null, "IconProperties");
  }
  @Override
  protected void createExecutor() {
    // Uses the same executor type as Votes2_HtmlTemplateComponent, so parent and child are set up
    // alike.
    executor = new InheritTransactionExecutor();
  }
  /**
   * Parameters are read through builderContext.getCurrentTemplateComponent(), not through this, so
   * they come from whichever component the builder is working on. For a draft issue the if fails
   * and nothing is appended to the output.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      // <table cellpadding="0" cellspacing="0">
      builderContext.appendIndent();
      builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // <tr>
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // <td class="poll">
      builderContext.appendIndent();
      // The cell is opened without a newline, so the child's markup starts on the same line as the
      // td tag.
      builderContext.append("<td class=\"poll\">");
      // templateComponentExpression for "v"
      Map<String, Object> childTemplateParameters = new StringHashMap();
      ((StringHashMap)childTemplateParameters).put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      ((StringHashMap)childTemplateParameters).put("voteChanged", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));

      // The child map is rebuilt on every render, so a reused child always sees the current
      // "issue" and "voteChanged" values. A new Votes2 component is made only when the builder has
      // no old child named "v".
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "v";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component there is no parent to attach to, so a stand-alone Votes2 is
        // made with its default name and given the parameters afterwards.
        childTemplateComponent = new Votes2_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "v" is set on both branches, whether the child was made here or reused.
      childTemplateComponent.setRefName("v");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name, which is "v" whenever it was made or
        // found under a parent.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child appends its own markup into the same builderContext, so its output lands inside
      // the open td.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      // </td>
      builderContext.append("</td>");
      builderContext.appendNewLine();
      // This matches the increase after tr, and the one after </tr> matches the increase after
      // table, so the indent level ends where it started.
      builderContext.decreaseIndent();
      // </tr>
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      // </table>
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();

    }
  }
  /**
   * This mirrors renderTemplate without writing markup, and its condition and child name must stay
   * the same as there. Unlike renderTemplate, it sets no ref name. Its stand-alone branch passes
   * the parameters straight to the constructor.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      // templateComponentExpression for "v"
      Map<String, Object> childTemplateParameters = new StringHashMap();
      ((StringHashMap)childTemplateParameters).put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      ((StringHashMap)childTemplateParameters).put("voteChanged", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "v";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is attached to the parent only when a parent exists; a stand-alone child is
        // built without being registered.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Votes2_HtmlTemplateComponent(childTemplateParameters);
      }
      // This recurses into the child so that its own subcomponents are built too.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

  }
}
