/*
 * Renders the root page that lists every builds bundle and lets the user create a new one. The
 * rendering is handed to a shared BundlesTab child component, which receives three parameters: the
 * request parameter name for a bundle, every BuildsBundle entity, and a closure that creates a new
 * bundle. renderTemplate writes a wrapping div around that child. doBuildComponentTree builds the
 * same child with the same parameters but writes no HTML. Both reuse a child left over from an
 * earlier pass when one exists. Bundle creation goes through this component's per-request
 * transaction executor.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundlesTab_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BuildsBundles_RootHtmlTemplateComponent extends TemplateComponent {
  public BuildsBundles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildsBundles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BuildsBundles_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BuildsBundles_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildsBundles_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BuildsBundles", templateParameters);
  }

  public BuildsBundles_RootHtmlTemplateComponent() {
    super(null, null, "BuildsBundles");
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  @Override
  protected void createExecutor() {
    // createBundle depends on this executor; it reads its session and may open and close a
    // transaction through it.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is the "id" parameter, with this component's labeled input name for "buildsBundles"
    // passed as the second argument. It becomes the element refreshed on partial updates.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildsBundles"));
    setRefreshElementId(id);
    // If tryRenderHidden handles the component for this id, no markup is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildsBundles"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id attribute is checked through the builder context and HTML-escaped before it is
    // written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildsBundles"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> newTemplateParameters = new StringHashMap();
    // "buildBundle" equals BuildsBundleImpl.BUNDLE_PARAMETER_NAME, so the tab and the bundle
    // editor use the same request parameter name.
    newTemplateParameters.put("bundleParameterName", "buildBundle");
    newTemplateParameters.put("bundles", QueryOperations.queryGetAll("BuildsBundle"));
    // The cast assumes the current template component is this root; createBundle runs now, during
    // rendering, and returns a closure that the tab can call later.
    newTemplateParameters.put("createNew", ((BuildsBundles_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createBundle());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      // Reusing the child from an earlier pass keeps its state across re-renders; only its
      // parameters are replaced.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, newTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(newTemplateParameters);
      }
    } else {
      // Without a current component, the child is built with no parent and then given the
      // parameters.
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(newTemplateParameters);
    }
    childTemplateComponent.setRefName("BundlesTab");
    TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (ownerTemplateComponent != null) {
      // Registering the child lets later passes find it again through
      // getOldChildTemplateComponent.
      ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same parameter map as renderTemplate, so the component tree matches what
    // rendering would produce.
    Map<String, Object> newTemplateParameters = new StringHashMap();
    newTemplateParameters.put("bundleParameterName", "buildBundle");
    newTemplateParameters.put("bundles", QueryOperations.queryGetAll("BuildsBundle"));
    newTemplateParameters.put("createNew", ((BuildsBundles_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createBundle());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(newTemplateParameters);
      } else {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, newTemplateParameters);
      }
      // Unlike renderTemplate, the child is registered directly on the current component, and only
      // when one exists.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child is built with no parent and takes the parameter map
      // in its constructor.
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent(newTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  private _FunctionTypes._return_P0_E0<? extends Entity> createBundle() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the thread's session if it already belongs to this executor
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      // Otherwise a session is opened and a transaction started; the finally block closes it
      // through epilog.
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The closure only makes the bundle when invoked, naming it "Builds".
      return new _FunctionTypes._return_P0_E0<Entity>() {
        @Override
        public Entity invoke() {
          return BuildsBundleImpl.constructor("Builds");
        }
      };
    } catch (final Throwable ex) {
      // Inside its own transaction, the executor handles the error and DoNothingException is
      // thrown. With a reused session, runtime exceptions are rethrown as they are and checked
      // ones are wrapped.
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
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
