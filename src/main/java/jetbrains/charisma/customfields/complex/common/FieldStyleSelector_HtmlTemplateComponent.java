/*
 * Renders a field's color choice through an IndexedColorPicker child template registered under the
 * name cp. It hands the child a sample letter, the field entity's current colorIndex, a setter
 * closure that writes a new index back to that entity, and a getter closure that turns an index
 * into a color via FieldImpl.getIndexColor. renderTemplate emits the child's markup, while
 * doBuildComponentTree only rebuilds the component tree. Both reuse the child left from the
 * previous build when the builder context still has it, so the picker keeps its identity across
 * rerenders. The entity comes from the template parameter named field, and both closure factories
 * run under the executor made by createExecutor.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.colorPicker.IndexedColorPicker_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class FieldStyleSelector_HtmlTemplateComponent extends TemplateComponent {
  public FieldStyleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldStyleSelector", templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent() {
    super(null, null, "FieldStyleSelector");
  }

  @Override
  protected void createExecutor() {
    // createIndexGetter and createColorSetter take this executor and compare its session with the
    // thread's session to decide whether to open a transaction of their own.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Indents before the child so its markup lines up with the surrounding output; the matching
    // newline follows once the child is built.
    builderContext.appendIndent();
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("sampleLetter", "c");
    // The field is read from the current component's parameters, cast to this class, rather than
    // from this; Integer 0 is supplied as the fallback argument for the colorIndex read.
    childTemplateParameters.put("current", (Integer) PrimitiveAssociationSemantics.get((Entity) ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("field"), "colorIndex", Integer.class, Integer.valueOf(0)));
    // Both closures are built now but only run when the picker calls them.
    childTemplateParameters.put("setter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createColorSetter());
    childTemplateParameters.put("getter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createIndexGetter());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // With a current component, the child is looked up by the name cp, so an existing picker gets
    // fresh parameters instead of being replaced.
    if (currentTemplateComponent != null) {
      String childTemplateName = "cp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to, so a free-standing picker is
      // made under its default template name and then given the parameters.
      childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set in every branch, so the picker is addressable as cp whether it was
    // reused or newly created.
    childTemplateComponent.setRefName("cp");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      // Registration under the child's template name is skipped when there is no parent, matching
      // the branch above.
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Builds and renders the child into the same builder context, between the indent and the
    // newline.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
  }

  /**
   * Uses the same parameter setup and reuse rule as renderTemplate, but with no indent, ref name
   * or newline, and the child is added to the parent inside the non-null branch before its subtree
   * is built.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("sampleLetter", "c");
    childTemplateParameters.put("current", (Integer) PrimitiveAssociationSemantics.get((Entity) ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("field"), "colorIndex", Integer.class, Integer.valueOf(0)));
    childTemplateParameters.put("setter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createColorSetter());
    childTemplateParameters.put("getter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createIndexGetter());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "cp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The map constructor names the child after its own default template and sets its parameters
      // in one step.
      childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns a closure that maps a color index to its color text via FieldImpl.getIndexColor; the
   * transaction handling below covers only creating the closure, not later calls to it.
   */
  public _FunctionTypes._return_P1_E0<? extends String, ? super Integer> createIndexGetter() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A transaction is opened only when the thread has no session or has a session other than the
    // executor's; useExec records this, so start, handleException and epilog touch only a
    // transaction this method opened.
    if (tran == null || (tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P1_E0<String, Integer>() {
        public String invoke(final Integer idx) {
          return FieldImpl.getIndexColor(idx);
        }
      };
    } catch (Throwable ex) {
      // Errors inside a transaction opened here go to the executor and surface as
      // DoNothingException; otherwise runtime exceptions pass through unchanged and checked ones
      // are wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog receives the session returned by prolog and runs on both normal return and failure.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same transaction handling as createIndexGetter, returning a closure that stores a
   * picked index as the field's colorIndex.
   */
  public _FunctionTypes._void_P1_E0<? super Integer> createColorSetter() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || (tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Integer>() {
        public void invoke(final Integer index) {
          // The field is looked up from this component's parameters when the closure runs, so it
          // writes to whatever entity field names at that moment, not at creation.
          PrimitiveAssociationSemantics.set((Entity) FieldStyleSelector_HtmlTemplateComponent.this.getTemplateParameters().get("field"), "colorIndex", index, Integer.class);
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
