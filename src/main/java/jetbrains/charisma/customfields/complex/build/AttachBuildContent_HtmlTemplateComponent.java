/*
 * Renders a build custom field as HTML and attaches a BuildDecorators child that writes extra
 * lines for the same build. The before-render handler caches the wrapper's presentation text in a
 * field, and renderTemplate then reads it for both the tooltip and the visible text. When the
 * wrapper is writable, the output is an "attribute buildField" link, and the decorators follow the
 * closing tag. Otherwise the output is an "attribute disabled" div, and the decorators sit inside
 * it. doBuildComponentTree registers the same child without producing output, so both passes keep
 * one "BuildDecorators" child under this component.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachBuildContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Presentation string of the wrapped field for the current render; only the before-render
   * handler sets it, so renderTemplate sees whatever value that handler stored last.
   */
  private String presentation;

  public AttachBuildContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The parameter-map and no-argument constructors have neither a parent nor an action controller
   * and fix the template name to "AttachBuildContent". The other constructors take the name from
   * the caller.
   */
  public AttachBuildContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachBuildContent", templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent() {
    super(null, null, "AttachBuildContent");
  }

  /**
   * The handler reads the "wrapper" parameter of this component, not of the builder context's
   * current component, and caches its presentation. renderTemplate uses the cached value twice
   * without calling getPresentation again.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        presentation = ((SingleBundleFieldWrapper) getTemplateParameters().get("wrapper")).getPresentation();
      }
    };
  }

  /**
   * Every instance gets its own InheritTransactionExecutor as the component executor.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Each branch writes indented lines through builderContext. The two branches differ in the tag
   * they open, the CSS class prefix and where the BuildDecorators child's output lands relative to
   * the closing tag.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This write check reads the wrapper from this component's own parameters, while the markup
    // below takes the wrapper from builderContext.getCurrentTemplateComponent().
    if (((SingleBundleFieldWrapper) getTemplateParameters().get("wrapper")).isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      // The title is the field name, a colon and a space, then the cached presentation, all passed
      // through HtmlStringUtil.html. For example, field name "Fixed in" and presentation "1.2"
      // give the title "Fixed in: 1.2".
      builderContext.append(HtmlStringUtil.html(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldName() + ": " + presentation));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute buildField ");
      // The wrapper's CSS class is appended after the fixed classes without going through
      // HtmlStringUtil.html, unlike the title and the text.
      builderContext.append(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getCssClass());
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      {
        // The child receives a fresh map that holds only the same "wrapper" object, so it reads
        // the same field value as this component.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "BuildDecorators";
          // A child left from an earlier render under the name "BuildDecorators" is reused and
          // only gets the new parameters. A new child is built with the current component as
          // parent only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no parent to link to, so a standalone child is made
          // and its parameters are set afterwards.
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name and the registration under the child's template name happen before the
        // build, so the next pass can find this child through getOldChildTemplateComponent.
        childTemplateComponent.setRefName("BuildDecorators");
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child renders here, after the closing tag, so decorator lines come out as siblings
        // of the link.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    } else {
      // The read-only branch keeps the same title and presentation text but emits a div whose
      // class begins with "attribute disabled" instead of a link.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldName() + ": " + presentation));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute disabled ");
      builderContext.append(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getCssClass());
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.appendNewLine();
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "BuildDecorators";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("BuildDecorators");
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Here the child renders before the div is closed, so decorator lines end up inside the
        // div, one indent level deeper.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // The decrease matches the increase made after the opening div tag. Without it, later
      // siblings would keep the extra indent.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Both branches do the same work: they reuse or create the "BuildDecorators" child, give it a
   * fresh "wrapper" map, attach it to the current component and recurse into its tree. No markup
   * is written in this pass.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((SingleBundleFieldWrapper) getTemplateParameters().get("wrapper")).isWriteAccessible()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "BuildDecorators";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is built with the parameter-map constructor,
          // which fixes its template name to "BuildDecorators", and it is not attached to any
          // parent.
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "BuildDecorators";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
