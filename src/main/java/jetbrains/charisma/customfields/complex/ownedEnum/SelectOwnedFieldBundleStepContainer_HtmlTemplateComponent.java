/*
 * Renders a div that wraps a SelectBundleStep child component. The child is given the "info" and
 * "callContainer" parameters, every OwnedFieldBundle entity, and a "createBundle" function that
 * builds a new OwnedFieldBundle from a name. renderTemplate writes the markup and builds the
 * child, while doBuildComponentTree builds only the component tree; both must pass the same
 * parameters. The "createBundle" function comes from getBundleCreator, which runs inside the
 * transaction executor set by createExecutor. That executor must therefore exist before either
 * build method is called.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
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

public class SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent extends TemplateComponent {

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectOwnedFieldBundleStepContainer", templateParameters);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent() {
    super(null, null, "SelectOwnedFieldBundleStepContainer");
  }

  protected void createExecutor() {
    // getBundleCreator reads this field directly, so it must be set before either build method
    // runs.
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This follows the same id scheme as the default-bundle step, but with the label "sofbsc".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sofbsc"));
    setRefreshElementId(id);

    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sofbsc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sofbsc"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The current component is cast to this class so that getBundleCreator can be called. Any
    // other current component type would throw ClassCastException here.
    childTemplateParameters.put("info", (ProjectCustomFieldMasterInfo)((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
    // Only a function object is stored here. No bundle is created until the child calls it with a
    // name.
    childTemplateParameters.put("createBundle", ((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleCreator());
    childTemplateParameters.put("callContainer", (MasterCallContainer)((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectBundleStep";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built standalone and gets its parameters
      // afterwards. It is not attached to any parent.
      childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("SelectBundleStep");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup lands inside the open div because it is built between increaseIndent and
    // decreaseIndent.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // These four parameters must match renderTemplate, because a reused child only receives the
    // map passed here.
    childTemplateParameters.put("info", (ProjectCustomFieldMasterInfo)((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
    childTemplateParameters.put("createBundle", ((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleCreator());
    childTemplateParameters.put("callContainer", (MasterCallContainer)((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectBundleStep";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // The child is attached to the tree only when a current component exists. Otherwise it is
      // built standalone from the parameter constructor.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns a function that maps a name to OwnedFieldBundleImpl.constructor(name). The return
   * happens inside a transaction block: if the thread already holds the executor's own session,
   * that session is used as is. Otherwise a session is opened with prolog and start, and closed
   * with epilog in the finally block.
   */
  private _FunctionTypes._return_P1_E0<? extends Entity, ? super String> getBundleCreator() {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean useExecutor;
    // Prolog.
    TransientStoreSession session = transactionExecutor.getThreadSession();
    // The session is reused only when the thread's session is the executor's own session. In that
    // case this method neither starts nor ends it, and the caller keeps control of it.
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      // The session returned by prolog is the one handed back to epilog in the finally block.
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Body
      return new _FunctionTypes._return_P1_E0<Entity, String>() {
        public Entity invoke(String name) {
          return OwnedFieldBundleImpl.constructor(name);
        }
      };
    } catch (Throwable ex) {
      // If this method opened the transaction, the executor handles the exception and a
      // DoNothingException is thrown in its place. Otherwise runtime exceptions are rethrown
      // unchanged and checked ones are wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // The session is closed only when this method opened it. A reused caller session is left
      // open.
      if (useExecutor) {
        // Epilog
        transactionExecutor.epilog(session);
      }
    }
  }
}
