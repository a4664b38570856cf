/*
 * Renders a single text input for a wizard step's empty-value text and registers its value, so the
 * posted text can be read back through the "nullValueText" widget. The constructors only forward
 * to TemplateComponent, defaulting the template name to "NullTextEditor". renderTemplate builds
 * the input's name from the labeled input name, works out the element id from the "id" parameter
 * with that name, and sets that id as the refresh element.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The text shown for an empty field value, in a text input whose posted value the wizard step reads
 * through the "nullValueText" widget. "initialValue" is the text it starts with.
 */
public class NullTextEditor_HtmlTemplateComponent extends TemplateComponent {
  public NullTextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NullTextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NullTextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NullTextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NullTextEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NullTextEditor", templateParameters);
  }

  public NullTextEditor_HtmlTemplateComponent() {
    super(null, null, "NullTextEditor");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    String nameId = getFullLabeledInputName("nullValueText");
    String id = ParameterUtil.getParameterString("id", nameId);
    setRefreshElementId(id);
    builderContext.append("<input type=\"text\" class=\"jt-input\" cn=\"");
    // The "cn" attribute ties the input to the reference path of "nullValueText".
    builderContext.append(getRefPath("nullValueText"));
    builderContext.append("\"");
    // Template parameter attributes are written before the id, name and value attributes.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", nameId)));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(nameId)));
    builderContext.append("\" value=\"");
    // The value written is the result of registering an InputValue of "initialValue" together with
    // the posted parameter for this name; it is escaped before output.
    builderContext.append(HtmlStringUtil.html(registerInputValue(new InputValue<String>((String) templateParameters.get("initialValue")), ParameterUtil.getParameterStringWithPost(nameId, true), false)));
    builderContext.append("\"/>");
  }
}
