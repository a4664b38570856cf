/*
 * Renders a report whose data is too big to show: an open caption with the report title, then a
 * table whose header holds edit and delete links and the text "Report data too big". The title
 * comes from a ReportTitle child named "ttl" that gets the parent's "report" Entity as its only
 * parameter. renderTemplate writes the markup and builds the child between the caption's tags,
 * while doBuildComponentTree sets up the same child without output. Both reuse an older "ttl"
 * child from the builder context when one exists, refreshing only its parameters.
 */
package jetbrains.charisma.smartui.report;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Constructors without a template name use "ReportTooBig", and those without a controller or
 * parent pass null for it.
 */
public class ReportTooBig_HtmlTemplateComponent extends TemplateComponent {
  public ReportTooBig_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ReportTooBig_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ReportTooBig_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ReportTooBig_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public ReportTooBig_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReportTooBig", templateParameters);
  }
  public ReportTooBig_HtmlTemplateComponent() {
    super(null, null, "ReportTooBig");
  }
  /**
   * Indentation follows the tag nesting: the caption div raises it one level, and table, thead, tr
   * and th each raise it one more, so the links sit four levels in. Each level is lowered again
   * before its closing tag.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap,
      final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    // The "open" class sets this caption apart from the collapsed one, which uses only
    // "reportCaption".
    builderContext.append(" class=\"reportCaption open\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Only "report" is passed to the child, cast to Entity, in a map that is new on each render.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // A reused child keeps its old parent and only gets new parameters; a child made here gets the
    // current component as parent and the name "ttl".
    if (currentTemplateComponent != null) {
      String childTemplateName = "ttl";
      // reuse the child component from the previous build if there is one
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child falls back to the default name "ReportTitle" and
      // receives its parameters after construction.
      childTemplateComponent = new ReportTitle_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // Setting the ref name after both branches gives old and new children the same "ttl" ref.
    childTemplateComponent.setRefName("ttl");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // This reads the same current component as above, so the standalone child from the else branch
    // is never registered.
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child is built before the closing div, so the title ends up inside the caption.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The table holds only a header row; no body rows are written after it.
    builderContext.append("<table class=\"Report\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The first header cell holds the edit and delete links, separated by a spacer span.
    builderContext.append("<th class=\"first\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // As with the expand link in the collapsed caption, cn is the current component's ref path for
    // an action name, here "edit".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is the labeled input name for "edit", run through checkId and escaped; the delete
    // link below does the same with "delete", so the two links get ids from different names.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Edit report"));
    builderContext.append("\"");
    builderContext.append(" class=\"attach-edit\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"devider\"");
    builderContext.append(">&nbsp;</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The delete link follows the edit link's pattern, with the "delete" name and its own title
    // and class.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Delete report"));
    builderContext.append("\"");
    builderContext.append(" class=\"attach-delete\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The second cell spans two columns and carries the fixed message in place of report data.
    builderContext.append("<th colspan=\"2\">Report data too big</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // This last decreaseIndent brings the level back to where renderTemplate began, so the next
    // sibling is written at the caller's indentation.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
  /**
   * Builds only the "ttl" child tree, with no markup and no ref name, using the same reuse rule as
   * renderTemplate.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap,
      final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ttl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Only a child with a current component as parent is registered; the standalone one below is
      // not.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The standalone child takes the default name "ReportTitle" and receives its parameters
      // through the constructor.
      childTemplateComponent = new ReportTitle_HtmlTemplateComponent(childTemplateParameters);
    }
    // The child's subtree is built only once its parameters are set.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
