/*
 * Renders the admin page section for owned-field bundles as a div that wraps a "BundlesTab" child
 * component. renderTemplate and doBuildComponentTree give that child the same three parameters:
 * the bundle parameter name, every stored OwnedFieldBundle, and a createNew callback. Both reuse
 * the previous child component named BundlesTab when one exists, rather than building a new one.
 * createBundle runs under the component's transaction executor and returns a callback that creates
 * a bundle named "Subsystems".
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundlesTab_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class OwnedFieldsBundles_HtmlTemplateComponent extends TemplateComponent {
  public OwnedFieldsBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without an explicit template name the component is called "OwnedFieldsBundles".
    super(null, null, "OwnedFieldsBundles", templateParameters);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent() {
    super(null, null, "OwnedFieldsBundles");
  }

  protected void createExecutor() {
    // createBundle reads this executor field, so createExecutor must have run before any bundle
    // callback is requested.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id;
    // The element id is taken from the "id" parameter together with the full labeled input name of
    // ownedFieldsBundles. It is registered as the refresh element before any output is written.
    id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFieldsBundles"));
    setRefreshElementId(id);
    // When the hidden rendering path handles this component, none of the div markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for ownedFieldsBundles.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownedFieldsBundles"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId with the same pair as above and is HTML-escaped before being
    // written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFieldsBundles"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundleParameterName", "ownedFieldBundle");
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
    // The current template component is cast to this class, so this template must be rendered by
    // an OwnedFieldsBundles component. createBundle is called here while rendering, and the child
    // receives the callback it returns, not a bundle.
    childTemplateParameters.put("createNew", ((OwnedFieldsBundles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createBundle());
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      // A child kept from an earlier build is reused and only given the new parameters; a new
      // child is created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, a standalone BundlesTab is created and its parameters are set
      // afterwards.
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("BundlesTab");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    // The child is attached to a parent only when one exists, and it is registered under its own
    // template name.
    if (parentComponent != null) {
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's output is written inside the div, at one indent level deeper than the div tags.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing output, setting up the BundlesTab child the same way
   * as renderTemplate. Here the standalone child receives its parameters through its constructor,
   * and it is attached only when a current component exists.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundleParameterName", "ownedFieldBundle");
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
    childTemplateParameters.put("createNew", ((OwnedFieldsBundles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createBundle());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  public _FunctionTypes._return_P0_E0<? extends Entity> createBundle() {
    // If the thread already holds the executor's own session, that transaction is reused and
    // prolog and epilog are skipped. Otherwise this method opens one with prolog and start, and
    // closes it in the finally block.
    ITransactionExecutor $exec$_a0d_0 = executor;
    TransientStoreSession $tran$_a0d_0 = $exec$_a0d_0.getThreadSession();
    boolean $useExec$_a0d_0;
    if ($tran$_a0d_0 != null && $tran$_a0d_0 == $exec$_a0d_0.getSession()) {
      $useExec$_a0d_0 = false;
    } else {
      $tran$_a0d_0 = $exec$_a0d_0.prolog();
      $useExec$_a0d_0 = true;
    }
    try {
      if ($useExec$_a0d_0) {
        $exec$_a0d_0.start();
      }
      // Only the callback object is built inside this transaction. The bundle is created later,
      // each time invoke is called, by whoever calls it.
      return new _FunctionTypes._return_P0_E0<Entity>() {
        public Entity invoke() {
          return OwnedFieldBundleImpl.constructor("Subsystems");
        }
      };
    } catch (Throwable ex) {
      // When this method opened the transaction, the executor handles the error and
      // DoNothingException is thrown. Otherwise runtime exceptions pass through unchanged and
      // checked ones are wrapped in a RuntimeException.
      if ($useExec$_a0d_0) {
        $exec$_a0d_0.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if ($useExec$_a0d_0) {
        // epilog receives the session that prolog returned, and it runs only when prolog ran here.
        $exec$_a0d_0.epilog($tran$_a0d_0);
      }
    }
  }
}
