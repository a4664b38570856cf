/*
 * Renders a project bundle field's default values as HTML, one indented div for each value,
 * holding the value's escaped name. onEnter reads the "projectCF" template parameter into a field
 * before renderTemplate runs, and renderTemplate walks the field's "defaultValues" in their stored
 * link order.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundleDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and read in renderTemplate, so rendering relies on onEnter having run first.
   */
  private Entity bundleField;

  public BundleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateFilePath, Map<String, Object> passedTemplateParams) {
    super(null, parentTemplateComponent, templateFilePath, passedTemplateParams);
  }

  public BundleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateFilePath) {
    super(null, parentTemplateComponent, templateFilePath);
  }

  public BundleDefaultRenderer_HtmlTemplateComponent(TemplateActionController parentController, String templateFilePath, Map<String, Object> passedTemplateParams) {
    super(parentController, null, templateFilePath, passedTemplateParams);
  }

  public BundleDefaultRenderer_HtmlTemplateComponent(TemplateActionController parentController, TemplateComponent parentTemplateComponent, String templateFilePath, Map<String, Object> passedTemplateParams) {
    super(parentController, parentTemplateComponent, templateFilePath, passedTemplateParams);
  }

  public BundleDefaultRenderer_HtmlTemplateComponent(Map<String, Object> passedTemplateParams) {
    super(null, null, "BundleDefaultRenderer", passedTemplateParams);
  }

  public BundleDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "BundleDefaultRenderer");
  }

  @Override
  protected void createExecutor() {
    // Runs inside the caller's current transaction instead of opening a new one, so the entities
    // passed in stay readable.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // The "projectCF" parameter must hold an entity that casts to BundleProjectCustomField.
    bundleField = DnqUtils.cast((Entity)getTemplateParameters().get("projectCF"), "BundleProjectCustomField");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext context) {
    // Sorting on the internal element-order property keeps the order in which the default values
    // were added to the link, not an order by name or ordinal.
    for (Entity defValue : QueryOperations.query(new StaticTypedIterableDecorator("Field",
        AssociationSemantics.getToMany(bundleField, "defaultValues")),
        "Field",
        new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))) {
        context.appendIndent();
        context.append("<div");

        // The fixed left margin indents every value the same amount.
        context.append(" style=\"margin-left: 17px\"");
        context.append(">");
        context.appendNewLine();

        context.increaseIndent();
        context.appendIndent();

        // HTML-escapes the name so that markup inside a value name shows as text.
        context.append(HtmlStringUtil.html(((String)
          PrimitiveAssociationSemantics.get(defValue, "name", String.class, null)
      )));
        context.appendNewLine();

        context.decreaseIndent();
        context.appendIndent();

        context.append("</div>");
        context.appendNewLine();

    }
  }
}
