package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the issue's custom fields as rows of field name and presented value. Fields whose
 * prototype type is read-only are left out.
 */
public class PrintIssueProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The before-render handler sets this. renderTemplate iterates it, so it must be assigned before
   * rendering starts.
   */
  private Iterable<Entity> fields;

  public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueProperties", templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent() {
    super(null, null, "PrintIssueProperties");
  }

  protected void initEventHandlers() {
    // This runs before each render, so the field list is rebuilt from the issue's accessible
    // fields every time. It is not fixed at construction.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Requires the "issue" template parameter to hold an issue entity. The same entity is
        // passed both to look up the persistent class and as the argument.
        PrintIssueProperties_HtmlTemplateComponent.this.fields = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) PrintIssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) PrintIssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // A field is kept only when its prototype's type is not a ReadOnlyFieldType.
            return !(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof ReadOnlyFieldType);
          }
        });
      }
    };
  }

  protected void createExecutor() {
    // The executor inherits the surrounding transaction, so the entity reads in the handler and
    // the render share it.
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"fsi-properties\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When no fields pass the filter, this loop emits nothing and the table holds only the outer
    // row.
    for (Entity customField : fields) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The field name comes from stored data, so it is HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(customField, "prototype"), "name", String.class, null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"fsi-property\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The value is obtained through the prototype's wrapper for this issue and field. Its
      // presentation is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getWrapper((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), customField, AssociationSemantics.getToOne(customField, "prototype")).getPresentation()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Every increaseIndent above is matched by a decreaseIndent. These close the levels opened for
    // the outer row and the table.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
