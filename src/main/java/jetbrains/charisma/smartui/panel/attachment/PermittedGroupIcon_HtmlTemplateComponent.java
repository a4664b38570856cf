/*
 * Renders a small marker for an attachment whose visibility is limited to a group. When the
 * "attachment" template parameter has a permittedGroup, it emits a span with class "limited" and a
 * title naming that group. When there is no such group, it writes nothing at all. The attachment
 * is read through the current template component in builderContext.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PermittedGroupIcon_HtmlTemplateComponent extends TemplateComponent {

  public PermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PermittedGroupIcon", templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent() {
    super(null, null, "PermittedGroupIcon");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An attachment without a permittedGroup is visible without a group limit, so the branch is
    // skipped and the component produces no markup.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "permittedGroup"), null))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      // The group name is read with "All Users" as the default value passed for it, then prefixed
      // with "Visible to: " and escaped for use in the title attribute.
      builderContext.append(HtmlStringUtil.html("Visible to: " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("\"");
      builderContext.append(" class=\"limited\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The span has no content of its own; its meaning is carried only by its title and its
      // class.
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
