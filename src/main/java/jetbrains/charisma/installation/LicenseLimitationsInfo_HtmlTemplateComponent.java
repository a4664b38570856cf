/*
 * Renders the license limitations block: a div holding a clickable "limitationToggler" link
 * labeled "License Limitations", followed by a nested LicenseLimitationTable component.
 * renderTemplate writes the markup through the shared TBuilderContext and builds the nested table
 * in place. doBuildComponentTree resolves the same child without writing any markup of its own.
 * Both methods look up the child under the name "licenseLimitationTable" and reuse an instance
 * from an earlier build when the context has one. When a current component exists, both register
 * the child with it.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LicenseLimitationsInfo_HtmlTemplateComponent extends TemplateComponent {



  /**
   * The constructors differ only in which of the controller and the parent they receive; the one
   * not given is passed to TemplateComponent as null.
   */
  public LicenseLimitationsInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LicenseLimitationsInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LicenseLimitationsInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LicenseLimitationsInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a supplied name, the component uses the fixed template name "LicenseLimitationsInfo".
   */
  public LicenseLimitationsInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LicenseLimitationsInfo", templateParameters);
  }

  public LicenseLimitationsInfo_HtmlTemplateComponent() {
    super(null, null, "LicenseLimitationsInfo");
  }

  /**
   * Markup is written at the builder's current indent level. The increaseIndent after the opening
   * div is matched by the decreaseIndent just before the closing tag, so the link and the nested
   * table sit one level deeper than the div.
   */
  protected void renderTemplate(Map<String, Object> usedCurrentTemplateParameters, TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries the toggler's reference path. The id is built from the toggler's
    // fully labeled name, passed through checkId and HTML-escaped before it is written.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitationToggler"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitationToggler"))));
    builderContext.append("\"");
    builderContext.append(" class=\"block\"");
    // The javascript:void(0) href keeps a click on the link from navigating away from the page.
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    {
      builderContext.appendNewLine();
      {
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("License Limitations ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"arrow-r-grey\"");
        builderContext.append(">");
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
      }
      builderContext.appendIndent();
    }
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The child receives an empty parameter map, so nothing is passed down to the table from here.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    TemplateComponent childTemplateComponent3 = null;
    TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent11 != null) {
      String childTemplateName1 = "licenseLimitationTable";
      // A child kept from an earlier build under the same name is reused and given the fresh
      // parameters. Otherwise a new one is created with this component as its parent.
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new LicenseLimitationTable_HtmlTemplateComponent(currentTemplateComponent11, childTemplateName1, childTemplateParameters1);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      // With no current component there is nothing to reuse or attach to, so a standalone table is
      // created, and the registration step below is skipped.
      childTemplateComponent3 = new LicenseLimitationTable_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent3.setRefName("licenseLimitationTable");
    TemplateComponent currentTemplateComponent21 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent21 != null) {
      currentTemplateComponent21.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    // The child writes its markup into the same context here, between the toggler link and the
    // closing div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  protected void doBuildComponentTree(Map<String, Object> usedCurrentTemplateParameters, TBuilderContext builderContext) {

    // Mirrors the child lookup in renderTemplate. When there is no current component, it creates
    // the table through the parameter constructor instead, and it sets no ref name.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent childTemplateComponent2 = null;
    TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent12 != null) {
      String childTemplateName2 = "licenseLimitationTable";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new LicenseLimitationTable_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName2, childTemplateParameters2);
      }
      currentTemplateComponent12.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new LicenseLimitationTable_HtmlTemplateComponent(childTemplateParameters2);
    }
    // Recurses into the table's own component tree.
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);

  }


}
