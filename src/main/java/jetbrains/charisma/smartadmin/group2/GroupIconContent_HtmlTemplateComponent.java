/*
 * Writes the icon of group "ug" as a span with class group-icon. The span contains an img pointing
 * at the icon's stored file, or nothing when the group has no icon. The span's id is registered as
 * this component's refresh element, so a refresh replaces the whole span and can show a newly set
 * icon or drop a removed one.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The icon of the group "ug", or a blank placeholder when it has none.
 */
public class GroupIconContent_HtmlTemplateComponent extends TemplateComponent {
  public GroupIconContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public GroupIconContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public GroupIconContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public GroupIconContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public GroupIconContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "GroupIconContent", templateParameters);
  }

  public GroupIconContent_HtmlTemplateComponent() {
    super(null, null, "GroupIconContent");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // A request parameter "id" overrides the default id, which is the full labeled input name for
    // "groupIcon". The same value goes to the refresh id and to the span's id attribute below, so
    // a refresh finds the span.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("groupIcon"));
    setRefreshElementId(id);
    // Null when the group has no icon link; the branch below then leaves the span empty.
    Entity icon = AssociationSemantics.getToOne((Entity) templateParameters.get("ug"), "icon");
    builderContext.append("<span id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("groupIcon"))));
    builderContext.append("\" class=\"group-icon\">");
    if (icon != null) {
      builderContext.append("<img alt=\"\" src=\"");
      // The file URL is HTML-escaped, because it is placed inside a quoted src attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(icon, null, null, false)));
      builderContext.append("\"/>");
    }
    builderContext.append("</span>");
  }
}
