/*
 * Renders a small marker span for an issue whose visibility is limited to a group, and renders
 * nothing when the issue has no permitted group. The group name goes into the span's title, and
 * the span's body is only a non-breaking space.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePermittedGroupIcon_HtmlTemplateComponent extends TemplateComponent {

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuePermittedGroupIcon", templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent() {
    super(null, null, "IssuePermittedGroupIcon");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The permittedGroup association is read here and again for the title; the span is written
    // only when EntityOperations.equals finds that it is not null.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), null))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      // The title is "Visible to: " plus the group's name, or "All Users" as the name fallback;
      // for a group named Developers it reads Visible to: Developers. The whole string is escaped
      // because it sits inside a quoted attribute.
      builderContext.append(HtmlStringUtil.html(("Visible to: " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), "name", String.class, "All Users"))));
      builderContext.append("\"");
      builderContext.append(" class=\"limited\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // The body line is indented one level deeper; increaseIndent and decreaseIndent must stay
      // paired so that later output keeps its indentation.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
