/*
 * Renders a div that wraps one "BundlesTab" child template, which lists every
 * ProjectVersionsBundle entity and can create a new one named "Versions". renderTemplate writes
 * the markup and builds or reuses the child while rendering. doBuildComponentTree builds the same
 * child with the same three parameters but writes no HTML. The component joins the caller's
 * transaction through InheritTransactionExecutor, and createNew brackets its work in that
 * executor's session handling.
 */
package jetbrains.charisma.customfields.complex.version;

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

public class VersionsBundles_HtmlTemplateComponent extends TemplateComponent {
  public VersionsBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VersionsBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VersionsBundles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VersionsBundles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone root constructors use the fixed template name "VersionsBundles" and have no
   * controller or parent.
   */
  public VersionsBundles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VersionsBundles", templateParameters);
  }

  public VersionsBundles_HtmlTemplateComponent() {
    super(null, null, "VersionsBundles");
  }

  /**
   * The component reuses the caller's transaction instead of opening its own; createNew reads the
   * executor field set here.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, or the labeled input name "versionsBundles"
    // when that parameter is absent; the same id is registered as the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionsBundles"));
    setRefreshElementId(id);

    // When the base class renders a hidden placeholder instead, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionsBundles"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionsBundles"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();

    // Child template "BundlesTab"
    {
      // BundlesTab gets three parameters: the request parameter name that selects a bundle, all
      // ProjectVersionsBundle entities, and a factory for a new bundle.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("bundleParameterName", "versionBundle");
      childTemplateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
      // The current component is cast to this type, and createNew is called on that component
      // rather than on this.
      childTemplateParameters.put("createNew", ((VersionsBundles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createNew());

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

      if (currentTemplateComponent != null) {
        String childTemplateName = "BundlesTab";
        // A child left from an earlier render is reused and given fresh parameters; otherwise a
        // new child is created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component there is no parent, so a detached child is built and given the
        // parameters afterwards.
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("BundlesTab");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // The child is registered under its template name, the same name that
        // getOldChildTemplateComponent is later asked for.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its own markup into the same builder, at the indent inside the div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same BundlesTab child as renderTemplate, with an identical parameter set, but emits
   * no markup.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    {
      Map<String, Object> params = new StringHashMap();
      params.put("bundleParameterName", "versionBundle");
      params.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
      params.put("createNew", ((VersionsBundles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createNew());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String bundles = "BundlesTab";

        childTemplateComponent = builderContext.getOldChildTemplateComponent(bundles);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(params);
        } else {
          childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, bundles, params);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Unlike the render path, the detached child gets its parameters through the constructor,
        // and no ref name is set.
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(params);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns a zero-argument factory that builds a ProjectVersionsBundle named "Versions" when
   * invoked. Only the creation of the factory runs inside the transaction bracket; the constructor
   * runs whenever the caller invokes it.
   */
  private _FunctionTypes._return_P0_E0<? extends Entity> createNew() {
    final ITransactionExecutor transactionExecutor = executor;

    TransientStoreSession transactionSession;
    final boolean useExecutor;

    {
      TransientStoreSession currentTransactionExecutorSession = transactionExecutor.getThreadSession();

      // If this thread already runs the executor's own session, that session is used with no
      // prolog or epilog. Otherwise prolog supplies a session, and useExecutor marks that start,
      // error handling and epilog fall to this method.
      if (currentTransactionExecutorSession != null && currentTransactionExecutorSession == transactionExecutor.getSession()) {
        transactionSession = currentTransactionExecutorSession;
        useExecutor = false;
      } else {
        transactionSession = transactionExecutor.prolog();
        useExecutor = true;
      }
    }

    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      return new _FunctionTypes._return_P0_E0<Entity>() {
        public Entity invoke() {
          return ProjectVersionsBundleImpl.constructor("Versions");
        }
      };
    } catch (Throwable ex) {
      // With its own bracket, the error goes to the executor and DoNothingException is thrown.
      // Inside an existing session the exception propagates, with checked ones wrapped in
      // RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs on every exit path, but only when prolog was called here.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
