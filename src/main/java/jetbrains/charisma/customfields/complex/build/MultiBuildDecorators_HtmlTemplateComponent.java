/*
 * Renders the builds held by a multi-value build field, one div per build, with commas between
 * them. The field wrapper comes in as the "wrapper" template parameter; its presentation text is
 * captured before each render and used for the title and for the empty case. Each build div shows
 * the build's name, a color class from the Field behaviour, and the HTML from every BuildDecorator
 * registered in the "buildDecorators" bean. Transactions are inherited from the parent component.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiBuildDecorators_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Separator flag for the item loop: true until the first item has been written. It is reset to
   * true after the loop, so the next render starts clean.
   */
  private boolean first;
  /**
   * Set from the wrapper just before each render; it is shown in every item's title and on its own
   * when the field has no values.
   */
  private String presentation;

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBuildDecorators", templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent() {
    super(null, null, "MultiBuildDecorators");
  }

  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // Assumes the "wrapper" parameter is present and is a MultiBundleFieldWrapper; a missing
        // wrapper fails here before anything is rendered.
        presentation = ((MultiBundleFieldWrapper) MultiBuildDecorators_HtmlTemplateComponent.this.getTemplateParameters().get("wrapper")).getPresentation();
      }
    };
  }

  @Override
  protected void createExecutor() {
    // No transaction of its own is opened; the component runs in the one its parent provides.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void initTemplateProperties() {
    this.first = true;
  }

  @Override
  protected void onEnter() {
    // A missing "isWriteAccessible" defaults to false, which renderTemplate relies on when it
    // unboxes the value.
    if (this.getTemplateParameters().get("isWriteAccessible") == null) {
      this.getTemplateParameters().put("isWriteAccessible", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // With no values, only a plain span holding the presentation text is written.
    if (!(QueryOperations.isEmpty(((MultiBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue()))) {
      for (Entity item : Sequence.fromIterable(((MultiBundleFieldWrapper<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue()).toListSequence()) {
        // A comma is written before every item except the first. For builds A, B and C the output
        // is A, then ", " and B, then ", " and C.
        if (!(this.first)) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(", "));
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((MultiBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldName() + ": " + presentation));
        builderContext.append("\"");
        builderContext.append(" class=\"attribute buildField ");
        // Items get the "disabled" class unless the field is writable, and the parameter must hold
        // a Boolean.
        if (!((boolean) (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isWriteAccessible"))) {
          builderContext.append("disabled");
        }
        builderContext.append(" ");
        // The color class is taken from the current item, so each item gets its own color.
        builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(item, "Field")).getMyColor(item));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The build name is HTML-escaped before it is written.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(item, "name", String.class, null)));
        builderContext.appendNewLine();
        // Every registered decorator adds its own line inside the build's div, in the order the
        // bean returns them.
        for (BuildDecorator buildDecorator : ((BuildDecorators) ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {
          builderContext.appendIndent();
          builderContext.append(buildDecorator.decorate(item));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        this.first = false;
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
      }
      this.first = true;
    } else {
      builderContext.appendIndent();
      builderContext.append("<span class=\"attribute\">");
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
