/*
 * Renders one field change as HTML: a "change-title" div with the escaped field name, then a
 * "change-block" div holding the previous value in an "old" div and the next value written
 * directly after it. The change comes from the "change" template parameter, cast to
 * IssueFieldChange and read again for each use. A null previous or next value writes nothing for
 * that side. A value that is the "LOST_CHANGE" string instance is replaced by a muted "<lost
 * change>" span with a tooltip.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UnitChangeDescriptor_HtmlTemplateComponent extends TemplateComponent {

  public UnitChangeDescriptor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UnitChangeDescriptor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UnitChangeDescriptor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UnitChangeDescriptor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller the template name is fixed as "UnitChangeDescriptor".
   */
  public UnitChangeDescriptor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UnitChangeDescriptor", templateParameters);
  }

  public UnitChangeDescriptor_HtmlTemplateComponent() {
    super(null, null, "UnitChangeDescriptor");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"change-title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The field name is escaped, so a name containing < is written as &lt;.
    builderContext.append(HtmlStringUtil.html(((IssueFieldChange) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getFieldName()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"change-block\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The null test comes first, so a change with no previous value produces no "old" div at all,
    // not even an empty one.
    if (((IssueFieldChange) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getPreviousValue() != null) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"old\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The == test compares references, so only that identical string instance selects the
      // placeholder; any other string, even one with the same characters, is escaped and printed
      // as it is.
      if (((IssueFieldChange) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getPreviousValue() == "LOST_CHANGE") {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("This change was lost after convertation"));
        builderContext.append("\"");
        builderContext.append(" class=\"light\"");
        // The placeholder text is already written as entities in the literal, so it is appended
        // without escaping and shows as <lost change>.
        builderContext.append(">&lt;lost change&gt;</span>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueFieldChange) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getPreviousValue()));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Unlike the previous value, the next value gets no wrapping div; it is written straight
    // inside "change-block", after the "old" div when one exists.
    if (((IssueFieldChange) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getNextValue() != null) {
      if (((IssueFieldChange) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getNextValue() == "LOST_CHANGE") {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("This change was lost after convertation"));
        builderContext.append("\"");
        builderContext.append(" class=\"light\"");
        builderContext.append(">&lt;lost change&gt;</span>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueFieldChange) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getNextValue()));
        builderContext.appendNewLine();
      }
    }
    // Balances the increaseIndent made when "change-block" opened, so the closing tag lines up
    // with its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
