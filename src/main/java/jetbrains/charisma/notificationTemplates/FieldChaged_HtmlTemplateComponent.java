/*
 * Renders one changed field as an HTML paragraph. The field name is shown in bold, the old value
 * in a struck-through gray span, then an escaped arrow and the new value. All three values are
 * read from the current template component's parameter map under the keys fieldName, oldValue and
 * newValue, so the caller must put Strings under those keys.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FieldChaged_HtmlTemplateComponent extends TemplateComponent {
  public FieldChaged_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldChaged_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FieldChaged_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FieldChaged_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone constructors fix the template name to "FieldChaged" and pass no action
   * controller or parent. The other constructors let the caller choose these.
   */
  public FieldChaged_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldChaged", templateParameters);
  }

  public FieldChaged_HtmlTemplateComponent() {
    super(null, null, "FieldChaged");
  }

  /**
   * Parameters are read through builderContext.getCurrentTemplateComponent() rather than from this
   * object, and each is cast to String, so a non-String value throws ClassCastException. For
   * example, with fieldName "Priority", oldValue "Normal" and newValue "Major", the output is a
   * <p> line, then indented lines holding <b>Priority: </b>, the struck-through span containing
   * Normal, -&gt; and Major, and finally </p>.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // Indentation is raised for the paragraph body and lowered again just before the closing </p>,
    // so these calls must stay paired or later output shifts.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // <b>
    builderContext.append("<b>");
    // <parameter {this.fieldName}/>
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldName")));
    // : </b>
    builderContext.append(": </b>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // <span style="text-decoration:line-through;color:gray;">
    builderContext.append("<span style=\"text-decoration:line-through;color:gray;\">");
    // <parameter {this.oldValue}/>
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("oldValue")));
    // </span>
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // -&gt;
    builderContext.append("-&gt;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // <parameter {this.newValue}/>
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newValue")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

}
