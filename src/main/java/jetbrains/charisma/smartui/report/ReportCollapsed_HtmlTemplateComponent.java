/*
 * Renders the caption of a collapsed report: a div holding an expand link and the report title.
 * The title is delegated to a ReportTitle child component registered under the name "ttl", which
 * gets the parent's "report" Entity as its only parameter, so both components read the same
 * report. renderTemplate writes the markup and builds the child inline, while doBuildComponentTree
 * only sets up the child in the component tree and writes no output. Both first look up an older
 * "ttl" child in the builder context and reuse it with fresh parameters, so repeated builds keep
 * the same child instance.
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
 * Constructors without a template name use "ReportCollapsed", and those without a controller or
 * parent pass null for it.
 */
public class ReportCollapsed_HtmlTemplateComponent extends TemplateComponent {
  public ReportCollapsed_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ReportCollapsed_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ReportCollapsed_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ReportCollapsed_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public ReportCollapsed_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReportCollapsed", templateParameters);
  }
  public ReportCollapsed_HtmlTemplateComponent() {
    super(null, null, "ReportCollapsed");
  }
  /**
   * Each increaseIndent after an opening tag is matched by a decreaseIndent before its closing
   * tag, so nested lines line up with the surrounding markup.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap,
      final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"reportCaption\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path that the component being rendered gives for the name
    // "expand".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("expand"));
    builderContext.append("\"");
    // The template parameter attributes are added while the a tag is still open, between cn and
    // id.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is the labeled input name for "expand", passed through checkId and HTML-escaped
    // before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("expand"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Expand report"));
    builderContext.append("\"");
    builderContext.append(" class=\"node\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    // A new map is made on each render, and the child gets only the "report" entry; the cast means
    // a value that is not an Entity fails here with a ClassCastException.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, a new child gets it as parent and the name "ttl"; without one, a
    // standalone ReportTitle with the default template name is made and gets its parameters after
    // construction.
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
      childTemplateComponent = new ReportTitle_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set after both branches, so a reused child and a new one both answer to
    // "ttl".
    childTemplateComponent.setRefName("ttl");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // This reads the same current component as the check above, so the standalone child from the
    // else branch is never registered.
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child is built before decreaseIndent and the closing div, so its title markup lands
    // inside the caption, right after the expand link.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Sets up the same "ttl" child as renderTemplate but writes no markup; unlike renderTemplate, it
   * does not set the ref name here.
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
      // Registration happens only in this branch; the standalone child made below stays
      // unattached.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child takes the default name "ReportTitle" and receives
      // the parameter map through its constructor.
      childTemplateComponent = new ReportTitle_HtmlTemplateComponent(childTemplateParameters);
    }
    // The child's subtree is built only once its parameters are in place.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
