/*
 * Renders a read-only custom field value as an HTML div for an issue. Before each render, the
 * handler reads the "issue" and "cf" template parameters and builds a ReadOnlyFieldWrapper, kept
 * in a field that renderTemplate then reads, so rendering depends on that handler having run
 * first. The div's tooltip joins the field prototype's name with the value, and its body shows the
 * value; both are HTML-escaped.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReadOnlyContainer_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler for each render; null until it has run.
   */
  private CustomFieldWrapper wrapper;

  public ReadOnlyContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String uniqueId, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, uniqueId, templateParameters);
  }

  public ReadOnlyContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String uniqueId) {
    super(null, parentTemplateComponent, uniqueId);
  }

  public ReadOnlyContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String uniqueId, Map<String, Object> templateParameters) {
    super(templateActionController, null, uniqueId, templateParameters);
  }

  public ReadOnlyContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String uniqueId, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, uniqueId, templateParameters);
  }

  public ReadOnlyContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // The default id "ReadOnlyContainer" is the editor name ReadOnlyFieldType sets for both
    // desktop and mobile.
    super(null, null, "ReadOnlyContainer", templateParameters);
  }

  public ReadOnlyContainer_HtmlTemplateComponent() {
    super(null, null, "ReadOnlyContainer");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        wrapper = new ReadOnlyFieldWrapper(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")));
        // Links the wrapper back to this component as its field editor.
        wrapper.setFieldEditor(ReadOnlyContainer_HtmlTemplateComponent.this);
      }
    };
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" title=\"");
    // The "cf" entity's prototype link supplies the name property, so a prototype named Build
    // gives a title starting "Build: " followed by the wrapper's presentation, escaped as one
    // string.
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "prototype"), "name", String.class, null) + ": " + wrapper.getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"attribute\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The same presentation text, escaped, forms the visible body, indented one level between the
    // open and close tags.
    builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
