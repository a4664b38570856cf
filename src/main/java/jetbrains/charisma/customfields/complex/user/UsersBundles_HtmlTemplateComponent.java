/*
 * Renders the users-bundles admin tab: a div that wraps one BundlesTab child. The child receives
 * every UsersBundle, the parameter name "userBundle" (the same value as
 * UsersBundleImpl.BUNDLE_PARAMETER_NAME) and a factory that creates a bundle named "Users".
 * renderTemplate emits the markup and builds the child, while doBuildComponentTree builds the same
 * child without markup, so both must pass the same parameters. A child left from the previous pass
 * is reused through getOldChildTemplateComponent and given the fresh parameters instead of being
 * recreated. createNew wraps the factory's creation in the component's transaction executor.
 */
package jetbrains.charisma.customfields.complex.user;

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

public class UsersBundles_HtmlTemplateComponent extends TemplateComponent {

  public UsersBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UsersBundles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersBundles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name fall back to "UsersBundles".
   */
  public UsersBundles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersBundles", templateParameters);
  }

  public UsersBundles_HtmlTemplateComponent() {
    super(null, null, "UsersBundles");
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter defaults to the full labeled input name. The same value becomes the
    // refresh element id, so a partial refresh targets this div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersBundles"));

    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing more is rendered.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return ;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usersBundles"));
    builderContext.append("\"");
    
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersBundles"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundleParameterName", "userBundle");
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("UsersBundle"));
    // The current component is cast to this class so its createNew supplies the factory.
    childTemplateParameters.put("createNew", ((UsersBundles_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createNew());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      // Reusing the previous child and resetting its parameters keeps the existing component
      // instead of building a new one.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built standalone and receives its parameters
      // afterwards.
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("BundlesTab");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child lets a later pass find it again as the old child.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundleParameterName", "userBundle");
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("UsersBundle"));
    // Must stay in step with the parameters built in renderTemplate.
    childTemplateParameters.put("createNew", ((UsersBundles_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createNew());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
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

  public _FunctionTypes._return_P0_E0<? extends Entity> createNew() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A new session is opened only when the thread has none or one that belongs to another
    // session. useExec records that this call owns the session, so only then are start and epilog
    // run.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }

    try {
      if (useExec) {
        exec.start();
      }
      
      // Returns a deferred function: the bundle is created when invoke is called, not inside this
      // transaction block.
      return new _FunctionTypes._return_P0_E0<Entity>() {
        public Entity invoke() {
        return UsersBundleImpl.constructor("Users");
      }};
    } catch (Throwable ex) {
      if (useExec) {
        // When this call owns the session, the executor handles the failure and a
        // DoNothingException replaces it. Otherwise the exception is rethrown, with checked
        // exceptions wrapped in a RuntimeException.
        exec.handleException(ex);
        throw new DoNothingException();
      } 
      
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } 
      
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        // Closes the session that prolog opened, on both success and failure.
        exec.epilog(tran);
      }
    }
  }

}
