/*
 * Renders the top-level enumerations page. It writes one div and places a shared BundlesTab child
 * inside it. The child receives the "enum" parameter name, every EnumFieldsBundle and a factory
 * that makes a new bundle. renderTemplate writes markup while doBuildComponentTree only builds the
 * component tree, and both must hand the child the same parameters. The factory comes from
 * createEnum, which opens a transaction on this component's executor only when the current thread
 * is not already in that executor's session.
 */
package jetbrains.charisma.customfields.complex.enumeration;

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

public class Enums_RootHtmlTemplateComponent extends TemplateComponent {
  public Enums_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public Enums_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public Enums_RootHtmlTemplateComponent(TemplateActionController templateActionController, String controlId, Map<String, Object> templateParameters) {
    super(templateActionController, null, controlId, templateParameters);
  }

  public Enums_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String controlId, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, controlId, templateParameters);
  }

  public Enums_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Enums", templateParameters);
  }

  public Enums_RootHtmlTemplateComponent() {
    super(null, null, "Enums");
  }

  protected void createExecutor() {
    // The executor is per request, and createEnum relies on it for its session checks and
    // transaction calls.
    executor = new PerRequestTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is read from the "id" parameter, with the full labeled input name of
    // "enumsBundles" as the default; it also becomes the element refreshed for this component.
    String __id__ = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumsBundles"));
    setRefreshElementId(__id__);
    // A hidden render stops here, so neither the div nor the child is written.
    if (tryRenderHidden(rootMap, builderContext, __id__)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumsBundles"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through the builder context's check and HTML escaping before it enters the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumsBundles"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This parameter map is built the same way in doBuildComponentTree, so any change here has to
    // be made there too.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();// create call parameters 
    childTemplateParameters.put("bundleParameterName", "enum");
    // The child gets every EnumFieldsBundle, with no filter applied here.
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
    // The factory is taken from the current template component, cast to this class; a current
    // component of another type makes the cast throw ClassCastException.
    childTemplateParameters.put("createNew", ((Enums_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEnum());
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      // A child kept from the previous build is reused and only given the new parameters;
      // otherwise a fresh child is created under the current component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component the child is built standalone and gets its parameters
      // afterwards.
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name lets the child be addressed as "BundlesTab" by ref paths.
    childTemplateComponent.setRefName("BundlesTab"); // set name to template component for "ref" 
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is attached to the current component before it is built.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup inside the open div, at the raised indent level that is undone
    // afterwards.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same BundlesTab child as renderTemplate but writes no markup. The reuse check is
   * written the other way round and gives the same result. With no current component, the
   * parameters go straight into the constructor instead of being set afterwards.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();// create call parameters 
    childTemplateParameters.put("bundleParameterName", "enum");
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
    childTemplateParameters.put("createNew", ((Enums_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEnum());
    TemplateComponent childTemplateComponent;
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
    // Only the component tree is built here; markup is written only by renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns a factory whose invoke creates a new bundle named "Enum". The transaction opened here
   * covers only making the factory object; the bundle itself is created only when a caller invokes
   * it later.
   */
  private _FunctionTypes._return_P0_E0<? extends Entity> createEnum() {
    ITransactionExecutor $exec$_a0d_0 = executor;
    TransientStoreSession $tran$_a0d_0 = $exec$_a0d_0.getThreadSession();
    // The executor's own transaction is used only when the thread has no session or a session
    // other than the executor's; if the thread is already in the executor's session, the work
    // joins it.
    boolean $useExec$_a0d_0 = ($tran$_a0d_0 == null ? true : $tran$_a0d_0 != $exec$_a0d_0.getSession());
    if ($useExec$_a0d_0) {
      $tran$_a0d_0 = $exec$_a0d_0.prolog();
    }
    try {
      if ($useExec$_a0d_0) {
        // start runs inside try so that a failure while starting also reaches the handler and
        // epilog below.
        $exec$_a0d_0.start();
      }
      return new _FunctionTypes._return_P0_E0<Entity>() {
        public Entity invoke() {
          return EnumFieldsBundleImpl.constructor("Enum");
        }
      };
    } catch (Throwable ex) {
      // When this method opened the transaction, the executor handles the failure and
      // DoNothingException is thrown in its place; otherwise runtime exceptions pass through
      // unchanged and checked ones are wrapped in RuntimeException.
      if ($useExec$_a0d_0) {
        $exec$_a0d_0.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if ($useExec$_a0d_0) {
        // epilog runs on every path, success or failure, but only for a transaction this method
        // opened.
        $exec$_a0d_0.epilog($tran$_a0d_0);
      }
    }
  }

  protected Map<String, Object> initTemplateParameters() {
    // A component created for an action controller starts from an empty parameter map; any other
    // component takes the base class's parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
